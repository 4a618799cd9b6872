package com.cloud.sdk.cloudstorage.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Closes a multipart upload: the server joins the parts of uploadId and stores them under key.
 */
data class CompleteTaskRequest(
    @Expose @SerializedName("key") val key: String,
    @Expose @SerializedName("uploadId") val uploadId: String
)
