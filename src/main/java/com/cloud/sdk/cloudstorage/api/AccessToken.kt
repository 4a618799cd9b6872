package com.cloud.sdk.cloudstorage.api

import com.google.gson.annotations.SerializedName

/**
 * A token paired with the AES secret it was issued for. It is persisted with the server config, so
 * its creation time travels with it; a record without one counts as expired.
 */
data class AccessToken(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("aesSecretKey") val aesSecretKey: String
) {
    /**
     * Set when the token is built; a stored record without it is read as 0, which isExpired treats
     * as long past.
     */
    @SerializedName("createTime")
    private val createTime: Long = System.currentTimeMillis()

    /**
     * The check is >=, so a token exactly 7,200,000 ms old is already expired.
     */
    fun isExpired() = System.currentTimeMillis() - createTime >= VALID_MILLIS

    companion object {
        /**
         * Two hours, after which the client asks for a new token before uploading.
         */
        private const val VALID_MILLIS = 2 * 60 * 60 * 1000L
    }
}
