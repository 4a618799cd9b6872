/*
 * Request body carrying the app id and SDK version, with serverVersion defaulting to 0 when
 * omitted.
 */
package com.cloud.sdk.cloudstorage.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ServerInfoRequest(
    @Expose @SerializedName("appId") val appId: String,
    @Expose @SerializedName("sdkVersion") val sdkVersion: String,
    @Expose @SerializedName("serverVersion") val serverVersion: Long = 0
)
