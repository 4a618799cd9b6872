/*
 * Produces the request signature as the SHA-256 hex of device id, model, OTA version, timestamp,
 * body and a fixed salt, concatenated in that order as UTF-8.
 */
package app.info;

import android.os.Build;

import core.AnrExtEntry;
import app.crash.util.SignatureUtils;

import java.nio.charset.StandardCharsets;

/**
 * biz sign
 */
public class Signer {
    public static String sign(String body,String deviceId, String timestamp) {
        return SignatureUtils.sha256Hex((deviceId + Build.MODEL + AnrExtEntry.otaVersion + timestamp + body +
                "SIGN_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
    }
}
