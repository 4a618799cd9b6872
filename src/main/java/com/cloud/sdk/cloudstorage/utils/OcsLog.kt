package com.cloud.sdk.cloudstorage.utils

import android.util.Log
import com.cloud.sdk.cloudstorage.upload.CloudStorageManager

/**
 * SDK log; messages are built only when logged, and verbose and debug ones only with verbose log.
 */
object OcsLog {

    private const val PREFIX = "OCS."

    /**
     * The lambda runs only with verbose log on, so building a costly message is skipped otherwise.
     */
    fun v(tag: String, msg: () -> String) {
        if (CloudStorageManager.sdkOptions.isVerboseLog) Log.v(PREFIX + tag, msg())
    }

    fun d(tag: String, msg: () -> String) {
        if (CloudStorageManager.sdkOptions.isVerboseLog) Log.d(PREFIX + tag, msg())
    }

    /**
     * Info and warning messages are always logged.
     */
    fun i(tag: String, msg: () -> String) {
        Log.i(PREFIX + tag, msg())
    }

    fun w(tag: String, msg: () -> String) {
        Log.w(PREFIX + tag, msg())
    }
}
