/*
 * Abstract base for the SDK's API errors, carrying which API failed and a numeric code next to the
 * message; CloudServerException and HttpException in this package extend it.
 */
package com.cloud.sdk.cloudstorage.api;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ApiException extends Exception {
    private final ApiType apiType;
    private final int code;

    private ApiException(ApiType apiType, int code, String message) {
        super(message);
        this.apiType = apiType;
        this.code = code;
    }

    public ApiException(ApiType apiType, int code, String message, DefaultConstructorMarker marker) {
        this(apiType, code, message);
    }

    public final ApiType getApiType() {
        return this.apiType;
    }

    /**
     * This is the HTTP status or the server's business code, depending on the subclass.
     */
    public final int getCode() {
        return this.code;
    }
}
