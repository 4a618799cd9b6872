/*
 * Mutable holder of one upload's ids, local path and package items; only filePath and fileKey are
 * set at construction, and callers fill the rest.
 */
package app.upload;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * One file to upload. fileKey tells the task's result apart from the others of its batch.
 */
public class UploadTask {
    public String fileId;
    public String taskId;
    public int businessId;
    /**
     * Random per instance, so two tasks for the same file still get distinct keys, and a
     * re-created task gets a new one.
     */
    public String fileKey = UUID.randomUUID().toString();
    public String filePath;
    public String extraInfo;
    public String logId;
    public String key;
    public int priority;
    public List<UploadTaskItem> items;

    /**
     * Stores the absolute path, so the task does not depend on the working directory.
     */
    public UploadTask(File file) {
        this(file.getAbsolutePath());
    }

    public UploadTask(String filePath) {
        this.filePath = filePath;
    }

    public void setItems(List<UploadTaskItem> items) {
        this.items = items;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    @Override
    public String toString() {
        // Leaves out fileKey, key, extraInfo and items.
        return "UploadTask{fileId=" + fileId + ", taskId=" + taskId + ", businessId=" + businessId
                + ", filePath=" + filePath + "}";
    }
}
