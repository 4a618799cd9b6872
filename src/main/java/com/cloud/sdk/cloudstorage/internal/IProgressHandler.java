/*
 * Receives how many body bytes have been written so far and the body's total length.
 */
package com.cloud.sdk.cloudstorage.internal;

public interface IProgressHandler {
    void onProgress(long bytesWritten, long contentLength);
}
