/*
 * Reads the host app's version code and its package name through the context in the SDK options,
 * so CloudStorageManager's context must be set before either call.
 */
package com.cloud.sdk.cloudstorage.utils

import android.util.Base64
import com.cloud.sdk.cloudstorage.upload.CloudStorageManager

object ApkInfo {

    fun getVersionCode(): Long {
        val context = CloudStorageManager.sdkOptions.context
        return context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }

    /**
     * The package name in Base64, sent as the app id.
     */
    fun getEncodePkgName(): String =
        Base64.encodeToString(CloudStorageManager.sdkOptions.context.packageName.toByteArray(), Base64.NO_WRAP)
}
