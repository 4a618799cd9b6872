/*
 * Lazily caches CommonUtils.getRegion(); an empty value is looked up again on the next call.
 */
package app.crash.util;

import android.text.TextUtils;

public class RegionCache {

    private static String region;

    public static String getRegion() {
        if (TextUtils.isEmpty(region)) {
            region = CommonUtils.getRegion();
        }
        return region;
    }

}
