package app.core;

import app.upload.UploadResult;
import app.upload.UploadTask;

import java.util.List;

/**
 * Outcome of one checked batch: a result per file, or an error for all of them.
 */
public interface BatchCallback {
    void onResults(List<UploadResult> results);

    /**
     * The tasks are those of the failed batch, which got no per-file result.
     */
    void onError(int code, String message, List<UploadTask> tasks);
}
