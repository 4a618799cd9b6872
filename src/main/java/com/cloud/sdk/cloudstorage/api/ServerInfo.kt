/*
 * Server connection details read from JSON; bucket, manufacturer and serverVersion fall back to
 * defaults.
 */
package com.cloud.sdk.cloudstorage.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ServerInfo(
    @Expose @SerializedName("hostName") val host: String,
    @Expose @SerializedName("bucket") val bucket: String = "",
    @Expose @SerializedName("appPk") val appPk: String,
    @Expose @SerializedName("manufacturer") val manufacturer: Int = 0,
    @Expose @SerializedName("serverVersion") val serverVersion: Long = 0
) {
    /**
     * True only when bucket and appPk both hold non-whitespace text, so the empty default bucket
     * fails.
     */
    fun isAvailable() = !bucket.isBlank() && !appPk.isBlank()
}
