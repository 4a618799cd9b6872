package app.crash.util;

import android.content.Context;

import java.io.File;

/**
 * The app's own directories, all under its files dir. Log zips of a type live in the directory
 * named after it (anr_crash, exit_info); no other directory name contains "anr".
 */
public final class AppDirUtil {
    private AppDirUtil() {
    }

    public static File getBaseDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Creates the directory if needed; the File is returned whether or not that succeeded, so it
     * may not exist.
     */
    public static File getDir(Context context, String name) {
        File dir = new File(getBaseDir(context), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * The name is the log type, so each type's zips get their own directory.
     */
    public static File getLogDir(Context context, String name) {
        return getDir(context, name);
    }

    public static File getRecordDir(Context context) {
        return getDir(context, "record");
    }

    public static File getAppDir(Context context) {
        return getDir(context, "profile");
    }

    /**
     * Same directory as getAppDir: "profile".
     */
    public static File getProfileDir(Context context) {
        return getAppDir(context);
    }

    public static File getMetadataDir(Context context) {
        return getDir(context, "metadata");
    }
}
