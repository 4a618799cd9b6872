/*
 * Thin readers of Settings.System that fall back to the default only when the key is unset.
 */
package app.crash.util;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Reads the app's switches and hosts from the system settings table.
 */
public final class SettingsUtil {
    private SettingsUtil() {
    }

    public static boolean getBoolean(ContentResolver resolver, String key, boolean defaultValue) {
        String value = Settings.System.getString(resolver, key);
        // "1" or "true" in any case gives true; any other set value, even "0" or an empty string,
        // gives false rather than the default.
        return value == null ? defaultValue : "1".equals(value) || Boolean.parseBoolean(value);
    }

    public static String getString(ContentResolver resolver, String key, String defaultValue) {
        String value = Settings.System.getString(resolver, key);
        return value == null ? defaultValue : value;
    }
}
