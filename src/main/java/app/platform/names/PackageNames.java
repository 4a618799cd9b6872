/*
 * Returns package names for the platform app and binder service. Fixed names are used when
 * PlatformUtils.isPlatform() is true, and otherwise fallbacks that return null.
 */
package app.platform.names;

import util.PlatformUtils;

public class PackageNames {

    public static String getPlatformPackage() {
        if (PlatformUtils.isPlatform()) {
            return "com.oplus.appplatform";
        }
        String name = fallbackPlatformPackage();
        // Null becomes an empty string here, while getBinderPackage returns null unchanged.
        return name == null ? "" : name;
    }

    public static String getBinderPackage() {
        if (PlatformUtils.isPlatform()) {
            return "com.oplus.epona.binder";
        }
        return fallbackBinderPackage();
    }

    private static String fallbackPlatformPackage() {
        return null;
    }

    private static String fallbackBinderPackage() {
        return null;
    }
}
