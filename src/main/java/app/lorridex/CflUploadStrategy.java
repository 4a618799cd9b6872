/*
 * Builds upload tasks from the getDistribution1Collections rows and cleans up completely after
 * each upload. Each CalLogEntity expands into UploadTasks via queryFileRecords. businessId is
 * latched from the first task built, and the cleanUp reports use it. cleanUp removes the log file
 * and its metadata file, then deletes every database row for the task's taskId. startWork always
 * completes with Result.retry().
 */
package app.lorridex;

import android.content.Context;
import android.text.TextUtils;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import app.upload.UploadTask;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.FileUploadCycle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.crash.util.AppDirUtil;
import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.db.FileCollectionDao;
import diagnostics.model.CalLogEntity;

@SuppressWarnings("PMD")
public class CflUploadStrategy implements UploadStrategy {

    private String businessId = "";
    private final FileCollectionDao fileCollectionDao;
    private final Context context;

    public CflUploadStrategy(Context context) {
        this.context = context;
        fileCollectionDao = JalmeNixDatabase.getInstance(context).fileCollectionDao();
    }

    private List<UploadTask> convertToTasks(List<CalLogEntity> entities) {
        List<UploadTask> tasks = new ArrayList<>();
        entities.forEach(entity -> addTasks(tasks, entity));
        // String.valueOf never returns an empty string for the task id, so the first task decides
        // businessId; an empty task list leaves it empty.
        if(TextUtils.isEmpty(businessId) ) {
            for (UploadTask task : tasks) {
                businessId =String.valueOf( task.businessId);
                if(!TextUtils.isEmpty(businessId)) {
                    break;
                }
            }
        }
        return tasks;
    }

    private void addTasks(List<UploadTask> tasks, CalLogEntity entity) {
        tasks.addAll(entity.queryFileRecords(context));
    }

    @Override
    public void cleanUp(UploadTask task) {
        File logFile = new File(task.filePath);
        // The upload-success report is sent only when the file existed and its deletion succeeded.
        // A missing file skips the report, but the rest of cleanUp still runs.
        if (logFile.exists() && logFile.delete()) {
            DcsStatsUtil.reportUploadStatus(new FileUploadCycle(task.logId,
                50000,
                task.taskId,
                getBusinessId(),
                    System.currentTimeMillis(),
                    -1L),
                "Log uploaded successfully.");
        }
        // The metadata file is named from the log id. For example, logId 42 gives
        // "42_metadata.json" inside the metadata directory.
        File metadataFile = new File(AppDirUtil.getMetadataDir(context),
            task.logId + "_metadata.json");
        if (metadataFile.exists() && metadataFile.delete()) {
            CrashLog.debug("CflUploadStrategy", "Delete meta file successful, " + task.logId);
        }
        CrashLog.debug("CflUploadStrategy", "to delete cfl file entity from database, " + task);
        // The collection row and task row for the taskId are removed whatever the file deletions
        // returned. The cleanup report below is therefore sent on every call.
        fileCollectionDao.deleteByTaskId(task.taskId);
        JalmeNixDatabase.getInstance(context).taskDao().deleteTaskById(task.taskId);
        DcsStatsUtil.reportUploadStatus(new FileUploadCycle(task.logId,
            60000,
            task.taskId,
            getBusinessId(),
            System.currentTimeMillis(),
            -1L),
            "clean up successfully.");
    }

    @Override
    public void startWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        completer.set(ListenableWorker.Result.retry());
        CrashLog.debug("CflUploadStrategy", "This instant work will retry!");
    }

    @Override
    public List<UploadTask> getUploadTasks() {
        // Also sets businessId the first time tasks are found, so call this before cleanUp.
        List<CalLogEntity> entities = fileCollectionDao.getDistribution1Collections();
        return convertToTasks(entities);
    }

    @Override
    public String getBusinessId() {
        return businessId;
    }
}
