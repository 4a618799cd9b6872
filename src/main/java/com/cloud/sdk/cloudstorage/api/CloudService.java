/*
 * Retrofit interface for the log service's configuration endpoints: deleting a cached file,
 * fetching an access token and fetching common configuration. Each call takes caller-built headers
 * and a JSON body, and POSTs to a path resolved against the Retrofit base URL.
 */
package com.cloud.sdk.cloudstorage.api;

import java.util.Map;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface CloudService {
    @POST("/logservice/v1/delete")
    Call<DltFileResponse> deleteCacheFile(@HeaderMap Map<String, String> map, @Body DltFileRequest dltFileRequest);

    @POST("/logservice/v1/get_access_token")
    Call<AccessTokenResponse> fetchAccessToken(@HeaderMap Map<String, String> map, @Body AccessTokenRequest accessTokenRequest);

    @POST("/logservice/v1/get_common_conf")
    Call<ServerInfoResponse> fetchServerInfo(@HeaderMap Map<String, String> map, @Body ServerInfoRequest serverInfoRequest);
}
