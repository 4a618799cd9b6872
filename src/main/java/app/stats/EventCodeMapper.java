/*
 * Maps a statistics type to its event code string: "anr_crash" gives "23", "exit_info" gives "83",
 * and null or any other value gives "-1".
 */
package app.stats;

import app.crash.util.CrashLog;

/**
 * 获取上报的eventCode
 */
public class EventCodeMapper {
    public static final String getCode(String type) {
        if (type == null) {
            return "-1";
        }
        if ("anr_crash".equals(type)) {
            return "23";
        } else if ("exit_info".equals(type)) {
            return "83";
        } else {
            // Only non-null unknown types reach this warning; null returns earlier without
            // logging.
            CrashLog.warn("LogStats", "Impossible type happen:" + type);
            return "-1";
        }
    }
}
