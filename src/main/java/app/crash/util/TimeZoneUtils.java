package app.crash.util;

import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtils {

    /**
     * Get the short standard-time name of the current timezone in US locale, like CST
     *
     * @return timezone name
     */
    public static String getTimeZoneName() {
        // Always the standard-time name, even during daylight saving time.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US);
    }
}
