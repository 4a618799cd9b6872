/*
 * Gson data class mapping the JSON "key" and "uploadId" fields of one server file.
 */
package com.cloud.sdk.cloudstorage.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ServerFileInfo(
    @Expose @SerializedName("key") val fileNameInServer: String,
    @Expose @SerializedName("uploadId") val uploadId: String
)
