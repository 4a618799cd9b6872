/*
 * Selects stored AnrRecords whose package, version name and version code appear in the
 * important-app table, and turns each one into an UploadTask. After upload, cleanUp deletes the
 * log file, reports success, deletes the record and reports whether that worked. The record's
 * fileId is used as both the task's fileId and its logId. That is how cleanUp finds the record
 * again. Status reports always carry business id "23", fixed in the constructor.
 */
package app.lorridex;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import app.upload.UploadTask;
import app.upload.UploadTaskItem;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.AnrRecord;
import diagnostics.model.ExceptionLogItem;
import diagnostics.model.FileUploadCycle;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.db.AnrRecordDao;
import app.db.ImportantAppDao;
import app.stats.EventCodeMapper;

@SuppressWarnings("PMD")
public class ImportantLogUploadStrategy implements UploadStrategy {
    private String businessId = "";
    private final Context context;
    private final AnrRecordDao anrRecordDao;
    private final ImportantAppDao importantAppDao;

    public ImportantLogUploadStrategy(Context context) {
        this.context = context;
        anrRecordDao = JalmeNixDatabase.getInstance(context).logFileDao();
        importantAppDao = JalmeNixDatabase.getInstance(context).importantAppDao();
        // Fixed at "23" for every report. It is independent of each task's own businessId, which
        // comes from EventCodeMapper in toUploadTask.
        businessId = "23";
    }

    private boolean shouldUpload(AnrRecord record) {
        // A record qualifies if any of its packages matches a key of the form
        // name_versionName_versionCode. For example, package "pkg", version "1.0" and code 5 give
        // the key "pkg_1.0_5".
        return record.parsePackageInfos().stream().anyMatch(item ->
                importantAppDao.exists(item.packageName + "_" + item.versionName + "_" + item.versionCode));
    }

    @Override
    public void cleanUp(UploadTask task) {
        File logFile = new File(task.filePath);
        // When the file is missing or cannot be deleted, nothing further happens. The record stays
        // in the table and getUploadTasks returns it again.
        if (logFile.exists() && logFile.delete()) {
            CrashLog.debug("ImportantLogUploadStrategy", "uploadType is instant type");
            AnrRecord record = anrRecordDao.getByKey(task.logId);
            if (record != null) {
                DcsStatsUtil.reportUploadStatus(new FileUploadCycle(record.fileId,
                    50000,
                    task.taskId,
                    getBusinessId(),
                        System.currentTimeMillis(),
                        -1L),
                    "Log uploaded successfully.");
            }else {
                // Without a record there is neither a report nor a row deletion, even though the
                // file is already gone.
                return;
            }
            // A count of 0 or less means no row matched logId. That is reported with the "cleanup
            // failed." message instead of the success one.
            if (anrRecordDao.deleteByKey(task.logId) <= 0) {
                CrashLog.debug("ImportantLogUploadStrategy", "Failed to delete log file entity from database, " + task);
                DcsStatsUtil.reportUploadStatus(new FileUploadCycle(task.logId,
                    60001,
                    task.taskId,
                    getBusinessId(),
                        System.currentTimeMillis(),
                        -1L),
                    "cleanup failed.");
            } else {
                DcsStatsUtil.reportUploadStatus(new FileUploadCycle(task.logId,
                    60000,
                    task.taskId,
                    getBusinessId(),
                        System.currentTimeMillis(),
                        -1L),
                    "clean up successfully.");
            }
        }
    }

    @Override
    public List<UploadTask> getUploadTasks() {
        // Loads every stored record and runs shouldUpload on each, so each record costs one
        // importantAppDao.exists call per package until one matches.
        return anrRecordDao.getAll()
            .stream()
            .filter(this::shouldUpload)
            .map(ImportantLogUploadStrategy::toUploadTask)
            .collect(Collectors.toList());
    }

    @Override
    public void startWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        completer.set(ListenableWorker.Result.retry());
        CrashLog.debug("ImportantLogUploadStrategy", "This instant work will retry!");
    }

    private static UploadTask toUploadTask(AnrRecord record) {
        List<UploadTaskItem> items = record.parsePackageInfos()
            .stream()
            .map(ImportantLogUploadStrategy::toTaskItem)
            .collect(Collectors.toList());
        UploadTask task = new UploadTask(record.filePath);
        task.fileId = record.fileId;
        // logId must equal fileId, because cleanUp calls getByKey and deleteByKey with task.logId.
        task.logId = record.fileId;
        task.taskId = "";
        task.setItems(items);
        // Integer.parseInt throws NumberFormatException if the mapped code is not a decimal
        // integer. The exception leaves the stream and escapes getUploadTasks.
        task.setBusinessId(Integer.parseInt(EventCodeMapper.getCode(record.logType)));
        return task;
    }

    private static UploadTaskItem toTaskItem(ExceptionLogItem exceptionLogItem) {
        return new UploadTaskItem(
            exceptionLogItem.packageName,
            exceptionLogItem.versionName,
            exceptionLogItem.versionCode
        );
    }

    @Override
    public String getBusinessId() {
        return businessId;
    }
}
