/*
 * Retrofit interface for multipart uploads: one call opens an upload task and returns server file
 * info, another completes it, and both replies use the BusinessResponse envelope.
 */
package com.cloud.sdk.cloudstorage.api;

import java.util.Map;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface FileUploadService {
    /**
     * This call sends headers only, with no body.
     */
    @POST("/log-service/v2/init-multipart-upload")
    Call<BusinessResponse<ServerFileInfo>> createBigFileUploadTask(@HeaderMap Map<String, String> map);

    @POST("/log-service/v2/upload-complete")
    Call<BusinessResponse<CompleteTaskInfo>> completeBigFileUploadTask(@HeaderMap Map<String, String> map, @Body CompleteTaskRequest completeTaskRequest);
}
