/*
 * Reads and writes a numeric user type kept in system properties, and decides from it, the region
 * and the build tags whether dumps should be collected. Two build properties are read once when
 * the class loads. setUserType also switches three dump-related properties on or off.
 */
package app.crash.util;

import android.content.Context;


public class UserTypeUtils {
    /**
     * Read once at class load, so later changes to these properties are not seen.
     */
    public static final String otaVersion;
    public static final String switchDumpTag;

    static {
        otaVersion = SystemProperties2.getWithDefault("ro.build.version.ota", "ota_version");
        switchDumpTag = SystemProperties2.getWithDefault("log.tag.switchDump", "N");
    }

    public static int getUserType(Context context) {
        String defaultTag = "0";
        // When the "user_type_dump" preference is "0" or absent, the persistent property is read;
        // otherwise the read-only one is.
        String key = defaultTag.equals(CommonUtils.getCommonPrefs(context).
                getString("user_type_dump", defaultTag)) ? "persist.sys.oplusupgrade.user.type" :
                "ro.oplusupgrade.user.type";
        // A missing or non-numeric value gives 0.
        return SystemProperties2.getInt(key, 0);
    }

    public static boolean shouldDump(Context context) {
        int userType = UserTypeUtils.getUserType(context);
        boolean isBetaUser = (userType > 3 && userType <= 6);
        // Both conditions are needed: region "CN", and either a pre build or user type 4 to 6.
        return "CN".equals(CommonUtils.getRegion()) && (isPreBuild() || isBetaUser);
    }

    public static void setUserType(int userType) {
        SystemProperties2.set("persist.sys.oplusupgrade.user.type", String.valueOf(userType));
        SystemProperties2.set("persist.sys.oplusupgrade.oplusreserve", String.valueOf(userType));
        // Only types 5 and 6 turn the three properties on. Type 4 satisfies shouldDump but
        // switches them off here.
        boolean enableDump = (userType == 5 || userType == 6);
        if (enableDump) {
            SystemProperties2.set("persist.sys.alwayson.enable", "true");
            SystemProperties2.set("persist.vendor.ssr.enable_ramdumps", "1");
            SystemProperties2.set("persist.sys.enable_wcnss_dump", "1");
        } else {
            SystemProperties2.set("persist.sys.alwayson.enable", "false");
            SystemProperties2.set("persist.vendor.ssr.enable_ramdumps", "0");
            SystemProperties2.set("persist.sys.enable_wcnss_dump", "0");
        }
    }

    public static boolean isPreBuild(){
        // The defaults "ota_version" and "N" contain neither marker, so unset properties mean not
        // a pre build.
        return otaVersion.contains("PRE") || switchDumpTag.contains("V");
    }
}
