package diagnostics.model;

/**
 * A remote log task, one row of `task_info`. A new task starts in state 0 and is stamped with the
 * time it was made.
 */
public class CalFileEntity {
    public String taskData;
    public String taskId;
    public int businessId;
    public int dataType;
    public int distributionType;
    /**
     * 0 means not yet run; DefaultTaskSource sets 1 after a successful run.
     */
    public int state;
    public long taskExpiredTime;
    public long timeMillis;

    public CalFileEntity(String taskId, int businessId, String taskData, int dataType, int distributionType,
            long taskExpiredTime) {
        this.taskId = taskId;
        this.businessId = businessId;
        this.taskData = taskData;
        this.dataType = dataType;
        this.distributionType = distributionType;
        this.taskExpiredTime = taskExpiredTime;
        // Wall-clock time, so it moves if the device clock is changed.
        this.timeMillis = System.currentTimeMillis();
        this.state = 0;
    }
}
