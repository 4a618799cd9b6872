/*
 * Runs a background thread that takes upload requests from a blocking queue and uploads each file,
 * with a semaphore capping how many are in flight. Each request it takes is recorded in
 * uploadingTaskList until releaseUpload removes it, returns its permit and reports the result to
 * the request's completion callback. Before an upload starts, run checks for cancellation and
 * network, then uses the cached server config or refreshes it when the access token is missing or
 * expired. Upload tasks report back through a callback that either refreshes the config and
 * retries, up to five times, or releases the request. The cancel and lookup methods scan both the
 * queue and the in-flight list.
 */
package com.cloud.sdk.cloudstorage.upload

import android.text.TextUtils

import com.cloud.sdk.cloudstorage.api.ApiException
import com.cloud.sdk.cloudstorage.common.ErrorInfo
import com.cloud.sdk.cloudstorage.common.ICheckUploadStatus
import com.cloud.sdk.cloudstorage.common.UploadRequest
import com.cloud.sdk.cloudstorage.data.DataRecorder
import com.cloud.sdk.cloudstorage.data.ServerConfig
import com.cloud.sdk.cloudstorage.data.ServerConfigRepository
import com.cloud.sdk.cloudstorage.http.ResponseInfo
import com.cloud.sdk.cloudstorage.utils.FileUtil
import com.cloud.sdk.cloudstorage.utils.NetworkUtil
import com.cloud.sdk.cloudstorage.utils.OcsLog

import java.io.File
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * maxConcurrent sets the number of semaphore permits, so the default of 1 allows one request in
 * flight at a time.
 */
