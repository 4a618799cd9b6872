package com.cloud.sdk.cloudstorage.upload

import android.content.Context

/**
 * Holds the SDK options. They are set before the first upload: EapHttpClient reads the host and
 * DataRecorder the context once, when first loaded.
 */
object CloudStorageManager {

    /**
     * One instance for the whole process, changed in place.
     */
    internal val sdkOptions = SdkOptions()

    class SdkOptions {
        // Reading it before it is set throws UninitializedPropertyAccessException.
        internal lateinit var context: Context

        /**
         * Base URL of the cloud-storage server, without a trailing slash.
         */
        internal var serverHost = ""

        /**
         * Scales the 512 KiB part size and the small-file limit.
         */
        internal var multiplier = 1
            set(value) {
                // Out-of-range values are clamped, not rejected: 0 becomes 1.
                field = value.coerceIn(1, BaseUploadTask.MAX_MULTIPLIER)
            }

        internal var isVerboseLog = false
    }
}
