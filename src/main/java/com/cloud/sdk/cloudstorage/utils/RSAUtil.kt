package com.cloud.sdk.cloudstorage.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RSAUtil {

    /**
     * Encrypts the text with a Base64 X.509 public key and returns the cipher text in Base64.
     */
    fun encrypt(plain: String, publicKey: String): String {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // With PKCS#1 padding, the plain text can be at most the key size minus 11 bytes, 245 for
        // a 2048-bit key; longer text throws.
        return Base64.encodeToString(cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }
}
