/*
 * Tells whether the active network is connected, and gives false when there is no connectivity
 * service or no active network.
 */
package com.cloud.sdk.cloudstorage.utils

import android.net.ConnectivityManager
import com.cloud.sdk.cloudstorage.upload.CloudStorageManager

object NetworkUtil {

    @Suppress("DEPRECATION")
    fun isNetWorkReady(): Boolean {
        val manager = CloudStorageManager.sdkOptions.context.getSystemService(ConnectivityManager::class.java)
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
