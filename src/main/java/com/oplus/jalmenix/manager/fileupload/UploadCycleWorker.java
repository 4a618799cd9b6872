/*
 * Sends stored FileUploadCycle rows as tracking events and deletes only the rows the tracker
 * accepted. A run reads all rows, reports at most the first 1000 through recordCycleTrace and
 * deletes those collected in a list. startWork runs this on the TaskDispatcher executor and
 * completes its future with success; collectCycleStatsAsync runs the same steps with a local list
 * and no future. schedulePeriodicUpload enqueues this worker as unique periodic work every 24
 * hours, and only while storage is not low. Both paths whitelist the app temporarily and reset the
 * whitelist at the end.
 */
package com.oplus.jalmenix.manager.fileupload;

import android.content.Context;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.TaskDispatcher;
import app.db.FileUploadCycleDao;
import app.trackconfig.TrackHelper;

import com.google.common.util.concurrent.ListenableFuture;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import diagnostics.model.FileUploadCycle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A worker used to upload log file upload cycle information.
 *
 */
public class UploadCycleWorker extends ListenableWorker {
    private static final String TAG = "UploadCycleWorker";

    private static final String TAG_PERIOD_WORK_REQUEST_FOR_UPLOAD_CYCLE = "periodWorkRequest_for_upload_cycle";

    /**
     * 86400000 ms is 24 hours.
     */
    private static final long REPEAT_INTERVAL_PERIODIC_CYCLE = 86400000L;

    private final Context appContext;

    private final FileUploadCycleDao uploadCycleDao;

    /**
     * Reused between runs of this worker and cleared at the start of each collection, so deletes
     * never include rows from a previous run.
     */
    private List<FileUploadCycle> pendingUploads;

    /**
     * Worker constructor
     *
     * @param context the context
     * @param workerParams generic parameters that are supplied to a worker
     */
    public UploadCycleWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
        uploadCycleDao = JalmeNixDatabase.getInstance(context).fileUploadCycleDao();
        pendingUploads = new ArrayList();
    }

    /**
     * Schedule a periodically repeated upload cycle work.
     *
     * @param context the context
     * @param repeatIntervalMillis the repeat interval in milliseconds
     * @param policy enqueue policy
     */
    public static void schedulePeriodicTask(Context context, long repeatIntervalMillis, ExistingPeriodicWorkPolicy policy) {
        // The request runs only while storage is not low.
        Constraints constraints = new Constraints.Builder().setRequiresStorageNotLow(true).build();

        PeriodicWorkRequest periodWorkRequest = new PeriodicWorkRequest.Builder(UploadCycleWorker.class, repeatIntervalMillis, TimeUnit.MILLISECONDS).setConstraints(constraints).build();
        // The fixed unique name lets the policy decide how this request meets an existing
        // schedule; with KEEP, an existing schedule stays and the new request is dropped.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(TAG_PERIOD_WORK_REQUEST_FOR_UPLOAD_CYCLE, policy, periodWorkRequest);
        CrashLog.debug(TAG, "schedulePeriodicTaskForUploadCycle id=" + periodWorkRequest.getId());
    }

    /**
     * Null context or cycle is skipped. Otherwise six fields are turned into strings, and the
     * cycle is added to the list only when uploadEvent returns true and the list is non-null.
     */
    private static void recordCycleTrace(Context context, FileUploadCycle uploadCycle, List<FileUploadCycle> recordFileUploadCycle) {
        Map<String, String> parameters;
        if (context == null || uploadCycle == null) {
            return;
        }
        parameters = new ArrayMap();
        parameters.put("fileId", uploadCycle.fileId);
        parameters.put("status", String.valueOf(uploadCycle.status));
        parameters.put("taskId", uploadCycle.taskId);
        parameters.put("businessId", uploadCycle.businessId);
        parameters.put("timeStamp", String.valueOf(uploadCycle.timeStamp));
        parameters.put("createTime", String.valueOf(uploadCycle.createTime));
        if (TrackHelper.uploadEvent(context, "30060", "log_file_stats", "log_file_cycle_trace", parameters) && recordFileUploadCycle != null) {
            recordFileUploadCycle.add(uploadCycle);
        }
    }

    /**
     * Create a future and execute async.
     */
    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        CrashLog.debug(TAG, "Start work to upload cycle!");
        return CallbackToFutureAdapter.getFuture(this::startWorkCallback);
    }

    @Nullable
    private Object startWorkCallback(@NonNull CallbackToFutureAdapter.Completer<Result> completer) {
        executeCollection(completer);
        return null;
    }

    /**
     * Process the upload cycle by query the database.
     */
    public void executeCollection(CallbackToFutureAdapter.Completer<Result> completer) {
        TaskDispatcher.getExecutor().execute(() -> collectCycleStats(completer));
    }

    private void collectCycleStats(CallbackToFutureAdapter.Completer<Result> completer) {
        CommonUtils.addWhiteListTemporarily();
        if (appContext != null && pendingUploads != null) {
            pendingUploads.clear();
            List<FileUploadCycle> allUploadCycle = JalmeNixDatabase.getInstance(appContext).fileUploadCycleDao().getAll();
            // Caps a run at 1000 rows: with 2500 stored, the first 1000 in DAO order are tried and
            // the rest wait for a later run.
            for (int i = 0; i < Math.min(allUploadCycle.size(), 1000); i++) {
                recordCycleTrace(appContext, allUploadCycle.get(i), pendingUploads);
            }
            if (uploadCycleDao != null && pendingUploads.size() > 0) {
                // Only successfully reported cycles are removed.
                uploadCycleDao.deleteAll(pendingUploads);
            }
        }

        // Always resets the whitelisting and completes as Result.success(), even when context or list is
        // null.
        CommonUtils.resetWhiteList();
        completer.set(Result.success());
    }

    /**
     * Schedule a periodically repeated upload task of cycle.
     *
     * @param context the context
     */
    public static void schedulePeriodicUpload(Context context) {
        // KEEP leaves an already scheduled cycle upload in place, so repeated calls do not reset
        // its timing.
        schedulePeriodicTask(context, REPEAT_INTERVAL_PERIODIC_CYCLE, ExistingPeriodicWorkPolicy.KEEP);
    }

    /**
     * Process the upload cycle by query the database.
     *
     * @param context the context
     */
    public static void collectCycleStatsAsync(Context context) {
        TaskDispatcher.getExecutor().execute(() -> collectCycleStatsFromDb(context));
    }

    /**
     * Nothing signals completion to the caller, and a null context still resets the whitelist.
     */
    private static void collectCycleStatsFromDb(Context context) {
        CommonUtils.addWhiteListTemporarily();
        if (context != null) {
            List<FileUploadCycle> pendingUploads = new ArrayList();
            FileUploadCycleDao uploadCycleDao = JalmeNixDatabase.getInstance(context).fileUploadCycleDao();
            List<FileUploadCycle> allUploadCycle = uploadCycleDao.getAll();
            for (int i = 0; i < Math.min(allUploadCycle.size(), 1000); i++) {
                recordCycleTrace(context, allUploadCycle.get(i), pendingUploads);
            }
            if (pendingUploads.size() > 0) {
                uploadCycleDao.deleteAll(pendingUploads);
            }
        }
        CommonUtils.resetWhiteList();
    }
}
