package app.crash.util;

import android.os.SystemProperties;

/**
 * SystemProperties2, a thin wrapper around the SystemProperties frameworks class.
 *  */
public final class SystemProperties2 {

    /**
     * Get the value for the given key.
     */
    public static String get(String key) {
        // Delegates straight to SystemProperties with no extra checks.
        return SystemProperties.get(key);
    }

    /**
     * Get the value for the given key, or def if the key isn't found.
     */
    public static String getWithDefault(String key, String def) {
        // def is returned when the key is missing or its value is empty.
        return SystemProperties.get(key, def);
    }

    /**
     * Get the value for the given key, and return as an integer.
     * @param key the key to lookup
     * @param def a default value to return
     */
    public static int getInt(String key, int def) {
        // def is returned when the value is missing or cannot be parsed as an int.
        return SystemProperties.getInt(key, def);
    }

    /**
     * Get the value for the given key, and return as a long.
     * @param key the key to lookup
     * @param def a default value to return
     */
    public static long getLong(String key, long def) {
        // def is returned when the value is missing or cannot be parsed as a long.
        return SystemProperties.getLong(key, def);
    }

    /**
     * Set the value for the given key.
     */
    public static void set(String key, String val) {
        // Writing properties requires permission that ordinary apps do not hold.
        SystemProperties.set(key, val);
    }

}
