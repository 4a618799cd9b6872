package com.oplus.jalmenix;

import app.upload.UploadResult;
import app.upload.UploadTask;

import java.util.List;

/**
 * Outcome of an enqueued upload: a result per file, or an error for all of them.
 */
public interface UploadCallback {
    void onSuccess(List<UploadResult> results);

    /**
     * tasks lists every task the error applies to.
     */
    void onFailure(int code, String message, List<UploadTask> tasks);
}
