/*
 * Writes to the Android log under the tag "AppPlatform.Shield". Errors are always written; debug
 * lines are written only when debugEnabled is set, and it starts false.
 */
package app.platform;

import android.util.Log;

public class ShieldLog {
    private static boolean debugEnabled = false;

    public static void logDebug(String info) {
        if (debugEnabled) {
            Log.d("AppPlatform" + '.'+ "Shield", info);
        }
    }

    public static void logError(String info) {
        Log.e("AppPlatform" + '.'+ "Shield", info);
    }
}
