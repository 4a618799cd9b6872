// Stand-in for the vendor app-platform SDK's platform check (no registry serves it): true when the vendor OS build
// class is present on the device.
package util;

public final class PlatformUtils {
    public static boolean isPlatform() {
        try {
            Class.forName("com.oplus.os.OplusBuild");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
