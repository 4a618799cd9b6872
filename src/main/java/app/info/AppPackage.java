/*
 * Holds the app's package name in a static field, which stays null until init is called.
 */
package app.info;

import android.content.Context;

/**
 * application package name
 */
public class AppPackage {
    public static String packageName;

    public static void init(Context context) {
        packageName = context.getPackageName();
    }
}