class UploadWorker(private val requestQueue: BlockingQueue<UploadRequest>,
                   private val configRepo: ServerConfigRepository,
                   maxConcurrent: Int = 1) : Thread("UploadWorker") {

    companion object {
        private const val TAG = "UploadWorker"
    }

    private val stopFlag = AtomicBoolean(false)
    private val semaphore: Semaphore
    /**
     * Holds requests taken from the queue but not yet released, and membership here is what stops
     * releaseUpload from reporting a request twice.
     */
    private val uploadingTaskList = CopyOnWriteArrayList<UploadRequest>()

    init {
        semaphore = Semaphore(maxConcurrent)
    }

    /**
     * The permit is taken before the queue is read, so when maxConcurrent requests are pending the
     * thread blocks on the semaphore first. Either blocking call can be woken by the interrupt
     * from stopWorker.
     */
    private fun acquireUpload() : UploadRequest {
        this.semaphore.acquire()
        val uploadRequest = this.requestQueue.take()
        uploadingTaskList.add(uploadRequest)
        return uploadRequest
    }

    /**
     * The permit is returned before the callback runs, so a slow or throwing callback does not
     * hold a slot. Result 1 means success and 2 means failure. A request already released is
     * not released or reported again.
     */
    private fun releaseUpload(request: UploadRequest, result: Int, msg: String, responseInfo: ResponseInfo) {
        // remove returns false for a request that was already released or never taken, which turns
        // the whole method into a no-op.
        if (!uploadingTaskList.remove(request)) return
        semaphore.release()
        request.completeCallback?.onComplete(request, result, msg, responseInfo)
        OcsLog.w(TAG) { "update result=$result, msg=$msg, responseCode=${responseInfo.statusCode}" +
                " file=${FileUtil.mosaicEAPLogFileName(request.filePath)}" }
    }

    private fun requestUpload(request: UploadRequest, serverConfig: ServerConfig?, isRetry: Boolean = false) {
        val file: File = File(request.filePath)
        val callback: BaseUploadTask.UploadStatueCallback = object : BaseUploadTask.UploadStatueCallback {
            override fun onFail(type: BaseUploadTask.FailType, errorInfo: ResponseInfo) {
                // retryTime counts both kinds of refresh together. For example, a request at
                // retryTime 4 gets one more refresh, while one at 5 fails with the error text.
                if(request.retryTime < 5 && type == BaseUploadTask.FailType.TOKEN_EXPIRED){
                    request.incRetryTime()
                    // On token expiry the current server info is kept for the refresh. On
                    // server-info expiry, null is passed, so updateServerConfig receives no server
                    // info.
                    updateConfigAndUploadFile(serverConfig, request, true)
                } else if(request.retryTime < 5 && type == BaseUploadTask.FailType.SERVER_INFO_EXPIRED) {
                    request.incRetryTime()
                    updateConfigAndUploadFile(null, request, true)
                } else {
                    releaseUpload(request, 2, errorInfo.error?:"unknown reason", errorInfo)
                }
            }

            override fun onComplete(responseInfo: ResponseInfo) {
                releaseUpload(request, 1, "", responseInfo)
            }

            override fun onProgress(progress: Double) {
                request.progressCallback?.onProgress(request.filePath, progress)
            }

        }
        val checkUploadStatus: ICheckUploadStatus = object : ICheckUploadStatus {
            override fun onCheckUploadStatus(): Boolean {
                // A cancelled request returns false whatever the caller's checker says, and when
                // no checker is set the upload continues.
                if(request.isCancel) {
                    return false
                }
                return request.checkUploadStatus?.onCheckUploadStatus() ?: true
            }
        }
        // Files up to multiplier times BASE_PART_SIZE are sent as one small upload, and larger
        // ones use the resumable task. For example, a multiplier of 2 puts the cut at twice the
        // base part size.
        val fileUploadTask: BaseUploadTask = if (file.length() <= CloudStorageManager.sdkOptions.multiplier * BaseUploadTask.BASE_PART_SIZE) {
            SmallFileUploadTask(file, serverConfig, callback, checkUploadStatus, isRetry)
        } else {
            ResumeBigFileUploadTask(file, serverConfig, callback, checkUploadStatus, isRetry)
        }
        fileUploadTask.run()
    }

    private fun updateConfigAndUploadFile(serverConfig: ServerConfig?,
                                          request: UploadRequest,
                                          isRetry: Boolean = false){
        OcsLog.i(TAG) { "update sever config. old $serverConfig" }
        try {
            // Any failure while fetching the config, whether an ApiException or another exception,
            // ends the request with code -104 and the reason in its message.
            val resp = configRepo.updateServerConfig(serverConfig?.serverInfo)
            requestUpload(request, resp, isRetry)
        } catch (e: ApiException) {
            handleUploadFailEvent(request, -104, "request server config failed. ${e.code}: ${e.message}")
        } catch (e: Exception) {
            handleUploadFailEvent(request, -104, "request server config exception: ${e.message}")
        }
    }

    /**
     * Only the first match is marked as cancelled. Queued requests are searched first, so an
     * in-flight request with the same path is left untouched. A cancelled request stops when run
     * takes it or when the upload task checks its status.
     */
    fun cancel(filePath: String) {
        for(request in requestQueue) {
            if(request.filePath == filePath) {
                request.cancel()
                return
            }
        }
        for(request in uploadingTaskList) {
            if(request.filePath == filePath) {
                request.cancel()
                break
            }
        }
    }

    fun cancelAll() {
        for(request in requestQueue) {
            request.cancel()
        }
        for(request in uploadingTaskList) {
            request.cancel()
        }
    }

    fun cancelAllLowTask() {
        for(request in requestQueue) {
            // Priority 2 is the value these methods treat as low.
            if(request.priority == 2) {
                request.cancel()
            }
        }
        for(request in uploadingTaskList) {
            if(request.priority == 2) {
                request.cancel()
            }
        }
    }

    /**
     * Matches by exact file path across both queued and in-flight requests, and an empty path
     * never matches.
     */
    fun containRequest(filePath: String) : Boolean {
        for(request in requestQueue) {
            if(request != null && !TextUtils.isEmpty(request.filePath) && request.filePath == filePath) {
                return true
            }
        }
        for(request in uploadingTaskList) {
            if(request != null && !TextUtils.isEmpty(request.filePath) && request.filePath == filePath) {
                return true
            }
        }
        return false
    }

    override fun run() {
        OcsLog.i(TAG) { "start" }
        // Expired records are cleaned once, when the thread starts and before any request is
        // taken.
        DataRecorder.cleanExpiredRecord(configRepo.deleteCacheFileService)
        while (!stopFlag.get()) {
            try {
                val request = acquireUpload()
                // Cancelled and offline requests are released as failures with codes -116 and
                // -103, which frees their permit before the next take.
                if(request.isCancel) {
                    handleUploadFailEvent(request, -116, "User cancel the upload request")
                    continue
                }

                if(!NetworkUtil.isNetWorkReady() ) {
                    handleUploadFailEvent(request, -103, "Network not connected")
                    continue
                }

                val serverConfig: ServerConfig? = configRepo.serverConfig

                // Direct start the upload request if the server config is validate.
                if (serverConfig?.accessToken == null || serverConfig.accessToken!!.isExpired()) {
                    updateConfigAndUploadFile(serverConfig, request)
                } else {
                    requestUpload(request, serverConfig)
                }
            } catch (e: InterruptedException) {
                OcsLog.i(TAG) { "InterruptedException" }
            }
        }
    }

    fun stopWorker() {
        // The flag is set before the interrupt so that the loop sees it after waking from a
        // blocking take or acquire.
        stopFlag.getAndSet(true)
        interrupt()
    }

    /**
     * ErrorInfo carries the local negative code and is passed as the ResponseInfo that the
     * completion callback receives.
     */
    private fun handleUploadFailEvent(request: UploadRequest, code: Int, message: String) {
        releaseUpload(request, 2, message, ErrorInfo(code, message))
    }
}
