/*
 * Uploads stored log records of one kind, chosen by the type given to the constructor. Type 2
 * reads "anr_crash" records with business id "23". Type 6 reads "exit_info" records with business
 * id "83". These are the types the AnrLorriDexStrategy and ExitInfoUploadStrategy subclasses pass.
 * getUploadTasks maps each record to an UploadTask whose logId is the record's fileId. cleanUp
 * later uses that logId to find and delete the record after removing its file.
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
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.db.AnrRecordDao;

/**
 * 周期日志上传
 */
@SuppressWarnings("PMD")
public class PeriodUploadStrategy implements UploadStrategy {
    /**
     * One value chooses both the log type that is queried and the business id. Both switches must
     * stay in step when a type is added.
     */
    private final int businessType;
    private String businessId = "";
    private final Context context;
    private final AnrRecordDao anrRecordDao;

    public PeriodUploadStrategy(Context context, int type) {
        this.context = context;
        this.businessType = type;
        anrRecordDao = JalmeNixDatabase.getInstance(context).logFileDao();
        updateBusinessId(type);
    }

    private void updateBusinessId(int type) {
        switch (type) {
            case 6: {
                businessId = "83";
                break;
            }
            case 2:{
                businessId = "23";
                break;
            }
            // An unknown type only logs a warning, and businessId stays empty.
            default: {
                CrashLog.warn("PeriodUploadStrategy", "Unknown business id.");
            }
        }
    }

    private List<AnrRecord> queryLogs(int type) {
        List<AnrRecord> entities = new ArrayList<>();
        switch (type) {
            case 6: {
                entities.addAll(anrRecordDao.getAllByLogType("exit_info"));
                break;
            }
            case 2: {
                entities.addAll(anrRecordDao.getAllByLogType("anr_crash"));
                break;
            }
            // An unknown type yields an empty list, so getUploadTasks returns no tasks.
            default: {
                CrashLog.warn("PeriodUploadStrategy", "Unknown period upload type.");
            }
        }
        return entities;
    }

    private UploadTask toUploadTask(AnrRecord record) {
        List<UploadTaskItem> items = record.parsePackageInfos()
            .stream()
            .map(PeriodUploadStrategy::toTaskItem)
            .collect(Collectors.toList());
        UploadTask task = new UploadTask(record.filePath);
        task.fileId = record.fileId;
        // cleanUp looks the record up by task.logId, so it must hold the record's fileId.
        task.logId = record.fileId;
        task.taskId = "";
        task.setItems(items);
        // For type 2, "23" parses to 23. An unknown type would leave an empty id that parseInt
        // rejects, but that path is never reached, because queryLogs returns no records for such a
        // type.
        task.setBusinessId(Integer.parseInt(getBusinessId()));
        return task;
    }

    @Override
    public void cleanUp(UploadTask task) {
        File logFile = new File(task.filePath);
        // If the file is absent or its deletion fails, cleanUp does nothing. The record remains
        // and is offered again on the next getUploadTasks.
        if (logFile.exists() && logFile.delete()) {
            CrashLog.debug("PeriodUploadStrategy", "uploadType is default type");
            AnrRecord record = anrRecordDao.getByKey(task.logId);
            if(record != null) {
                DcsStatsUtil.reportUploadStatus(new FileUploadCycle(record.fileId,
                    50000,
                    task.taskId,
                    getBusinessId(),
                        System.currentTimeMillis(),
                        -1L),
                    "Log uploaded successfully.");
            } else {
                // Stops without deleting any row or sending any report once the record is gone.
                return;
            }
            // A count of 0 or less means no row was removed. It is reported with the "cleanup
            // failed." message and the same logId.
            if (anrRecordDao.deleteByKey(task.logId) <= 0) {
                CrashLog.debug("PeriodUploadStrategy", "Failed to delete log file entity from database, " + task);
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
        List<AnrRecord> entities = queryLogs(businessType);
        return entities.stream().map(this::toUploadTask).collect(Collectors.toList());
    }

    @Override
    public void startWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        // Completes with Result.failure() and logs a failure; subclasses override this to complete with
        // Result.retry().
        completer.set(ListenableWorker.Result.failure());
        CrashLog.debug("PeriodUploadStrategy", "This work failed!");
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
