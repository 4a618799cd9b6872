/*
 * Logs debug messages under one tag, only while enabled is true.
 */
package stdid;

import android.util.Log;

public class StdIdLog {
    public static boolean enabled = false;

    public static void log(String msg) {
        if (enabled) {
            Log.d("StdIDHelper", msg);
        }
    }
}
