/*
 * Response envelope that pairs a numeric "code" and "errmsg" text with a ServerInfo parsed from
 * "data".
 */
package com.cloud.sdk.cloudstorage.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ServerInfoResponse(
    @Expose @SerializedName("code") val code: Int,
    @Expose @SerializedName("errmsg") val msg: String,
    @Expose @SerializedName("data") val data: ServerInfo
)
