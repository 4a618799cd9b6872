/*
 * Installs a process-wide handler for uncaught Java exceptions. It turns the throwable into a
 * "java_crash" report, logs it, hands it to AnrCrashReporter and waits two seconds. It then passes
 * the exception on to the default handler that was in place before install, or ends the process if
 * there was none. The single instance keeps the context from the first getInstance call, and the
 * handler takes effect only once install has been called.
 */
package com.oplus.jalmenix;

import android.app.ApplicationErrorReport;
import android.content.Context;
import android.os.UserHandle;

import diagnostics.model.CrashDetail;
import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.ProcessInfo;

import app.stats.AnrCrashReporter;

import app.crash.util.CrashLog;
import app.crash.util.PackageUtils;
import app.crash.util.TimeZoneUtils;

class CrashHandler
        implements Thread.UncaughtExceptionHandler {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile CrashHandler instance;

    private final Context context;

    /**
     * Holds the handler that was the default before install. It stays null if none existed, and
     * then uncaughtException kills the process instead of chaining.
     */
    private volatile Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(Context context) {
        this.context = context;
    }

    private ExceptionInfoEntity buildCrashReport(ApplicationErrorReport.CrashInfo info) {
        ExceptionInfoEntity report = new ExceptionInfoEntity("java_crash");
        report.time = System.currentTimeMillis();
        report.timeZone = TimeZoneUtils.getTimeZoneName();
        // crashInfo comes from the ExceptionInfoEntity constructor. When it is null, the exception
        // details are dropped but the rest of the report is still built.
        CrashDetail detail = report.crashInfo;
        if (detail != null) {
            detail.exceptionClassName = info.exceptionClassName;
            detail.message = info.exceptionMessage;
            detail.stackTrace = info.stackTrace;
        }
        ProcessInfo process = new ProcessInfo();
        String packageName = this.context.getPackageName();
        process.packageName = packageName;
        // The process name is always set to the package name, not to the name of the process that
        // crashed.
        process.processName = packageName;
        PackageUtils.PackageVersion packageVersion =
                PackageUtils.getPackageVersion(this.context, packageName, UserHandle.myUserId());
        // A null version lookup leaves the version name, version code and label unset, but the
        // process entry is still added.
        if (packageVersion != null) {
            process.versionName = packageVersion.versionName;
            process.versionCode = packageVersion.versionCode;
            process.appName = packageVersion.label;
        }
        report.appInfoList.add(process);
        return report;
    }

    public static CrashHandler getInstance(Context context) {
        if (instance == null)
            synchronized (CrashHandler.class) {
                if (instance == null)
                    instance = new CrashHandler(context);
            }
        return instance;
    }

    public void install() {
        // The previous handler is captured only once and never as this object, so a second install
        // cannot make the handler chain to itself and recurse.
        if (this.defaultHandler == null && Thread.getDefaultUncaughtExceptionHandler() != this)
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        ApplicationErrorReport.CrashInfo info = new ApplicationErrorReport.CrashInfo(throwable);
        ExceptionInfoEntity report = buildCrashReport(info);
        CrashLog.error("CrashHandler", report.toString());
        AnrCrashReporter.report(this.context, report);
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException ex) {
            CrashLog.warnWithException("CrashHandler", "Sleep interrupted!", ex);
        }
        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, throwable);
        } else {
            // With no earlier handler, the process is killed directly and System.exit(10) follows
            // as a second way to stop it.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
