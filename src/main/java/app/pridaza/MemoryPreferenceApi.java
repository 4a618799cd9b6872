/*
 * Static facade over one shared MemoryPreference, so every caller in the process reads and writes
 * the same map through these methods.
 */
package app.pridaza;

import android.content.Context;

public class MemoryPreferenceApi {
    /**
     * Created once when the class loads and never replaced.
     */
    private static final MemoryPreference instance = new MemoryPreference();

    public static long getLong(Context context, String key, long defaultValue) {
        return instance.getLong(key, defaultValue);
    }

    public static String getSsoid(Context context) {
        // Returns "0" until a non-empty "ssoid" value has been stored with putString.
        return instance.getString("ssoid", "0");
    }

    public static String getString(Context context, String key, String defaultValue) {
        return instance.getString(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        instance.putLong(key, value);
    }

    public static void putString(Context context, String key, String value) {
        instance.putString(key, value);
    }
}
