package com.cloud.sdk.cloudstorage.common

import com.cloud.sdk.cloudstorage.http.ResponseInfo
import org.json.JSONObject

/**
 * A failure the SDK reports itself under its own code, or a server response wrapped under one.
 */
class ErrorInfo private constructor(
    code: Int,
    headers: Map<String, String>,
    body: JSONObject,
    error: String?
) : ResponseInfo(code, headers, body, error) {

    /**
     * For failures with no server answer: no headers and an empty JSON body.
     */
    constructor(code: Int, error: String?) : this(code, emptyMap(), JSONObject(), error)

    /**
     * Keeps the response's headers, body and error text, but reports them under the given code.
     */
    constructor(code: Int, info: ResponseInfo) : this(code, info.headers, info.bodyJsonObject, info.error)
}
