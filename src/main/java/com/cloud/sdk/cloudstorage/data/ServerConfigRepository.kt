package com.cloud.sdk.cloudstorage.data

import com.cloud.sdk.cloudstorage.api.AccessTokenService
import com.cloud.sdk.cloudstorage.api.ApiType
import com.cloud.sdk.cloudstorage.api.CloudServerException
import com.cloud.sdk.cloudstorage.api.CloudService
import com.cloud.sdk.cloudstorage.api.DeleteCacheFileService
import com.cloud.sdk.cloudstorage.api.HttpException
import com.cloud.sdk.cloudstorage.api.ServerInfo
import com.cloud.sdk.cloudstorage.api.ServerInfoService
import com.cloud.sdk.cloudstorage.utils.OcsLog
import java.util.concurrent.atomic.AtomicReference

class ServerConfigRepository(
    private val cloudService: CloudService,
) {

    companion object {
        private const val TAG = "ServerConfigRepository"
    }

    /**
     * Null when DataRecorder had no saved config at construction, until the first config is saved.
     */
    private var serverConfigReference: AtomicReference<ServerConfig>? = loadServerConfig()

    private val accessTokenService by lazy { AccessTokenService(cloudService) }

    private val serverInfoService by lazy { ServerInfoService(cloudService) }

    val deleteCacheFileService: DeleteCacheFileService by lazy { DeleteCacheFileService(cloudService) }

    private fun loadServerConfig(): AtomicReference<ServerConfig>? {
        val serverConfig = DataRecorder.loadServerConfig()
        return if (serverConfig != null) {
            AtomicReference(serverConfig)
        } else {
            null
        }
    }

    private fun storageServerConfig(config: ServerConfig) {
        // The in-memory reference is created on the first save when none was loaded at
        // construction; the config is always persisted through DataRecorder.
        serverConfigReference?.getAndSet(config) ?: run { serverConfigReference = AtomicReference(config) }
        DataRecorder.saveServerConfig(config)
    }

    @Throws(CloudServerException::class, HttpException::class)
    fun updateServerConfig(info: ServerInfo? = null): ServerConfig {
        // A caller-supplied ServerInfo skips the server-info request; null fetches a fresh one.
        val serverInfo = info ?: serverInfoService.request()
        if (!serverInfo.isAvailable()) {
            throw CloudServerException(ApiType.ServerInfoApi, 0, "server info is unavailable")
        }

        val accessToken = try {
            accessTokenService.request(serverInfo.appPk)
        } catch (e: CloudServerException) {
            // Code 222 on a caller-supplied server info: request fresh server info and try again
            if (e.code == 222 && info != null) {
                // Retries with null so fresh server info is fetched instead of reusing the one
                // passed in. Any other error code, or 222 on fresh info, propagates unchanged.
                return updateServerConfig(null)
            } else {
                throw e
            }
        }

        // Saved and logged only after both the server info and the access token succeeded.
        return ServerConfig(accessToken, serverInfo).also {
            storageServerConfig(it)
            OcsLog.v(TAG) { "new $it" }
        }
    }

    val serverConfig: ServerConfig?
        get() = serverConfigReference?.get()
}
