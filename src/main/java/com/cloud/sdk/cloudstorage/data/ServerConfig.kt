/*
 * Pairs an access token with server info for upload and delete requests.
 */
package com.cloud.sdk.cloudstorage.data

import com.cloud.sdk.cloudstorage.api.AccessToken
import com.cloud.sdk.cloudstorage.api.ServerInfo

data class ServerConfig(val accessToken: AccessToken, val serverInfo: ServerInfo)
