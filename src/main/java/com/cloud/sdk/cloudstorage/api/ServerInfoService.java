/*
 * Fetches server info through CloudService: request() logs, sends a freshly built request body
 * with an OTA-version header, runs the call synchronously on the calling thread, and turns the
 * Retrofit response into either the ServerInfo payload or an exception. An HTTP failure becomes
 * HttpException with the status code and message. A successful HTTP response with an empty body,
 * or with an application code other than 200, becomes CloudServerException tagged ServerInfoApi.
 * The only state held between calls is the injected CloudService.
 */
package com.cloud.sdk.cloudstorage.api;

import kotlin.TuplesKt;

import com.cloud.sdk.cloudstorage.utils.ApkInfo;
import com.cloud.sdk.cloudstorage.utils.DeviceInfo;
import com.cloud.sdk.cloudstorage.utils.OcsLog;

import kotlin.collections.MapsKt;

import java.io.IOException;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.Response;

public final class ServerInfoService {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "ServerInfoService";
    private static final ApiType API_TYPE = ApiType.ServerInfoApi;
    private final CloudService cloudService;

    public ServerInfoService(CloudService cloudService) {
        Intrinsics.checkNotNullParameter(cloudService, "cloudService");
        this.cloudService = cloudService;
    }

    private final ServerInfoRequest getHttpRequest() {
        // Each call builds a fresh request carrying the encoded package name, version "3.0.0" and
        // server version 0L.
        return new ServerInfoRequest(ApkInfo.INSTANCE.getEncodePkgName(), "3.0.0", 0L);
    }

    /**
     * Built on every call, so the header always carries the OTA version DeviceInfo reports at that
     * moment.
     */
    private final Map<String, String> getHttpHeader() {
        return MapsKt.mapOf(TuplesKt.to("OCLOUD-OTA-VERSION", DeviceInfo.INSTANCE.getOtaVersion()));
    }

    /**
     * Returns only a non-null ServerInfo; each failure path throws instead, and the caller has to
     * handle all three declared exceptions.
     */
    public final ServerInfo request() throws CloudServerException, HttpException, IOException {
        // The log text is handed to OcsLog as a Function0 rather than as a ready String.
        final class RequestLog extends Lambda<String> implements Function0<String> {
            RequestLog() {
                super(0);
            }

            @Override
            public final String invoke() {
                return "request server info";
            }
        }
        OcsLog.INSTANCE.i(TAG, new RequestLog());
        Response<ServerInfoResponse> retrofitResponse = cloudService.fetchServerInfo(getHttpHeader(), getHttpRequest()).execute();
        Intrinsics.checkNotNullExpressionValue(retrofitResponse, "cloudService.fetchServer\u2026tHttpRequest()).execute()");
        if (retrofitResponse.isSuccessful()) {
            ServerInfoResponse response = retrofitResponse.body();
            // A 2xx response can still have no body; that case is reported with code 0 so it stays
            // apart from real server codes.
            if (response == null) {
                throw new CloudServerException(API_TYPE, 0, "unknown exception: body is empty");
            }
            // This is the application code inside the body, separate from the HTTP status; an HTTP
            // 200 with code 500 still throws here.
            if (response.getCode() != 200) {
                throw new CloudServerException(API_TYPE, response.getCode(), response.getMsg());
            }
            ServerInfo data = response.getData();
            // Guards against a code-200 response whose data field is absent, so null is never
            // returned.
            Intrinsics.checkNotNull(data);
            return data;
        }
        // Reached for any non-2xx HTTP status; the status and reason phrase go into HttpException.
        String message = retrofitResponse.message();
        Intrinsics.checkNotNullExpressionValue(message, "retrofitResponse.message()");
        throw new HttpException(API_TYPE, retrofitResponse.code(), message);
    }

    /**
     * Holds no members; it only exists as the static Companion instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
