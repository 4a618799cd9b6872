package core;

import android.os.Build;

import app.crash.util.RegionCache;
import app.crash.util.UserTypeUtils;

/**
 * Build and region values sent in the EAP client's headers and signature.
 */
public class AnrExtEntry {
    /**
     * All three are read once, when the class loads; later changes are not seen.
     */
    public static final String otaVersion = UserTypeUtils.otaVersion;
    public static final String osVersion = Build.DISPLAY;
    public static final String region = RegionCache.getRegion();
}
