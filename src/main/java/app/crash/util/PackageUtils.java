/*
 * Checks that a package name is well formed before asking PackageManager for an installed app's
 * label, version, installer or uid. Each query method returns a fallback instead of throwing on an
 * invalid name or a missing package. The fallbacks differ by method (the name itself, null, "1",
 * "" or -1), so callers must handle each one. Queries use either a user id supplied by the caller
 * or UserHandle.myUserId().
 */
package app.crash.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserHandle;
import android.text.TextUtils;

/**
 * 包工具类。
 */
public class PackageUtils {

    /**
     * Immutable result of getPackageVersion: the display label, the version name and a version
     * code widened to long.
     */
    public static class PackageVersion {
        public final String label;
        public final String versionName;
        public final long versionCode;

        public PackageVersion(String label, String versionName, long versionCode) {
            this.label = label;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }
    }

    /**
     * Looks up the label for the current user. An invalid name is returned unchanged, and a
     * package that is not installed gives null.
     */
    public static String getAppName(Context context, String pkgName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (!isValidPackageName(pkgName)) {
                CrashLog.warn("PackageUtils", "getAppName: " + pkgName + " is invalid package name.");
                return pkgName;
            }
            ApplicationInfo applicationInfo = packageManager.getApplicationInfoAsUser(pkgName, 0, UserHandle.myUserId());
            return applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            CrashLog.warnWithException("PackageUtils", "The appName is null!", e);
            return null;
        }
    }

     public static PackageVersion getPackageVersion(Context context, String pkgName, int userId) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        try {
            PackageVersion packageVersion = null;
            if (!isValidPackageName(pkgName)) {
                CrashLog.warn("PackageUtils", "getPackageVersion: " + pkgName + " is invalid package name.");
                return null;
            }
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfoAsUser(pkgName, 0, userId);
            ApplicationInfo applicationInfo = packageManager.getApplicationInfoAsUser(pkgName, 0, userId);
            // From API 28, getLongVersionCode puts versionCodeMajor in the upper 32 bits above
            // versionCode; earlier releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageVersion = new PackageVersion(applicationInfo.loadLabel(packageManager).toString(), packageInfo.versionName, packageInfo.getLongVersionCode());
            } else {
                packageVersion = new PackageVersion(applicationInfo.loadLabel(packageManager).toString(), packageInfo.versionName, (long) packageInfo.versionCode);
            }
            return packageVersion;
        } catch (PackageManager.NameNotFoundException e) {
            CrashLog.errorWithException("PackageUtils", "failed to get package version code. ", e);
            return null;
        }
    }

    /**
     * An invalid name gives "1", and a package that is not installed gives null.
     */
    public static String getAppVersionName(Context context, String packageName, int appUserId) {
       String versionName;
       try {
           if (isValidPackageName(packageName)) {
               PackageInfo packageInfo = context.getPackageManager().getPackageInfoAsUser(packageName, 0, appUserId);
               if (packageInfo != null) {
                   versionName = packageInfo.versionName;
                } else {
                   return null;
                }
           } else {
               CrashLog.warn("PackageUtils", "getAppVersionName: " + packageName + " is invalid package name.");
               return "1";
           }
       } catch (PackageManager.NameNotFoundException e) {
          CrashLog.errorWithException("PackageUtils", "failed to get version name. ", e);
          return null;
       }
       return versionName;
    }

    /**
     * Returns "" for an invalid name, and it stays "" when PackageManager throws
     * IllegalArgumentException for an unknown package. Otherwise it returns PackageManager's
     * answer, which can be null when no installer was recorded.
     */
    public static String getInstallerPackageName(Context context,String packageName){
        String installerPackageName = "";
        if(!isValidPackageName(packageName)){
            CrashLog.warn("PackageUtils", "getInstallerPackageName: " + packageName + " is invalid package name.");
                return installerPackageName;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                 installerPackageName = packageManager.getInstallerPackageName(packageName);
            } catch (IllegalArgumentException e) {
                 CrashLog.warnWithException("PackageUtils", "Failed to get installerPackageName: " + packageName, e);
            }
        }
        return installerPackageName;
     }

      /**
       * Returns -1 for an invalid name or a package not installed for the current user.
       */
      public static int getPackageUid(Context context, String packageName) {
        int uid = -1;
        if (!isValidPackageName(packageName)) {
            CrashLog.warn("PackageUtils", "getPackageUid: " + packageName + " is invalid package name.");
            return -1;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                uid = packageManager.getPackageUidAsUser(packageName, UserHandle.myUserId());
            } catch (PackageManager.NameNotFoundException e) {
                CrashLog.warnWithException("PackageUtils", "Failed to get PackageUid: " + packageName, e);
            }
        }
        return uid;
    }

    /**
     * Requires at least two dot-separated Java-identifier segments. "com.example" passes. "app"
     * (no dot), ".a.b" (leading dot), "a..b" (empty segment), "a.b." and "com.1x" (digit first)
     * all fail.
     */
    public static boolean isValidPackageName(String packageName) {
        CrashLog.debug("PackageUtils", "PackageName: " + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // String.split drops trailing empty strings, so "a.b." would split cleanly into a and b;
        // this check is what rejects it.
        if (packageName.endsWith(".")) {
            return false;
        }
        if (packageName.indexOf(".") <= 0) {
            return false;
        }
        for (String segment : packageName.split("\\.")) {
            if (!isValidPackageSegment(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first character must be able to start a Java identifier and the rest must be identifier
     * parts, so "_x1" and "$a" pass while "1x" and "a-b" fail.
     */
    public static boolean isValidPackageSegment(String segment) {
        if (TextUtils.isEmpty(segment) || !Character.isJavaIdentifierStart(segment.charAt(0))) {
            return false;
        }
        if (segment.length() == 1) {
            return true;
        }
        String substring = segment.substring(1);
        for (int i = 0; i < substring.length(); i++) {
            if (!Character.isJavaIdentifierPart(substring.charAt(i))) {
                return false;
            }
        }
        return true;
    }

}
