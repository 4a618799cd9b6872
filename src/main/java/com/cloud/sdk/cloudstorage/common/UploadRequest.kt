package com.cloud.sdk.cloudstorage.common

/**
 * One file to upload. Priority 2 is the low level that UploadWorker.cancelAllLowTask drops.
 */
class UploadRequest(
    val filePath: String,
    val priority: Int,
    val progressCallback: IProgressCallback?,
    val completeCallback: ICompleteCallback?,
    val checkUploadStatus: ICheckUploadStatus?,
    retryTime: Int
) {
    var retryTime = retryTime
        private set

    /**
     * Volatile so that a cancel set on another thread is seen by the upload worker.
     */
    @Volatile
    var isCancel = false
        private set

    fun incRetryTime() {
        retryTime++
    }

    fun cancel() {
        isCancel = true
    }
}
