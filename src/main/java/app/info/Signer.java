package app.info;

import android.os.Build;

import core.AnrExtEntry;
import core.AnrLogEnhanceEntry;

/**
 * biz sign
 */
public class Signer {
    /**
     * The server checks this value, so the order of the concatenated fields must not change.
     */
    public static String sign(String body,String deviceId, String timestamp) {
        return AnrLogEnhanceEntry.hash(deviceId + Build.MODEL + AnrExtEntry.otaVersion + timestamp + body +
                "SIGN_SALT_PLACEHOLDER");
    }
}
