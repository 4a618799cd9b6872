package app.info;

import android.content.Context;
import android.provider.Settings;

import app.crash.util.CommonUtils;

/**
 * The device identity sent with requests to the EAP server: the device's Android id, read once
 * at start.
 */
public class DumpStateProfile {
    /**
     * Empty until load runs, and stays empty when the setting holds no id.
     */
    private static volatile String deviceId = "";

    public static void load(Context context) {
        deviceId = CommonUtils.nullToEmpty(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
