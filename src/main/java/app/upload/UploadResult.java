/*
 * Pairs a task with whether its upload succeeded and the code and message explaining it; all
 * fields are public and mutable.
 */
package app.upload;

/**
 * The outcome of one file's upload.
 */
public class UploadResult {
    public UploadTask task;
    public boolean success;
    public int code;
    public String message;

    public UploadResult(UploadTask task, boolean success, int code, String message) {
        this.task = task;
        this.success = success;
        this.code = code;
        this.message = message;
    }
}
