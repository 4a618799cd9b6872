/*
 * Turns unprocessed rows from the task table into delayed WorkManager jobs for RemoteTaskWorker.
 * observeTasks registers a permanent observer on the live task list, and every emission runs
 * dispatchAll. dispatchAll keeps the rows whose state is 0 and maps each row's data type and
 * distribution type to a worker policy number. scheduleInstantTask then enqueues one uniquely
 * named job per policy, so many rows with the same policy collapse into a single pending job.
 */
package app.remotetask;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.oplus.jalmenix.manager.taskhandle.RemoteTaskWorker;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.CalFileEntity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.crash.util.CrashLog;

public class RemoteTaskDispatcher {
    /**
     * Application context, held so the singleton does not keep an Activity alive.
     */
    private final Context appContext;
    /** Singleton instance. */
    private static volatile RemoteTaskDispatcher instance;

    private RemoteTaskDispatcher(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * getInstance method
     *
     * @param context Context
     * @return RemoteTaskDispatcher
     */
    public static RemoteTaskDispatcher getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unlocked first read see a fully
        // built instance. Only the first caller's context is used, and later contexts are ignored.
        if (instance == null) {
            synchronized (RemoteTaskDispatcher.class) {
                if (instance == null) {
                    instance = new RemoteTaskDispatcher(context);
                }
            }
        }
        return instance;
    }

    private void dispatchTask(CalFileEntity taskEntity) {
        CrashLog.debug("RemoteTaskDispatcher", "handle taskentity with:" + taskEntity.taskId);
        // Data type 1 maps to worker policy 2; type 0 picks the policy from the distribution type
        // instead.
        switch (taskEntity.dataType) {
            case 1:
                scheduleInstantTask(2);
                break;
            case 0:
                dispatchByDistribution(taskEntity.distributionType);
                break;
            default:
                CrashLog.debug("RemoteTaskDispatcher", "Get unknown type!");
        }
    }

    /**
     * Distribution type 2 gives policy 1 and type 1 gives policy 0; any other value is logged and
     * nothing is scheduled.
     */
    private void dispatchByDistribution(int type) {
        switch (type) {
            case 2:
                scheduleInstantTask(1);
                break;
            case 1:
                scheduleInstantTask(0);
                break;
            default:
                CrashLog.debug("RemoteTaskDispatcher", "unknown distribution type!");
        }
    }

    private static boolean isUnprocessed(CalFileEntity task) {
        return task.state == 0;
    }

    private void dispatchAll(List<CalFileEntity> tasks) {
        // Rows with a nonzero state are skipped. Every emission rescans the whole list, so a row
        // still at state 0 is scheduled again each time the table changes.
        tasks.stream().filter(RemoteTaskDispatcher::isUnprocessed)
                               .forEach(this::dispatchTask);
    }

    public void scheduleInstantTask(int policy) {
        Constraints constraints = new Constraints.Builder()
                .setTriggerContentMaxDelay(60 * 1000, TimeUnit.MILLISECONDS)
                .build();
        Data inputData = new Data.Builder()
                .putInt("task_type", policy)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RemoteTaskWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                        60 * 1000, TimeUnit.MILLISECONDS)
                .setInitialDelay(60 * 1000, TimeUnit.MILLISECONDS)
                .build();
        // The work name is the prefix plus the policy, e.g. policy 2 gives
        // "RemoteTaskDispatcher2". REPLACE cancels a pending job of that name and restarts the 60
        // s initial delay, so a burst of dispatches ends in one run.
        WorkManager.getInstance(appContext)
                .enqueueUniqueWork(
                        "RemoteTaskDispatcher" + policy,
                        ExistingWorkPolicy.REPLACE,
                        request);
        CrashLog.debug("RemoteTaskDispatcher", "Schedule instant task!");
    }

    /**
     * 启动任务观察者
     */
    public void observeTasks() {
        CrashLog.debug("RemoteTaskDispatcher", "startTaskObserver taskentity data");
        // observeForever is never removed and must be called on the main thread; each call to this
        // method adds another observer.
        JalmeNixDatabase.getInstance(appContext).taskDao().getAllTasksLive()
                .observeForever(this::dispatchAll);
    }
}
