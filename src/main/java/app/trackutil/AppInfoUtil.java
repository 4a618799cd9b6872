package app.trackutil;

import android.content.Context;
import android.content.pm.PackageManager;

import app.crash.util.CrashLog;

/**
 * The calling app's own package name, version name and label, for the track config.
 */
public class AppInfoUtil {
    private static final String TAG = "AppInfoUtil";

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * An unknown package gives an empty string.
     */
    public static String getVersionName(Context context) {
        try {
            // versionName can also be null when the package sets none; the catch covers only a
            // missing package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrashLog.warnWithException(TAG, "getVersionName failed.", e);
            return "";
        }
    }

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // loadLabel falls back to the package name when the app has no label.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
