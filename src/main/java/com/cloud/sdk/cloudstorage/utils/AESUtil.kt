package com.cloud.sdk.cloudstorage.utils

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES in counter mode: each block comes out as long as it went in, since the request declares the
 * plain length. The key travels as hex; a malformed one fails with NumberFormatException.
 */
object AESUtil {

    private const val TRANSFORMATION = "AES/CTR/NoPadding"

    fun generateKey(): String {
        // 16 random bytes give a 128-bit key, written as 32 hex characters.
        val key = ByteArray(16)
        SecureRandom().nextBytes(key)
        // %02x keeps leading zeros, so every byte is exactly two characters.
        return key.joinToString("") { "%02x".format(it) }
    }

    fun encrypt(key: String, bytes: ByteArray, offset: Int, length: Int): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(hexToBytes(key), "AES"), IvParameterSpec(ByteArray(16)))
        return cipher.doFinal(bytes, offset, length)
    }

    private fun hexToBytes(hex: String): ByteArray {
        // Anything but 32 characters is rejected here; Integer.parseInt then rejects non-hex
        // digits.
        if (hex.length != 32) throw NumberFormatException("key length ${hex.length}")
        return ByteArray(16) { Integer.parseInt(hex.substring(it * 2, it * 2 + 2), 16).toByte() }
    }
}
