/*
 * Signals a non-2xx HTTP reply; its code is the HTTP status code.
 */
package com.cloud.sdk.cloudstorage.api;

public final class HttpException extends ApiException {
    public HttpException(ApiType apiType, int code, String message) {
        super(apiType, code, message, null);
    }
}
