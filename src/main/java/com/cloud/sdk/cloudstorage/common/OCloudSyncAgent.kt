package com.cloud.sdk.cloudstorage.common

import com.cloud.sdk.cloudstorage.api.EapHttpClient
import com.cloud.sdk.cloudstorage.data.ServerConfigRepository
import com.cloud.sdk.cloudstorage.upload.UploadWorker
import java.util.concurrent.LinkedBlockingQueue

/**
 * Entry point of the SDK: queues upload requests for the one UploadWorker thread, started on first
 * use, so CloudStorageManager's options must be set before.
 */
object OCloudSyncAgent {

    /**
     * Unbounded in practice, so addAll never blocks the caller or rejects requests.
     */
    private val requestQueue = LinkedBlockingQueue<UploadRequest>()

    /**
     * lazy creates and starts the worker once, under a lock, on the first call that touches it.
     */
    private val uploadWorker by lazy {
        UploadWorker(requestQueue, ServerConfigRepository(EapHttpClient.INSTANCE.configService)).apply { start() }
    }

    fun addUploadFile(requests: List<UploadRequest>) {
        uploadWorker // started on first use
        requestQueue.addAll(requests)
    }

    /**
     * Also starts the worker if nothing was queued before.
     */
    fun cancelUpload(path: String) {
        uploadWorker.cancel(path)
    }
}
