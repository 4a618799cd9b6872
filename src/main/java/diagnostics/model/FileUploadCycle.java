/*
 * Gson model of one file's upload state: file id, integer status, business and task ids, and two
 * times. The file id is fixed at construction and the other fields stay mutable; toString spreads
 * the fields over several lines.
 */
package diagnostics.model;

import com.google.gson.annotations.SerializedName;

public class FileUploadCycle {
    @SerializedName(value = "fileId")
    public final String fileId;

    @SerializedName(value = "status")
    public int status;

    @SerializedName(value = "businessId")
    public String businessId;

    @SerializedName(value = "taskId")
    public String taskId;

    @SerializedName(value = "timeStamp")
    public long timeStamp;

    @SerializedName(value = "createTime")
    public long createTime;

    public FileUploadCycle(String fileId, int status, String taskId, String businessId, long timestamp,
        long createTime) {
        this.fileId = fileId;
        this.status = status;
        this.businessId = businessId;
        // A null task id is stored as an empty string, so taskId is not null straight after
        // construction.
        this.taskId = taskId != null ? taskId : "";
        this.timeStamp = timestamp;
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return "FileUploadCycleEntity{\n" + " fileId = " + fileId + ";\n status = " + status + ";\n businessId = "
            + businessId + ";\n taskId = " + taskId + ";\n timeStamp =" + timeStamp + ";\n createTime =" + createTime
            + ";\n}";
    }
}
