package com.cloud.sdk.cloudstorage.api

/**
 * Which SDK call an ApiException came from.
 */
enum class ApiType {
    /**
     * Tags an ApiException thrown while fetching the access token.
     */
    AccessTokenApi,
    ServerInfoApi
}
