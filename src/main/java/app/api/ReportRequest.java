package app.api;

import app.upload.UploadTask;

/**
 * Body of the upload-complete report: the file and the key the cloud storage gave its upload.
 */
public class ReportRequest {
    public String fileId;
    public String taskId;
    public int businessId;
    public String extraInfo;
    public String reportKey;

    /**
     * The ids are copied from the task now; later changes to the task's fields do not reach this
     * body.
     */
    public ReportRequest(UploadTask task, String extraInfo, String reportKey) {
        this.fileId = task.fileId;
        this.taskId = task.taskId;
        this.businessId = task.businessId;
        this.extraInfo = extraInfo;
        this.reportKey = reportKey;
    }
}
