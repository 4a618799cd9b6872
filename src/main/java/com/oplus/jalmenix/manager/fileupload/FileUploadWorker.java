/*
 * Runs one WorkManager upload of log files chosen by an UploadStrategy that the constructor picks
 * from the "uploadType" input. startWork wraps the job in a future and doWork runs on the
 * TaskDispatcher executor: it whitelists the app, dumps an hprof, arms a three-minute timeout on
 * the main looper, clears old records and asks the strategy for tasks. It then ends early on no
 * tasks or on a CTA limit, or enqueues the tasks through LogUploadManager. The early exits, the
 * not-started path and both callbacks cancel the timeout and reset the whitelist. Per-task
 * progress is reported as FileUploadCycle records through DcsStatsUtil.
 */
package com.oplus.jalmenix.manager.fileupload;

import app.lorridex.UploadStrategy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.crash.HprofCollector;
import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.crash.util.TaskDispatcher;
import app.lorridex.AnrLorriDexStrategy;
import app.lorridex.CalUploadStrategy;
import app.lorridex.CflUploadStrategy;
import app.lorridex.ExitInfoUploadStrategy;
import app.lorridex.ImportantLogUploadStrategy;
import app.lorridex.PeriodUploadStrategy;

import app.upload.UploadResult;
import app.upload.UploadTask;

import com.google.common.util.concurrent.ListenableFuture;
import com.oplus.jalmenix.LogUploadManager;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.FileUploadCycle;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.oplus.jalmenix.UploadCallback;

/**
 * A worker used to upload files.
 *
 */
public class FileUploadWorker extends ListenableWorker {
    private static final String TAG = "FileUploadWorker";

    /**
     * 180000 ms is 3 minutes; after that the future is completed with Result.failure() even if the
     * upload has not reported back.
     */
    private static final long TIMEOUT = 180000L;

    /**
     * Status codes written into FileUploadCycle records: 40000 before enqueueing, 40001 when the
     * upload was not started, 40002 when CTA is not allowed.
     */
    private static final int FLOW_START_UPLOAD_READY = 40000;

    private static final int FLOW_FINISH_USER_EXPERIENCE_OFF = 40001;

    private static final int FLOW_FINISH_CTA_NO_PERMISSION = 40002;

    private final Context context;

    private final Handler handler;

    /**
     * Set before each step of doWork on the executor thread; volatile so any other thread reading
     * it sees the latest stage.
     */
    private volatile String currentStage;

    /**
     * Armed by scheduleTimeout in each doWork and removed by cancelTimeout; the null check there
     * covers a cancel before any timeout was armed.
     */
    private Runnable timeoutTask;

    private UploadStrategy uploader;

