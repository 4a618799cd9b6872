/*
 * Runs as a WorkManager worker that, on a background executor, purges expired task rows, fetches
 * task results and reports one worker outcome. The constructor picks the task source from the
 * "task_type" input and takes the task DAO from the shared database. startWork hands runWork a
 * completer, and reportResult later sets it. The outcome is success if any result has state code
 * 200, retry if none did but at least one failure is retryable, and failure otherwise.
 */
package com.oplus.jalmenix.manager.taskhandle;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import app.db.TaskInfoDao;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.stream.Collectors;

import diagnostics.model.TaskResult;

import source.DefaultTaskSource;
import source.PrimaryTaskSource;
import source.SecondaryTaskSource;

import task.TaskSource;

import app.crash.util.CrashLog;
import app.crash.util.TaskDispatcher;

public class RemoteTaskWorker extends ListenableWorker {

    private final TaskSource taskSource;

    private final TaskInfoDao taskDao;

    public RemoteTaskWorker(@NonNull Context context,
                            @NonNull WorkerParameters params) {
        super(context, params);
        taskDao = JalmeNixDatabase.getInstance(context).taskDao();
        // A missing or unknown "task_type" reads as 0 and falls to the default source, so only 1
        // and 2 choose a specific source.
        int taskType = params.getInputData().getInt("task_type", 0);
        switch (taskType) {
            case 1:
                taskSource = new PrimaryTaskSource(context);
                break;
            case 2:
                taskSource = new SecondaryTaskSource(context);
                break;
            default:
                taskSource = new DefaultTaskSource(context);
        }
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        CrashLog.debug("TaskWorker", "Start work!");
        // The returned future stays pending until reportResult calls set on the completer, so
        // WorkManager sees the outcome only after the executor task finishes.
        return CallbackToFutureAdapter.getFuture(this::runWork);
    }

    private Object runWork(@NonNull CallbackToFutureAdapter.Completer completer) {
        // The work is queued on the dispatcher's executor, so startWork returns at once. The null
        // return is only the adapter's debug tag.
        TaskDispatcher.getExecutor().execute(() -> reportResult(completer));
        return null;
    }

    private void reportResult(CallbackToFutureAdapter.Completer completer) {
        // Rows whose expiry is before the current time are removed before new results are fetched.
        taskDao.deleteExpired(System.currentTimeMillis());
        List<TaskResult> result = taskSource.fetchTasks();
        // An empty result list also counts as "all failed" (0 == 0), so it skips success, finds no
        // retryable codes and ends as failure.
        List<TaskResult> failedResults = result.stream()
                .filter(RemoteTaskWorker::isFailed).collect(Collectors.toList());
        if (failedResults.size() != result.size()) {
            // At least one task succeeded
            completer.set(ListenableWorker.Result.success());
            return;
        }
        List<TaskResult> retryableTasks = failedResults.stream()
                .filter(RemoteTaskWorker::isRetryable).collect(Collectors.toList());
        // Example: codes [500, 1001] have no 200, and 1001 is retryable, so WorkManager is asked
        // to retry; codes [500, 404] give failure.
        if (retryableTasks.size() > 0) {
            completer.set(ListenableWorker.Result.retry());
        } else {
            completer.set(ListenableWorker.Result.failure());
        }
    }

    private static boolean isFailed(TaskResult taskResult) {
        return taskResult.stateCode != 200;
    }

    private static boolean isRetryable(TaskResult taskResult) {
        return taskResult.stateCode == 1004
                || taskResult.stateCode == 1001;
    }
}
