/*
 * Turns observed file-collection records into WorkManager upload jobs. A single instance keeps the
 * application context and the task DAO. startObserver hands each record of every emitted list to
 * TaskDispatcher, where processRecord looks up the task and, for distribution type 1 or 2,
 * schedules a one-time upload of type 4 or 5. Periodic uploads are scheduled separately, and both
 * kinds pass the type to FileUploadWorker under uploadType, with work names unique per type.
 */
package upload;

import android.content.Context;

import com.oplus.jalmenix.manager.fileupload.FileUploadWorker;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import diagnostics.model.CalFileEntity;
import diagnostics.model.CalLogEntity;

import app.db.TaskInfoDao;

import app.crash.util.CrashLog;
import app.crash.util.TaskDispatcher;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Schedules file upload work with WorkManager and dispatches uploads for observed log records.
 */
public class FileUploadDispatcher {
    private final TaskInfoDao taskDao;
    private final Context context;
    /**
     * Volatile so that the double-checked read in getInstance never sees a partly constructed
     * instance.
     */
    private static volatile FileUploadDispatcher instance;

    private FileUploadDispatcher(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold the
        // caller's context.
        this.context = context.getApplicationContext();
        this.taskDao = JalmeNixDatabase.getInstance(this.context).taskDao();
    }

    /**
     * Singleton getInstance
     *
     * @param context a context; its application context is kept
     */
    public static FileUploadDispatcher getInstance(Context context) {
        // The first call builds the instance; later calls ignore their context argument.
        if (instance == null) {
            synchronized (FileUploadDispatcher.class) {
                if (instance == null) {
                    instance = new FileUploadDispatcher(context);
                }
            }
        }
        return instance;
    }

    private void processRecord(CalLogEntity log) {
        // The record's key is used as the task id.
        CalFileEntity info = taskDao.getTaskById(log.key);

        // Skip the task without right task info.
        if (info == null || info.state == 1000) {
            return;
        }

        // Type 1 schedules upload type 4 and type 2 schedules type 5; any other value falls
        // through to the log below.
        switch (info.distributionType) {
            case 1:
                scheduleInstantUpload(4);
                return;

            case 2:
                scheduleInstantUpload(5);
                return;

            default:
                break;
        }

        CrashLog.debug(TAG, "undefined distribution type");
    }

    private void enqueueOneTimeWork(int taskType, Constraints constraints) {
        CrashLog.debug(TAG, "Trigger newOnetimeWork! type:" + taskType);

        Data input = new Data.Builder().putInt("uploadType", taskType).build();
        // Retries back off exponentially from 300000 ms (5 minutes), and the first attempt waits
        // 60000 ms (1 minute).
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.
                Builder(FileUploadWorker.class)
                .setConstraints(constraints)
                .setInputData(input)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 300000L, TimeUnit.MILLISECONDS)
                .setInitialDelay(60000L, TimeUnit.MILLISECONDS)
                .build();
        // The name is per type, so type 4 gives oneTimeWorkRequest4. REPLACE cancels a pending
        // request of the same type, so repeated records restart the delay rather than queuing
        // extra uploads.
        WorkManager.getInstance(context).enqueueUniqueWork("oneTimeWorkRequest" + taskType, ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    /**
     * Schedule instant upload with param {@code taskType}
     *
     * @param taskType Instant task type
     */
    public void scheduleInstantUpload(int taskType) {
        // One time work with network restraints
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresStorageNotLow(true)
                .setTriggerContentMaxDelay(600000L, TimeUnit.MILLISECONDS)
                .build();
        // The work requires a connected network and storage that is not low; the 600000 ms is a
        // 10-minute maximum content-trigger delay.
        enqueueOneTimeWork(taskType, constraints);
        CrashLog.debug(TAG, "Schedule instant upload task, with type:" + taskType);
    }

    /**
     * Enqueue a unique periodic upload work.
     *
     * @param taskType       upload type passed to the worker
     * @param policy         policy for an existing work with the same name
     * @param interval       the repeat time in millis
     * @param flexTimeMillis enqueue within this flex time
     */
    public void enqueuePeriodicWork(int taskType,
                                    ExistingPeriodicWorkPolicy policy,
                                    long interval,
                                    long flexTimeMillis) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)  // network condition
                .setRequiresStorageNotLow(true)
                .build();

        Data inputData = new Data
                .Builder()
                .putInt("uploadType", taskType)
                .build();

        // WorkManager runs each period within its final flexTimeMillis. An interval of 4 hours
        // with a flex of 2 hours therefore runs in the second half of each period.
        PeriodicWorkRequest uploadWorkRequest = new PeriodicWorkRequest
                .Builder(FileUploadWorker.class, interval, TimeUnit.MILLISECONDS,
                flexTimeMillis, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build();
        // The name is per type, so policy decides what happens when a periodic upload of that type
        // already exists.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("periodWorkRequest" + taskType,
                        policy,
                        uploadWorkRequest);
        CrashLog.debug(TAG, "Trigger the periodically upload work!"
                + " type:" + taskType
                + ", id=" + uploadWorkRequest.getId()
                + ", repeatInterval=" + interval);
    }

    private static final String TAG = "FileUploadDispatcher";

    /**
     * Start observe task from database changes
     */
    public void startObserver() {
        CrashLog.debug(TAG, "startObserver file collection data");

        // The observer is never removed, so each emitted list is handled for the life of the
        // process.
        JalmeNixDatabase.getInstance(context)
                .fileCollectionDao()
                .observeAll()
                .observeForever(this::handleRecords);
    }

    private void handleRecords(List<CalLogEntity> records) {
        records.forEach(this::dispatchRecord);
    }

    private void dispatchRecord(CalLogEntity logEntity) {
        // processRecord's database read runs through TaskDispatcher rather than in the observer
        // callback.
        TaskDispatcher.execute(() -> processRecord(logEntity));
    }

    /**
     * Schedules the periodic upload, keeping an already enqueued one.
     */
    public void schedulePeriodicUpload(int type) {
        // 14400000 ms is 4 hours and 7200000 ms is 2 hours. KEEP leaves an existing request of
        // this type untouched, so repeated calls keep its schedule.
        enqueuePeriodicWork(type, ExistingPeriodicWorkPolicy.KEEP,
                14400000L,
                7200000L);
    }
}
