/*
 * Accepts remote task configs, stores the usable ones in the task table and reports each outcome
 * with a status code through DcsStatsUtil. handleResponse drops configs with empty business data,
 * then saveTask builds a CalFileEntity and inserts it unless its expiry time has passed. The
 * inserted rows feed the observer that start() registers through RemoteTaskDispatcher. start()
 * also queues removal of expired rows and runs log cleanup.
 */
package app.remotetask;

import android.content.Context;
import android.text.TextUtils;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.crash.util.TaskDispatcher;
import app.db.TaskInfoDao;
import app.synelix.EapTaskInfo;

import diagnostics.model.CalFileEntity;
import diagnostics.model.FileUploadCycle;

import app.logclean.LogCleaner;

import java.util.List;

/**
 * 远程任务管理类
 *
 */
public class RemoteTaskManager {
    private final Context appContext;
    /**
     * DAO shared by the inserts in saveTask and the deletes in clearExpired; it is taken once from
     * the database singleton.
     */
    private final TaskInfoDao taskDao;
    /** Singleton instance. */
    private static volatile RemoteTaskManager instance;

    private RemoteTaskManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.taskDao = JalmeNixDatabase.getInstance(context).taskDao();
    }

    /**
     * getInstance method
     *
     * @param context Context
     * @return RemoteTaskManager
     */
    public static RemoteTaskManager getInstance(Context context) {
        // Same double-checked locking as the dispatcher: the first caller's context builds the
        // DAO, and later contexts are ignored.
        if (instance == null) {
            synchronized (RemoteTaskManager.class) {
                if (instance == null) {
                    instance = new RemoteTaskManager(context);
                }
            }
        }
        return instance;
    }

    private boolean rejectExpiredTask(CalFileEntity taskEntity) {
        // Only a strictly earlier expiry time rejects the task, so a time equal to the current
        // millisecond is still accepted; a rejection reports code 10003 before returning true.
        if (taskEntity.taskExpiredTime < System.currentTimeMillis()) {
            CrashLog.debug("RemoteTaskManager",
                    "This task " + taskEntity.taskId + " is expired!");
            DcsStatsUtil.reportUploadStatus(
                    new FileUploadCycle(taskEntity.taskId,
                            10003,
                            taskEntity.taskId, String.valueOf(taskEntity.businessId),
                            System.currentTimeMillis(), -1L),
                    "Failed to write EAP remote task localization.");
            return true;
        }
        return false;
    }

    private void saveTask(EapTaskInfo config) {
        CalFileEntity taskEntity = new CalFileEntity(config.getTaskId(),
                config.getBid(), config.getBussData(), config
                .getDataType(), config.getDistributionType(),
                config.getLogUploadTime());
        // An expired task therefore produces two reports, 10003 from rejectExpiredTask and 20004
        // here, and is never inserted.
        if (rejectExpiredTask(taskEntity)) {
            DcsStatsUtil.reportUploadStatus(
                    new FileUploadCycle(config.getTaskId(),
                            20004,
                            config.getTaskId(), String.valueOf(config.getBid()),
                            System.currentTimeMillis(), -1L),
                    "Failed to write log information to database.");
            return;
        }
        taskDao.insert(taskEntity);
        DcsStatsUtil.reportUploadStatus(
                new FileUploadCycle(config.getTaskId(),
                        20008,
                        config.getTaskId(), String.valueOf(config.getBid()),
                        System.currentTimeMillis(), -1L),
                "The remote task is successfully written to the database.");
    }

    public void handleResponse(List<EapTaskInfo> configs) {
        for (EapTaskInfo config : configs) {
            // TextUtils.isEmpty treats both null and "" as empty, so either case reports 10002 and
            // skips this config. A null list throws at the loop.
            if (TextUtils.isEmpty(config.getBussData())) {
                CrashLog.warn("RemoteTaskManager",
                        "Response without data, config:" + config);
                DcsStatsUtil.reportUploadStatus(
                        new FileUploadCycle(config.getTaskId(),
                                10002,
                                config.getTaskId(), String.valueOf(config.getBid()),
                                System.currentTimeMillis(), -1L),
                        "EAP remote task is empty.");
                continue;
            }
            // Acceptance code 10001 is reported before saveTask runs, so an accepted config can
            // still be followed by the expiry reports.
            DcsStatsUtil.reportUploadStatus(
                    new FileUploadCycle(config.getTaskId(),
                            10001,
                            config.getTaskId(), String.valueOf(config.getBid()),
                            System.currentTimeMillis(), -1L),
                    "EAP remote task accepted successfully.");
            CrashLog.debug("RemoteTaskManager", "dataType: " + config.getDataType() + " data: " + config.getBussData());
            saveTask(config);
        }
    }

    /**
     * 启动分发器
     */
    public void start() {
        //清理过期任务
        TaskDispatcher.execute(this::clearExpired);
        //启动远程任务分发
        RemoteTaskDispatcher.getInstance(appContext).observeTasks();
        //清理日志
        LogCleaner.getInstance(appContext).cleanUp();
    }

    private void clearExpired() {
        // Passes the current time as the cutoff for the DAO's delete. It runs only through
        // TaskDispatcher.execute in start().
        taskDao.deleteExpired(System.currentTimeMillis());
    }
}
