package core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import app.crash.util.CrashLog;

/**
 * Encrypts a value for the EAP server with its RSA public key (X.509, Base64); the result is
 * Base64, or "" when it cannot be encrypted.
 */
public class ProfileCommand {
    public static String encrypt(String plain, String base64Key) {
        try {
            byte[] key = Base64.decode(base64Key, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            CrashLog.errorWithException("ProfileCommand", "Failed to encrypt", e);
            return "";
        }
    }
}
