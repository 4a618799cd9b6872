/*
 * Receives each successful upload from FileUploadBatch, with the task and the agent's response
 * info.
 */
package app.upload;

import app.upload.UploadTask;

import com.cloud.sdk.cloudstorage.http.ResponseInfo;

public interface UploadResultListener
{
    void onUploadResult(UploadTask task, ResponseInfo info);
}
