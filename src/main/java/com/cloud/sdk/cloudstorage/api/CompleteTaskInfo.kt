package com.cloud.sdk.cloudstorage.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Key under which the server stored the joined file.
 */
data class CompleteTaskInfo(@Expose @SerializedName("key") val key: String)
