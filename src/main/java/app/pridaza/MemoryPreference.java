/*
 * Holds settings as strings in an in-memory map for the life of the object. Longs are stored as
 * their decimal text and parsed back on read. Nothing is persisted, and a null or empty stored
 * value counts as absent.
 */
package app.pridaza;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.crash.util.LazyLog;

public class MemoryPreference {
    /**
     * Every value is kept as text, so putLong(k, 42) stores "42" and getString(k, d) then returns
     * "42".
     */
    private Map<String, String> values = new HashMap<String, String>();

    public long getLong(String key, long defaultValue) {
        String tmp = values.get(key);
        // A missing key and an empty string both give the default, so putString(k, "") followed by
        // getLong(k, 7) returns 7.
        if (TextUtils.isEmpty(tmp)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(tmp);
        }
        catch (NumberFormatException e) {
            // A stored value such as "abc" returns the default. The lambda builds the log text
            // only when LazyLog invokes it.
            LazyLog.log("MemoryPreference", () -> buildLongErrorMessage(key, tmp, e));
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        String tmp = values.get(key);
        if (!TextUtils.isEmpty(tmp)) {
            return tmp;
        }
        return defaultValue;
    }

    private static String buildLongErrorMessage(String key, String tmp, NumberFormatException e) {
        return "getLong key=" + key + ", value=" + tmp + ", exception=" + e.toString();
    }

    public void putLong(String key, long value) {
        values.put(key, String.valueOf(value));
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }
}
