package app.crash.util;

import android.util.Log;

public class CrashLog {
    /**
     * Debug and info output is gated by the "jalmeNixLogConfig" tag at VERBOSE level; warnings and
     * errors are always logged.
     */
    public static boolean isEnabled() {
        return isLoggable("jalmeNixLogConfig");
    }

    private static boolean isLoggable(String str) {
        return Log.isLoggable(str, 2);
    }

    public static void debug(String str, String str2) {
        if (isEnabled()) {
            Log.d("JalmeNix_" + str, str2);
        }
    }

    public static void error(String str, String str2) {
        Log.e("JalmeNix_" + str, str2);
    }

    public static void errorWithException(String str, String str2, Throwable th) {
        Log.e("JalmeNix_" + str, str2, th);
    }

    public static void info(String str, String str2) {
        if (isEnabled()) {
            Log.i("JalmeNix_" + str, str2);
        }
    }

    public static void warn(String str, String str2) {
        Log.w("JalmeNix_" + str, str2);
    }

    /**
     * The first argument is ignored; only the second becomes the tag suffix.
     */
    public static void warnWithTag(String str, String str2, String str3) {
        Log.w("JalmeNix_" + str2, str3);
    }

    public static void warnWithException(String str, String str2, Throwable th) {
        Log.w("JalmeNix_" + str, str2, th);
    }
}
