/*
 * Reads device values on demand: the secure Android ID through the SDK options' context, which can
 * be null, and the OTA version system property.
 */
package com.cloud.sdk.cloudstorage.utils

import android.os.SystemProperties
import android.provider.Settings
import com.cloud.sdk.cloudstorage.upload.CloudStorageManager

object DeviceInfo {

    fun getDeviceId(): String? =
        Settings.Secure.getString(CloudStorageManager.sdkOptions.context.contentResolver, Settings.Secure.ANDROID_ID)

    fun getOtaVersion(): String = SystemProperties.get("ro.build.version.ota")
}
