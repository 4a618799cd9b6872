/*
 * Flattens one ExitInfo record into a map of strings and sends it through DcsStatsUtil as
 * "eap_exit_info". Text fields pass through CommonUtils.nullToEmpty before being stored. Numeric
 * fields are added as their String.valueOf text. The time zone name comes from TimeZoneUtils when
 * the report is built, not from the record.
 */
package app.stats;

import android.content.Context;
import android.os.UserHandle;
import android.util.ArrayMap;

import diagnostics.model.ExitInfo;

import java.util.Map;

import app.crash.util.CommonUtils;
import app.crash.util.DcsStatsUtil;
import app.crash.util.TimeZoneUtils;

public final class ExitInfoReporter {

    /**
     * Reports exit info statistics.
     *
     * @param context the target context
     * @param exitInfo the exit info to report
     */
    public static void report(Context context, ExitInfo exitInfo) {
        Map<String, String> stats = new ArrayMap<>();
        String packageName = exitInfo.packageName;
        String processName = exitInfo.processName;
        long appVersionCode = exitInfo.appVersionCode;
        String appVersionName = exitInfo.appVersionName;
        stats.put("packageName", CommonUtils.nullToEmpty(packageName));
        stats.put("processName", CommonUtils.nullToEmpty(processName));
        stats.put("appVersionCode", String.valueOf(appVersionCode));
        stats.put("appVersionName", CommonUtils.nullToEmpty(appVersionName));
        stats.put("pid", String.valueOf(exitInfo.pid));
        stats.put("uid", String.valueOf(exitInfo.uid));
        // Android assigns each user a range of 100000 uids, so uid 1010123 gives user 10 and uid
        // 10123 gives user 0.
        stats.put("user", String.valueOf(UserHandle.getUserId(exitInfo.uid)));
        stats.put("reason", String.valueOf(exitInfo.reason));
        stats.put("subReason", String.valueOf(exitInfo.subReason));
        stats.put("status", String.valueOf(exitInfo.status));
        stats.put("importance", String.valueOf(exitInfo.importance));
        stats.put("timestamp", String.valueOf(exitInfo.timestamp));
        stats.put("description", CommonUtils.nullToEmpty(exitInfo.description));
        stats.put("stopsource", CommonUtils.nullToEmpty(exitInfo.stopSource));
        // Read when reporting, so it describes the current setting rather than the one in force at
        // exitInfo.timestamp.
        stats.put("timezone", TimeZoneUtils.getTimeZoneName());
        stats.put("count", String.valueOf(exitInfo.count));
        stats.put("fileId", CommonUtils.nullToEmpty(exitInfo.fileId));
        DcsStatsUtil.reportExitInfoStats(context, "eap_exit_info", stats);
    }
}
