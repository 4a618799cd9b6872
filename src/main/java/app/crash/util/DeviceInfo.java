/*
 * Builds short text descriptions of the current device: the first preferred locale, total and
 * available memory, three debug-related system properties, and screen orientation. Each method is
 * static and stateless. The memory and orientation methods need a Context; the property method
 * reads through SystemProperties2.
 */
package app.crash.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.text.format.Formatter;

import java.util.Locale;

public class DeviceInfo {
    /*
     * get current locale tag.
     * @return  locale tag like   country/language >>> CN/zh
     */
    public static String getLocaleTag() {
        // LocaleList lists the user's locales in preference order, so index 0 is the top choice.
        Locale locale = LocaleList.getDefault().get(0);
        String country = (locale != null) ? locale.getCountry() : null;
        String language = (locale != null) ? locale.getLanguage() : null;
        return country + "/" + language;
    }

    public static String getMemorySummary(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        long size = memInfo.totalMem;
        long freeSize = memInfo.availMem;
        // Total memory comes first, then available memory, each scaled by Formatter into units
        // such as "7.66 GB/2.10 GB".
        return Formatter.formatFileSize(context, size)
                + "/" + Formatter.formatFileSize(context, freeSize);
    }

    public static String getDebugProperties() {
        // An unset property is reported as "0", so the string always has all three keys joined by
        // " / ".
        return "ro.debuggable:" + SystemProperties2.getWithDefault("ro.debuggable", "0")
                + " / ro.adb.secure:" + SystemProperties2.getWithDefault("ro.adb.secure", "0")
                + " / ro.secure:" + SystemProperties2.getWithDefault("ro.secure", "0");
    }

    public static String getOrientationName(Context context) {
        String orientation = null;
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "PORTRAIT";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "LANDSCAPE";
                break;
            // Any other configuration value, including undefined, maps to "UNKNOWN".
            default:
                orientation = "UNKNOWN";
        }
        return orientation;
    }

}
