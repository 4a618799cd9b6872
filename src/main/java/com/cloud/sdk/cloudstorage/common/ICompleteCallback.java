package com.cloud.sdk.cloudstorage.common;

import com.cloud.sdk.cloudstorage.http.ResponseInfo;

/**
 * Called once per request on the upload thread; result 1 is success, 2 failure.
 */
public interface ICompleteCallback {
    /**
     * Runs on the upload thread, so slow work here delays the next request.
     */
    void onComplete(UploadRequest request, int result, String msg, ResponseInfo responseInfo);
}
