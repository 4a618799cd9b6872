package com.cloud.sdk.cloudstorage.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Request for an access token; secretKey is the client's AES secret, RSA-encrypted with the
 * server's public key.
 */
data class AccessTokenRequest(
    @Expose @SerializedName("appId") val appId: String,
    @Expose @SerializedName("sdkVersion") val sdkVersion: String,
    @Expose @SerializedName("secretKey") val secretKey: String
)
