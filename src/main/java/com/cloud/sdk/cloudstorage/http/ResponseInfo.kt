package com.cloud.sdk.cloudstorage.http

import org.json.JSONObject

/**
 * Outcome of one request: the server's body code (or the HTTP status when the body has none, -1
 * when no answer came), the headers, the body and an error text.
 */
open class ResponseInfo(
    val statusCode: Int,
    val headers: Map<String, String>,
    val bodyJsonObject: JSONObject,
    val error: String?
) {
    /**
     * The code is the body's code when the body has one, so a 200 HTTP status alone is not enough.
     */
    fun isOK() = statusCode == 200

    /**
     * 222: the server no longer knows the token's server info (as for get_access_token).
     */
    fun isNeedUpdateConfig() = statusCode == 222

    /**
     * 401: the token has expired.
     */
    fun isNeedUpdateToken() = statusCode == 401

    /**
     * Headers are left out of the text.
     */
    override fun toString() = "ResponseInfo(statusCode=$statusCode, error=$error, body=$bodyJsonObject)"
}
