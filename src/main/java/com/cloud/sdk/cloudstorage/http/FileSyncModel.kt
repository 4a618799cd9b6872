package com.cloud.sdk.cloudstorage.http

import com.cloud.sdk.cloudstorage.api.EapHttpClient
import com.cloud.sdk.cloudstorage.internal.ICompletionHandler
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Posts a multipart body on the caller's thread and completes with its outcome, so a task can
 * chain its next request from the handler.
 */
object FileSyncModel {

    /**
     * Resolved on the first post, after the SDK options are set.
     */
    private val client by lazy { EapHttpClient.INSTANCE.okHttpClient }

    fun postFile(
        tag: ResponseTag,
        url: String,
        headers: Map<String, String>,
        body: MultipartBody,
        completionHandler: ICompletionHandler
    ) {
        // The tag carries the file path on the request, and can be read back from the call by its
        // class.
        val request = Request.Builder().url(url).headers(headers.toHeaders()).post(body)
            .tag(ResponseTag::class.java, tag).build()
        // Declared outside the use block so the raw body reaches the handler; it stays null when
        // the call throws.
        var bytes: ByteArray? = null
        val info = try {
            client.newCall(request).execute().use { response ->
                bytes = response.body?.bytes()
                val json = try {
                    // An empty or non-JSON body becomes an empty object, so a success then falls
                    // back to the HTTP status as its code.
                    JSONObject(String(bytes ?: ByteArray(0)))
                } catch (e: JSONException) {
                    JSONObject()
                }
                if (response.isSuccessful) {
                    ResponseInfo(json.optInt("code", response.code), response.headers.toMap(), json, json.optString("errmsg"))
                } else {
                    // On an HTTP error, any code in the body is ignored; the status and reason
                    // phrase are reported.
                    ResponseInfo(response.code, response.headers.toMap(), json, response.message)
                }
            }
        } catch (e: IOException) {
            // Also a cancellation, which the task then reports as the user's.
            ResponseInfo(-1, emptyMap(), JSONObject(), e.toString())
        }
        // Called on this thread, after the response is closed.
        completionHandler.complete(info, bytes)
    }

    class ResponseTag(val filePath: String)
}
