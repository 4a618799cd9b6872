/*
 * Hashes an installed package's first signing certificate. getSignatures fetches it from
 * PackageManager, sha256Hex digests its bytes and toHex renders them as lowercase hex.
 * getSignatureHash returns "" when no signature is found.
 */
package app.crash.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名工具类。
 */
public class SignatureUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static Charset charset = StandardCharsets.UTF_8;

    /**
     * Writes two lowercase hex characters per byte, high nibble first. The 0xf mask removes
     * sign-extension bits: byte 0xAB (-85) shifts to -6 and masks to 10, giving "a", then 0xB
     * gives "b".
     */
    public static String toHex(byte[] input) {
        char[] chars = new char[input.length * 2];
        byte b;
        for (int i = 0; i < input.length; i++) {
            b = input[i];
            chars[2 * i] = HEX_DIGITS[b >> 4 & 0xf];
            chars[2 * i + 1] = HEX_DIGITS[b & 0xf];
        }
        return new String(chars);
    }

    /**
     * Returns 64 hex characters, or null when the platform has no SHA-256 provider.
     */
    public static String sha256Hex(byte[] input) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(input);
            return toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Returns null for an empty name, an unknown package or a missing PackageInfo.
     */
    private static Signature[] getSignatures(Context context, String packageName) {
        if (packageName != null && packageName.length() != 0) {
            Signature[] result = null;
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException ex) {
                return null;
            }
            if (packageInfo != null) {
                result = packageInfo.signatures;
            }
            return result;
        } else {
            return null;
        }
    }

    public static String getSignatureHash(Context context, String packageName) {
        Signature[] signatures = getSignatures(context, packageName);
        if (signatures == null || signatures.length == 0) {
            CrashLog.error("SignatureUtils", "getSignature is null");
            return "";
        }
        return sha256Hex(signatures[0].toByteArray());
    }

}
