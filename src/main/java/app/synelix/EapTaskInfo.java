/*
 * Gson-mapped task record carrying a bid, upload time, business data, task id, distribution type
 * and data type. After parsing, only bussData and priority have setters. toString renders the
 * object back to JSON.
 */
package app.synelix;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class EapTaskInfo {
    @SerializedName("bid")
    private int bid;
    @SerializedName("logUploadTime")
    private long logUploadTime;
    @SerializedName("bussData")
    private String bussData;
    @SerializedName("taskId")
    private String taskId;
    @SerializedName("distributionType")
    private int distributionType;
    @SerializedName("dataType")
    private int dataType;
    /**
     * Has no SerializedName, so Gson reads and writes it under its field name "priority".
     */
    private int priority;

    public int getBid() {
        return bid;
    }

    public String getBussData() {
        return bussData;
    }

    public int getPriority() {
        return priority;
    }
    public int getDistributionType() {
        return distributionType;
    }

    public int getDataType() {
        return dataType;
    }

    public long getLogUploadTime() {
        return logUploadTime;
    }

    public String getTaskId() {
        return taskId;
    }
    public void setBussData(String bussData) {
        this.bussData = bussData;
    }
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        // The JSON includes bussData, so logging a task prints its full payload.
        return new Gson().toJson(this);
    }
}
