package com.cloud.sdk.cloudstorage.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Envelope for the access token; "errmsg" maps to msg, and the payload is under "data".
 */
data class AccessTokenResponse(
    @Expose @SerializedName("code") val code: Int,
    @Expose @SerializedName("errmsg") val msg: String,
    @Expose @SerializedName("data") val data: AccessTokenInfo
)

/**
 * Payload under "data" of AccessTokenResponse: the token string and the server's timestamp.
 */
data class AccessTokenInfo(
    @Expose @SerializedName("accessToken") val accessToken: String,
    @Expose @SerializedName("timestamp") val timestamp: Long
)
