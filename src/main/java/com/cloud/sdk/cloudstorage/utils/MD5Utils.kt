package com.cloud.sdk.cloudstorage.utils

import java.security.MessageDigest

object MD5Utils {

    /**
     * Lower-case hex MD5 of the text, or "" when no digest is available.
     */
    fun computeMd5(text: String): String = try {
        // toByteArray uses UTF-8, so the same text always gives the same digest.
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        ""
    }
}
