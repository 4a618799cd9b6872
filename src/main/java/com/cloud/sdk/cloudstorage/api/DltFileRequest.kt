package com.cloud.sdk.cloudstorage.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Asks the server to drop a cached upload by its key.
 */
data class DltFileRequest(@Expose @SerializedName("key") val fileKey: String)
