/*
 * Decides once, at class initialization, whether the current OS version is at or above the 11_3
 * constant. Both values are read through reflection on com.oplus.os.OplusBuild.
 */
package app.version;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VersionCheck {
    public static final boolean osVersion11_3Supported = checkOsVersion11_3();

    private static boolean checkOsVersion11_3() {
        try {
            Class<?> oplusBuildClass = Class.forName("com.oplus.os.OplusBuild");
            Field verions11_3Field = oplusBuildClass.getField("OplusOS_11_3");
            int verions11_3 = (Integer) verions11_3Field.get(null);
            Method oplusBuilderversionMethod = oplusBuildClass.getMethod("getOplusOSVERSION");
            int currentVersion = ((Integer) oplusBuilderversionMethod.invoke(null)).intValue();
            if (currentVersion >= verions11_3) {
                return true;
            }
        } catch (Exception e) {
            // Any failure, such as the class being absent on a device, is logged and yields false.
            Log.w("OplusVersionUtils","isOsVersion_11_3: " + e.toString());
        }
        return false;
    }
}
