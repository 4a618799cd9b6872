/*
 * Turns an event Bundle into an ExceptionInfoEntity. fillExceptionInfo keeps a given entity or
 * uses one built by createExceptionInfo, sets the file id, then fills the ANR or crash part
 * according to the bundle's integer crashType. For codes 1000, 1001 and 1002 it also sets the
 * entity id to a digest of buildContent. buildAppInfoList expands comma-separated package and
 * version lists into one ProcessInfo per package. Unknown crash types leave the entity as it is
 * apart from the file id and only log a warning.
 */
package diagnostics.model;

import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;

import app.anr.AnrFilter;
import app.crash.util.CrashLog;
import app.crash.util.PackageUtils;
import app.crash.util.TimeZoneUtils;
import app.crypto.StringCrypto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Builds ExceptionInfoEntity from event bundles
 *
 */
public class ExceptionInfoBuilder {

    /**
     * Maps an ANR message to a reason in case 1003.
     */
    private final AnrFilter anrFilter = new AnrFilter();

    /**
     * exceptionType must be non-null. "crash" becomes "java_crash" so that ExceptionInfoEntity
     * allocates crashInfo for it.
     */
    private ExceptionInfoEntity createExceptionInfo(String exceptionType, Bundle bundle, Context context) {
        if (exceptionType.equals("crash")) {
            // For example "crash" becomes "java_crash"; other types such as "anr" or
            // "native_crash" pass through unchanged.
            exceptionType = "java_" + exceptionType;
        }
        String componentName = bundle.getString("exceptionName");
        CrashLog.info("ExceptionInfoEntity", "exceptionInfoCollector get componentName:" + componentName);
        ExceptionInfoEntity exceptionInfo = new ExceptionInfoEntity(exceptionType);
        exceptionInfo.eventType = exceptionType;
        // The bundle's versionName string is passed as the version-code list, which is parsed to
        // longs below.
        exceptionInfo.appInfoList = buildAppInfoList(bundle.getString("packageName"), bundle.getString("versionName"),
            bundle.getString("processName"), context, componentName, bundle.getBoolean("isForeground"));
        try {
            // A missing or non-numeric time leaves time at 0, since Long.parseLong throws
            // NumberFormatException for both.
            exceptionInfo.time = Long.parseLong(bundle.getString("time"));
        } catch (Exception e) {
            CrashLog.warnWithException("ExceptionInfoEntity", "time parseLong failed!", e);
        }
        return exceptionInfo;
    }

    public List<ProcessInfo> buildAppInfoList(String packageName, String versionCode, String processName,
        Context context, String componentName, Boolean isForeground) {
        List<ProcessInfo> list = new ArrayList<>();
        String[] packageNames = new String[] {"android"};
        String[] versionCodes = new String[] {"0"};
        // A system process or the "android" package yields exactly one entry, package "android"
        // with version code 0, whatever lists the bundle holds.
        boolean isProcessSystem = "system".equals(processName) || "system_server".equals(processName);
        boolean isPackageNameSystem = "android".equals(packageName);
        if (!isProcessSystem && !isPackageNameSystem) {
            packageNames = packageName.split(",");
            versionCodes = versionCode.split(",");
        }
        // Packages and versions are paired by index and the shorter list decides the count; for
        // example "a,b,c" with "1,2" gives entries a/1 and b/2, dropping c.
        int length = Math.min(packageNames.length, versionCodes.length);
        for (int index = 0; index < length; index++) {
            ProcessInfo appInfo = new ProcessInfo();
            appInfo.processName = processName;
            appInfo.packageName = packageNames[index];
            appInfo.appName = PackageUtils.getAppName(context, packageNames[index]);
            appInfo.componentName = componentName;
            appInfo.isForeground = isForeground;
            // The version name is looked up on the device for the current user, not taken from the
            // bundle.
            appInfo.versionName =
                PackageUtils.getAppVersionName(context, packageNames[index], UserHandle.myUserId());
            try {
                // A non-numeric code leaves versionCode at its default 0 for that entry only.
                appInfo.versionCode = Long.parseLong(versionCodes[index]);
            } catch (Exception e) {
                CrashLog.warnWithException("ExceptionInfoEntity", "versionCode parseLong failed!", e);
            }
            list.add(appInfo);
        }
        return list;
    }

