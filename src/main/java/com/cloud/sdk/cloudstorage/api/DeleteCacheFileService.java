/*
 * Asks the server to delete a cached file, identified by its key, without waiting for the outcome.
 * request builds the common headers from the file name and server config and sends a
 * DltFileRequest asynchronously through enqueue. It only logs the result, so callers get no
 * success or failure signal.
 */
package com.cloud.sdk.cloudstorage.api;

import com.cloud.sdk.cloudstorage.data.ServerConfig;
import com.cloud.sdk.cloudstorage.http.HttpHeaders;
import com.cloud.sdk.cloudstorage.utils.OcsLog;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class DeleteCacheFileService {
    private static final String TAG = "DeleteCacheFileService";
    public static final Companion Companion = new Companion(null);
    private final CloudService cloudService;

    public DeleteCacheFileService(CloudService cloudService) {
        this.cloudService = cloudService;
    }

    public final void request(String fileKey, String fileName, ServerConfig serverConfig) {
        // A new LinkedHashMap is built for each call, so headers from one request do not carry
        // into another; enqueue returns at once and the callbacks run later.
        this.cloudService.deleteCacheFile(HttpHeaders.INSTANCE.addCommonHeader$cloud_storage_sdk_release(new LinkedHashMap<>(), fileName, serverConfig), new DltFileRequest(fileKey)).enqueue(new Callback<DltFileResponse>() {
            @Override
            public void onFailure(Call<DltFileResponse> call, Throwable t) {
                OcsLog.INSTANCE.w("DeleteCacheFileService", () -> "delete cache onFailure " + fileName);
            }

            @Override
            public void onResponse(Call<DltFileResponse> call, Response<DltFileResponse> response) {
                // onResponse fires for any HTTP reply, error statuses included, so this log does
                // not prove the file was deleted.
                OcsLog.INSTANCE.w("DeleteCacheFileService", () -> "delete cache onSuccess " + fileName);
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
