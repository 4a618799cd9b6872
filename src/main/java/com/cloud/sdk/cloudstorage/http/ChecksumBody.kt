/*
 * Sends a JSON object holding one CRC entry as an HTTP request body. The entry starts as the text
 * of Long.MAX_VALUE, and setCheckSum replaces it with a zero-padded string. writeTo and
 * contentLength each serialize the same map, so setCheckSum must come before the body is written.
 */
package com.cloud.sdk.cloudstorage.http

import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ChecksumBody : RequestBody() {

    companion object {

        private const val FILE_CRC_KEY = "OCLOUD-CRC32"
    }

    var fileCrcValue = Long.MAX_VALUE.toString()
        private set

    /**
     * Seeded with the placeholder so the body serializes even if setCheckSum is never called.
     */
    private val contentMap = mutableMapOf<String, Any>().apply {
        put(FILE_CRC_KEY, fileCrcValue)
    }

    private val gson: Gson by lazy {
        Gson()
    }

    // Left-pads the value with zeros to the width of Long.MAX_VALUE
    private fun alignChecksum(long: Long): String {
        val longStr = long.toString()
        val maxStr = Long.MAX_VALUE.toString()
        // For 42, maxStr has 19 digits, so 17 zeros are prepended, giving a 19-character string.
        val shortLen = maxStr.length - longStr.length

        return buildString {
            repeat(shortLen) {
                append("0")
            }
        } + longStr
    }

    fun setCheckSum(checksum: Long) {
        fileCrcValue = alignChecksum(checksum)
        contentMap[FILE_CRC_KEY] = fileCrcValue
    }

    override fun writeTo(sink: BufferedSink) {
        sink.write(gson.toJson(contentMap, Map::class.java).toByteArray())
    }

    override fun contentLength(): Long {
        // The character count equals the bytes written because the key and digit values are ASCII.
        return gson.toJson(contentMap, Map::class.java).length.toLong()
    }

    override fun contentType(): MediaType {
        return "application/json".toMediaType()
    }
}
