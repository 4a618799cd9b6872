/*
 * Thin wrapper over android.util.Log that adds the prefix "JalmeNix_" to every tag. Debug and info
 * messages go through isEnabled on each call, so the gate can change while the process runs, while
 * warn and error always write.
 */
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

    private static boolean isLoggable(String tag) {
        // Log.isLoggable also reads the log.tag.<tag> system property, so setting that property to
        // VERBOSE for this tag turns on the gated output.
        return Log.isLoggable(tag, Log.VERBOSE);
    }

    public static void debug(String tag, String message) {
        if (isEnabled()) {
            Log.d("JalmeNix_" + tag, message);
        }
    }

    public static void error(String tag, String message) {
        Log.e("JalmeNix_" + tag, message);
    }

    public static void errorWithException(String tag, String message, Throwable throwable) {
        Log.e("JalmeNix_" + tag, message, throwable);
    }

    public static void info(String tag, String message) {
        if (isEnabled()) {
            Log.i("JalmeNix_" + tag, message);
        }
    }

    public static void warn(String tag, String message) {
        Log.w("JalmeNix_" + tag, message);
    }

    public static void warnWithTag(String ignored, String tag, String message) {
        Log.w("JalmeNix_" + tag, message);
    }

    public static void warnWithException(String tag, String message, Throwable throwable) {
        Log.w("JalmeNix_" + tag, message, throwable);
    }
}
