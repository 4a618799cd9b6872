/*
 * Turns file-collection records into upload tasks, and after each upload removes that task's file
 * from its collection. getUploadTasks reads the rows from getDistribution2Collections, and each
 * CalLogEntity expands into UploadTasks through queryFileRecords. The first batch of tasks also
 * sets businessId, which every later status report in cleanUp carries. getUploadTasks should
 * therefore run before cleanUp; otherwise reports carry an empty business id. startWork always
 * completes the work with Result.retry().
 */
package app.lorridex;

import android.content.Context;
import android.text.TextUtils;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import app.upload.UploadTask;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.CalFileEntity;
import diagnostics.model.CalLogEntity;
import diagnostics.model.FileUploadCycle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.db.AnrRecordDao;
import app.db.FileCollectionDao;
import app.db.TaskInfoDao;

@SuppressWarnings("PMD")
public class CalUploadStrategy implements UploadStrategy {

    /**
     * Starts empty and is set once, from the first task returned by getUploadTasks; it is never
     * reset afterwards.
     */
    private String businessId = "";
    private final Context context;
    private final TaskInfoDao taskDao;
    private final FileCollectionDao fileCollectionDao;
    private final AnrRecordDao anrRecordDao;

    public CalUploadStrategy(Context context) {
        this.context = context;
        fileCollectionDao = JalmeNixDatabase.getInstance(context).fileCollectionDao();
        anrRecordDao = JalmeNixDatabase.getInstance(context).logFileDao();
        taskDao = JalmeNixDatabase.getInstance(context).taskDao();
    }

    private List<UploadTask> convertToTasks(List<CalLogEntity> entities) {
        CrashLog.debug("CalUploadStrategy", "cal upload entity size is:" + entities.size());
        List<UploadTask> tasks = new ArrayList<>();
        entities.forEach(entity -> addTasks(tasks, entity));
        // take the business id from the first task when none is set yet
        if(TextUtils.isEmpty(businessId) ) {
            for (UploadTask task : tasks) {
                // String.valueOf of the task's numeric id is never empty, so the loop always stops
                // at the first task. When no tasks are found, businessId stays empty and a later
                // call can fill it.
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
        // Only tasks whose businessId is 23 touch the file on disk. The success report and the
        // AnrRecordDao row deletion happen only when the file existed and was actually deleted.
        if(task.businessId == 23) { //删除数据库与实体文件
            File logFile = new File(task.filePath);
            if (logFile.exists() && logFile.delete()) {
                CrashLog.debug("CalUploadStrategy", "Delete the log file when it uploaded!");
                DcsStatsUtil.reportUploadStatus(new FileUploadCycle(task.logId,
                    50000,
                    task.taskId,
                    getBusinessId(),
                        System.currentTimeMillis(),
                        -1L),
                    "Log uploaded successfully.");
                anrRecordDao.deleteByKey(task.logId);
            }
        }
        CrashLog.debug("CalUploadStrategy", "to delete cal file entity from database, " + task);
        CalLogEntity calLogEntity = fileCollectionDao.getByTaskId(task.taskId);
        // removeFilesById is called for its side effect as well as its count. A positive result
        // keeps the collection: the task row is rewritten with state 1000 and the trimmed
        // collection is saved. A missing collection, or a result of 0 or less, deletes both the
        // task and collection rows and reports cleanup.
        if (calLogEntity != null &&
                calLogEntity.removeFilesById(task.logId) > 0) {
            CalFileEntity taskInfoEntity = taskDao.getTaskById(task.taskId);
            if(taskInfoEntity != null) {
                taskInfoEntity.state = 1000;
                taskDao.insertTask(taskInfoEntity);
            }
            fileCollectionDao.insert(calLogEntity);
        } else {
            taskDao.deleteTaskById(task.taskId);
            fileCollectionDao.deleteByTaskId(task.taskId);
            DcsStatsUtil.reportUploadStatus(new FileUploadCycle(task.logId,
                60000,
                task.taskId,
                getBusinessId(),
                    System.currentTimeMillis(),
                    -1L),
                "clean up successfully.");
        }
    }

    @Override
    public void startWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        completer.set(ListenableWorker.Result.retry());
        CrashLog.debug("CalUploadStrategy", "This instant work will retry!");
    }


    @Override
    public List<UploadTask> getUploadTasks() {
        // Besides building the task list, this call latches businessId on its first non-empty
        // result.
        return convertToTasks(fileCollectionDao.getDistribution2Collections());
    }

    @Override
    public String getBusinessId() {
        return businessId;
    }
}
