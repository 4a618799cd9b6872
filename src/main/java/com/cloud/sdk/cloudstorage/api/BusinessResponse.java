/*
 * Generic JSON envelope for server replies: a business code, an error message read from the errmsg
 * key, and a typed data payload.
 */
package com.cloud.sdk.cloudstorage.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BusinessResponse<T> {
    /**
     * Each field carries Expose because the Gson converter built in EapHttpClient skips any field
     * without that annotation.
     */
    @Expose
    @SerializedName("data")
    private final T data;
    @Expose
    @SerializedName("errmsg")
    private final String msg;
    @Expose
    @SerializedName("code")
    private final int code;

    public BusinessResponse(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public final int getCode() {
        return this.code;
    }

    public final T getData() {
        return this.data;
    }

    public final String getMsg() {
        return this.msg;
    }
}
