/*
 * Turns one exception record into per-process statistic maps and sends each one through
 * DcsStatsUtil as "eap_anr_crash". The feature mode is read once per report. Each ProcessInfo in
 * appInfoList gets its own event carrying the same exception fields, so a record listing three
 * processes sends three events and an empty list sends none.
 */
package app.stats;

import android.content.Context;
import android.util.ArrayMap;

import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.ProcessInfo;

import java.util.Map;

import app.crash.util.DcsStatsUtil;
import app.crash.util.FeatureSwitchHelper;
import app.crash.util.PackageUtils;

public final class AnrCrashReporter {
    public static void report(Context context, ExceptionInfoEntity exceptionInfo) {
        // A null mode would throw NullPointerException here, before anything is reported.
        boolean lite = FeatureSwitchHelper.getInstance().getMode().equals("lite");
        buildAndReport(context, exceptionInfo, lite);
    }

    // In lite mode stack traces and file ids are masked.
    private static void buildAndReport(Context context, ExceptionInfoEntity exceptionInfo,
            boolean lite) {
        for (ProcessInfo processInfo : exceptionInfo.appInfoList) {
            // A new map for each process keeps one report's values out of the next.
            Map<String, String> stats = new ArrayMap<>();
            stats.put("packageName", processInfo.packageName);
            stats.put("processName", processInfo.processName);
            stats.put("appInfoAppName", processInfo.appName);
            stats.put("appVersionName", processInfo.versionName);
            stats.put("appVersionCode",
                    String.valueOf(processInfo.versionCode));
            stats.put("componentName", processInfo.componentName);
            stats.put("foreground", String.valueOf(processInfo.isForeground));
            stats.put("installerPackageName",
                    PackageUtils.getInstallerPackageName(context, processInfo.packageName));
            // An "anr" event without anrInfo, a crash event without crashInfo, or any other event
            // type leaves exceptionClassName, message and stackTrace out of the map.
            if ("anr".equals(exceptionInfo.eventType) && exceptionInfo.anrInfo != null) {
                stats.put("exceptionClassName",
                        exceptionInfo.anrInfo.reason);
                stats.put("message", exceptionInfo.anrInfo.message);
                stats.put("stackTrace",
                        lite ? "**** - Access denied - ****" :
                                exceptionInfo.anrInfo.stackTrace);
            } else if ("native_crash".equals(exceptionInfo.eventType)
                    || "java_crash".equals(exceptionInfo.eventType)) {
                if (exceptionInfo.crashInfo != null) {
                    stats.put("exceptionClassName",
                            exceptionInfo.crashInfo.exceptionClassName);
                    stats.put("message", exceptionInfo.crashInfo.message);
                    stats.put("stackTrace",
                            lite ? "**** - Access denied - ****" :
                                    exceptionInfo.crashInfo.stackTrace);
                }
            }
            // Time, count and the other non-string values are added as their String.valueOf text.
            stats.put("time", String.valueOf(exceptionInfo.time));
            stats.put("timeZone", String.valueOf(exceptionInfo.timeZone));
            stats.put("fileId",
                    lite ? "**** - Access denied - ****" : exceptionInfo.fileId);
            stats.put("eventType", exceptionInfo.eventType);
            stats.put("count", String.valueOf(exceptionInfo.count));
            DcsStatsUtil.reportAnrCrashStats(context, "eap_anr_crash", stats);
        }
    }
}