    public ExceptionInfoEntity fillExceptionInfo(Bundle bundle, Context context, ExceptionInfoEntity exceptionInfo) {
        String exceptionType = bundle.getString("eventType");
        CrashLog.info("ExceptionInfoEntity", "exceptionInfoCollector get type:" + exceptionType);
        ExceptionInfoEntity exceptionInfoEntity =
            Optional.ofNullable(exceptionInfo).orElse(createExceptionInfo(exceptionType, bundle, context));
        exceptionInfoEntity.fileId = bundle.getString("eventUUID");
        String stackTrace;
        switch (bundle.getInt("crashType")) {
            case 1003:
                // anr info with reason and component
                exceptionInfoEntity.anrInfo.message = bundle.getString("exceptionMsg");
                exceptionInfoEntity.timeZone = TimeZoneUtils.getTimeZoneName();
                // The reason is derived from the message, so the message has to be set first.
                exceptionInfoEntity.anrInfo.reason = anrFilter.resolveReason(exceptionInfoEntity.anrInfo.message);
                exceptionInfoEntity.anrInfo.componentName = bundle.getString("exceptionName");
                break;
            case 1001:
                // crash info, exception class taken from the signal line
                exceptionInfoEntity.timeZone = TimeZoneUtils.getTimeZoneName();
                exceptionInfoEntity.crashInfo.message = bundle.getString("exceptionMsg");
                stackTrace = bundle.getString("stackTrace ");
                if (stackTrace != null) {
                    exceptionInfoEntity.crashInfo.stackTrace = stackTrace;
                    String[] splitStackTrace = stackTrace.split("\n");
                    // Takes the first line starting with "signal" and keeps the text before its
                    // first comma; for example "signal 6 (SIGABRT), code -1" gives "signal 6
                    // (SIGABRT)". If no line matches, the class name stays unset.
                    for (String line : splitStackTrace) {
                        if (line.startsWith("signal")) {
                            exceptionInfoEntity.crashInfo.exceptionClassName = line.substring(0, line.indexOf(","));
                            break;
                        }
                    }
                } else {
                    // Without a trace the class name comes from the bundle's exceptionName
                    // instead.
                    exceptionInfoEntity.crashInfo.stackTrace = "";
                    exceptionInfoEntity.crashInfo.exceptionClassName = bundle.getString("exceptionName");
                }
                // The id digests stack trace, event type and app keys, so it is computed after
                // crashInfo.stackTrace is filled.
                exceptionInfoEntity.id = StringCrypto.digest(exceptionInfoEntity.buildContent());

                break;
            case 1000:
                // anr info with stack trace
                exceptionInfoEntity.eventType = bundle.getString("eventType");
                exceptionInfoEntity.id = StringCrypto.digest(exceptionInfoEntity.buildContent());
                exceptionInfoEntity.anrInfo.stackTrace = bundle.getString("stackTrace ");
                // Rebuilt with the ANR component name so the app keys that go into the id come
                // from this bundle.
                exceptionInfoEntity.appInfoList =
                    buildAppInfoList(bundle.getString("packageName"), bundle.getString("versionName"),
                        bundle.getString("processName"), context, exceptionInfoEntity.anrInfo.componentName,
                        bundle.getBoolean("isForeground"));
                // Taken after the stack trace and app list are set, this is the id the entity
                // keeps.
                exceptionInfoEntity.id = StringCrypto.digest(exceptionInfoEntity.buildContent());
                break;
            case 1002:
                // crash info
                exceptionInfoEntity.timeZone = TimeZoneUtils.getTimeZoneName();
                exceptionInfoEntity.crashInfo.message = bundle.getString("exceptionMsg");
                // Unlike case 1001, the exception class comes straight from exceptionName and no
                // signal line is searched.
                exceptionInfoEntity.crashInfo.stackTrace = bundle.getString("stackTrace ");
                exceptionInfoEntity.crashInfo.exceptionClassName = bundle.getString("exceptionName");
                exceptionInfoEntity.id = StringCrypto.digest(exceptionInfoEntity.buildContent());
                break;
            default:
                CrashLog.warn("ExceptionInfoEntity", "Undefined event type:" + bundle.getInt("crashType"));
                break;
        }
        return exceptionInfoEntity;
    }
}
