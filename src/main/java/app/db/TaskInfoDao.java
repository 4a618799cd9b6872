/*
 * Declares the data access contract for CalFileEntity tasks and builds two compound operations on
 * top of its abstract primitives.
 */
package app.db;

import androidx.lifecycle.LiveData;

import diagnostics.model.CalFileEntity;

import java.util.List;

public abstract class TaskInfoDao {

    /**
     * Delegates to insertTask and discards the row id it returns.
     */
    public void insert(CalFileEntity info) {
        insertTask(info);
    }

    /**
     * Reads the expired tasks and then deletes exactly those, as two separate calls; only an
     * implementation's transaction can make them one atomic step.
     */
    public void deleteExpired(long currentTime) {
        deleteTasks(getExpiredTasks(currentTime));
    }

    public abstract LiveData<List<CalFileEntity>> getAllTasksLive();

    public abstract CalFileEntity getTaskById(String taskId);

    public abstract long insertTask(CalFileEntity info);

    public abstract void deleteTaskById(String taskId);

    public abstract void deleteTasks(List<CalFileEntity> tasks);

    public abstract List<CalFileEntity> getExpiredTasks(long currentTime);

    public abstract int updateTask(CalFileEntity info);

    public abstract List<CalFileEntity> getBroadcastTasks();

    public abstract List<CalFileEntity> getDistributedTasks();

    public abstract List<CalFileEntity> getDataTasks();
}
