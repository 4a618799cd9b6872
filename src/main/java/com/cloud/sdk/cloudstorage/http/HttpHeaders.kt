package com.cloud.sdk.cloudstorage.http

import com.cloud.sdk.cloudstorage.data.ServerConfig
import com.cloud.sdk.cloudstorage.utils.ApkInfo
import java.io.File

/**
 * Headers every upload call carries; the server finds the AES secret of a request by its token.
 */
object HttpHeaders {

    /**
     * Writes into the given map and returns that same map, overwriting any earlier value of these
     * four keys.
     */
    internal fun addCommonHeader(
        headers: MutableMap<String, String>,
        filePath: String,
        serverConfig: ServerConfig
    ): MutableMap<String, String> {
        headers["OCLOUD-ACCESS-TOKEN"] = serverConfig.accessToken.accessToken
        headers["OCLOUD-BUCKET"] = serverConfig.serverInfo.bucket
        headers["OCLOUD-APPID"] = ApkInfo.getEncodePkgName()
        // Only the last path segment is sent; directory names stay on the device.
        headers["OCLOUD-FILE-NAME"] = File(filePath).name
        return headers
    }
}
