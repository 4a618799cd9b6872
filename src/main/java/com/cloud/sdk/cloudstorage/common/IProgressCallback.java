package com.cloud.sdk.cloudstorage.common;

/**
 * Progress of one file, from 0 to 1.
 */
public interface IProgressCallback {
    /**
     * filePath tells which queued file the progress value belongs to.
     */
    void onProgress(String filePath, double progress);
}