    /**
     * Worker constructor
     *
     * @param context the context
     * @param workerParams generic parameters that are supplied to a worker
     */
    public FileUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());

        // A missing key defaults to 2. Types 2 and 6 share PeriodUploadStrategy and differ only in
        // the value passed through; any other value logs a warning and leaves uploader null.
        int uploadType = workerParams.getInputData().getInt("uploadType", 2);
        switch (uploadType) {
            case 1:
                uploader = new ImportantLogUploadStrategy(context);
                break;

            case 2:
                uploader = new PeriodUploadStrategy(context, 2);
                break;

            case 3:
                uploader = new AnrLorriDexStrategy(context);
                break;

            case 4:
                uploader = new CflUploadStrategy(context);
                break;

            case 5:
                uploader = new CalUploadStrategy(context);
                break;

            case 6:
                uploader = new PeriodUploadStrategy(context, 6);
                break;

            case 7:
                uploader = new ExitInfoUploadStrategy(context);
                break;

            default:
                CrashLog.warn(TAG, "It's unknown work type: " + uploadType);
                break;
        }
    }

    /**
     * Create a future and execute async.
     */
    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        CrashLog.debug(TAG, "Start work!");
        // getFuture calls startWorkCallback at once with the completer; its null return is only
        // the optional debug label of the future.
        return CallbackToFutureAdapter.getFuture(this::startWorkCallback);
    }

    @Nullable
    private Object startWorkCallback(@NonNull CallbackToFutureAdapter.Completer<Result> completer) {
        executeWork(completer);
        return null;
    }

    /**
     * To execute file uploading.
     */
    public void executeWork(CallbackToFutureAdapter.Completer<Result> completer) {
        // Moves the database, hprof and strategy work off the thread that called startWork.
        TaskDispatcher.getExecutor().execute(() -> doWork(completer));
    }

    private void doWork(CallbackToFutureAdapter.Completer<Result> completer) {
        CommonUtils.addWhiteListTemporarily();

        // Dump hprof log
        HprofCollector.getInstance(context).dump(false);

        // The random id links this run's enqueued upload to the timeout path, which passes the
        // same id to LogUploadManager.
        String currentRequestId = UUID.randomUUID().toString();
        CrashLog.debug(TAG, "doWork " + currentRequestId + "; bid" + uploader.getBusinessId());

        // Armed before the database and strategy steps, so those steps count toward the three
        // minutes.
        scheduleTimeout(completer, currentRequestId);

        currentStage = "clean_expired_config";
        JalmeNixDatabase.getInstance(context).logFileDao().clearOldRecords(context);

        currentStage = "find_pending_upload_files";
        List<UploadTask> uploadTasks = uploader.getUploadTasks();

        // Null or empty task list ends the work as Result.success() without uploading or reporting any
        // status.
        if (uploadTasks == null || uploadTasks.isEmpty()) {
            CrashLog.debug(TAG, "Do not need to upload because log files if empty currently! ");

            completer.set(Result.success());
            cancelTimeout();
            CommonUtils.resetWhiteList();

            return;
        }

        if (!CommonUtils.isCtaAllowed(context)) {
            CrashLog.debug(TAG, "Finish work because of cta limit.");

            // Each task is still reported, with status 40002, and the work ends as success, so
            // WorkManager does not retry it.
            uploadTasks.forEach(this::reportCtaLimit);

            completer.set(Result.success());
            cancelTimeout();
            CommonUtils.resetWhiteList();
            return;
        }

        uploadFiles(uploadTasks, currentRequestId, completer);
    }

    private void reportCtaLimit(UploadTask task) {
        // Uses the strategy's business id, while failed-task reports use each task's own
        // businessId.
        FileUploadCycle fileUploadCycle = new FileUploadCycle(
                task.fileId,
                FLOW_FINISH_CTA_NO_PERMISSION,
                task.taskId,
                uploader.getBusinessId(),
                System.currentTimeMillis(),
                -1L);
        DcsStatsUtil.reportUploadStatus(fileUploadCycle, "CTA 24 Hour Internet Limit.");
    }

    private void scheduleTimeout(CallbackToFutureAdapter.Completer<Result> completer, String currentRequestId) {
        // The lambda captures this run's request id and completer; the handler runs it on the main
        // looper after TIMEOUT.
        timeoutTask = () -> completeAfterTimeout(currentRequestId, completer);
        handler.postDelayed(timeoutTask, TIMEOUT);
    }

    private void completeAfterTimeout(String currentRequestId, CallbackToFutureAdapter.Completer<Result> completer) {
        // Passes the same request id to LogUploadManager.upload, then fails the future; if a
        // callback already set the completer, that later set has no effect.
        LogUploadManager.getInstance().upload(context, currentRequestId);
        completer.set(Result.failure());
    }

    private void uploadFiles(List<UploadTask> uploadTasks, String currentRequestId, CallbackToFutureAdapter.Completer<Result> completer) {
        currentStage = "upload_files";
        // Every task is reported as 40000 before the enqueue call, so a not-started upload yields
        // both a 40000 and a 40001 record per task.
        uploadTasks.forEach(this::reportReadyToUpload);
        boolean success = uploadLogs(currentRequestId, uploadTasks, new UploadCallback() {
            @Override
            public void onSuccess(List<UploadResult> results) {
                // Pretty-prints the results only to put them in the debug log.
                final String resultsJson = new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(results);
                CrashLog.debug(TAG, "FileUpload finished!\n" + resultsJson);
                // Cleans up the tasks whose files uploaded before the future is completed.
                processUploadResults(results, uploadTasks);

                completer.set(Result.success());
                cancelTimeout();
                CommonUtils.resetWhiteList();
            }

            @Override
            public void onFailure(int code, String msg, List<UploadTask> failedTasks) {
                CrashLog.warn(TAG, "Failed to upload files! code=" + code + " msg=" + msg);
                if (failedTasks != null) {
                    failedTasks.forEach(task -> reportFailedTask(code, msg, task));
                }
                // After each failed task is reported with the callback's code as its status, the
                // completer goes to the strategy, which then decides how the future completes.
                uploader.startWork(completer);
                cancelTimeout();
                CommonUtils.resetWhiteList();
            }

            private void reportFailedTask(int code, String msg, UploadTask task) {
                FileUploadCycle fileUploadCycle = new FileUploadCycle(
                        task.fileId,
                        code,
                        task.taskId,
                        String.valueOf(task.businessId),
                        System.currentTimeMillis(),
                        -1L);
                DcsStatsUtil.reportUploadStatus(fileUploadCycle, msg);
            }
        });
        // A false return means the upload was not started; all tasks are then reported as 40001
        // and the work ends, as it does with CTA not allowed.
        if (!success) {
            uploadTasks.forEach(this::reportUserExperienceOff);

            completer.set(Result.success());
            cancelTimeout();
            CommonUtils.resetWhiteList();
        }
    }

    private void reportReadyToUpload(UploadTask task) {
        FileUploadCycle fileUploadCycle = new FileUploadCycle(
                task.fileId,
                FLOW_START_UPLOAD_READY,
                task.taskId,
                uploader.getBusinessId(),
                System.currentTimeMillis(),
                -1L);
        DcsStatsUtil.reportUploadStatus(fileUploadCycle, "Log ready to upload.");
    }

    private void reportUserExperienceOff(UploadTask task) {
        FileUploadCycle fileUploadCycle = new FileUploadCycle(
                task.fileId,
                FLOW_FINISH_USER_EXPERIENCE_OFF,
                task.taskId,
                uploader.getBusinessId(),
                System.currentTimeMillis(),
                -1L);
        DcsStatsUtil.reportUploadStatus(fileUploadCycle, "The user experience program switch is not turned on.");
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * To enqueue the upload of files.
     *
     * @param requestId request ID
     * @param uploadTasks tasks
     * @param callback processing callback
     * @return whether the upload was started.
     */
    public boolean uploadLogs(String requestId, List<UploadTask> uploadTasks, UploadCallback callback) {
        // The strategy's business id is held as a string and parsed here; a non-numeric value
        // throws NumberFormatException on the executor thread before anything is enqueued.
        return LogUploadManager.getInstance().enqueueUpload(
                                    context,
                                    requestId,
                                    Integer.parseInt(uploader.getBusinessId()),
                                    uploadTasks,
                                    callback
        );
    }

    private static boolean isUploaded(UploadResult result) {
        return result.success;
    }

    private static String getFileKey(UploadResult result) {
        return result.task.fileKey;
    }

    private static boolean isInUploadSet(Set<String> uploadedSet, UploadTask task) {
        return uploadedSet.contains(task.fileKey);
    }

    private void cleanUpTask(UploadTask uploadTask) {
        uploader.cleanUp(uploadTask);
    }

    /**
     * Matches by fileKey: with results A ok and B failed and tasks A, B and C, only A is cleaned
     * up; tasks that share a successful fileKey are all cleaned.
     */
    private void processUploadResults(List<UploadResult> uploadResults, List<UploadTask> uploadTasks) {
        final Set<String> uploadedSet = uploadResults.stream()
                .filter(FileUploadWorker::isUploaded)
                .map(FileUploadWorker::getFileKey)
                .collect(Collectors.toSet());
        uploadTasks.stream()
                .filter(task -> isInUploadSet(uploadedSet, task))
                .forEach(this::cleanUpTask);
    }
}
