/*
 * Signals a reply that arrived over HTTP but had a failing business code or an empty body.
 */
package com.cloud.sdk.cloudstorage.api;

public final class CloudServerException extends ApiException {
    public CloudServerException(ApiType apiType, int code, String message) {
        super(apiType, code, message, null);
    }
}
