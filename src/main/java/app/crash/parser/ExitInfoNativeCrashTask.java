package app.crash.parser;

import android.content.Context;
import android.os.UserHandle;

import app.anr.BacktraceFilter;
import app.anr.CauseFilter;
import app.anr.ProcessNameFilter;
import app.anr.SignalFilter;
import app.crash.util.PackageUtils;
import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.ProcessInfo;

import java.io.BufferedReader;

/**
 * Parses a SYSTEM_TOMBSTONE entry: process name, signal, cause or abort message, and backtrace.
 */
public class ExitInfoNativeCrashTask extends ExitInfoTask {

    public ExitInfoNativeCrashTask(Context context, BufferedReader reader, ExceptionInfoEntity info) {
        super(context, reader, info);
    }

    @Override
    public void parse() {
        ProcessNameFilter process = new ProcessNameFilter();
        SignalFilter signal = new SignalFilter();
        CauseFilter cause = new CauseFilter();
        // Last, because it takes the lines of the "backtrace:" block, up to its empty line.
        BacktraceFilter backtrace = new BacktraceFilter();
        // Order matters: a line goes only to the first filter that consumes it, so the backtrace
        // filter comes last.
        readLines(process, signal, cause, backtrace);

        info.crashInfo.exceptionClassName = signal.getSignal();
        info.crashInfo.message = cause.getReason();
        info.crashInfo.stackTrace = backtrace.getBacktrace();
        // Without a process name no app entry is added, but the crash fields above are already
        // set.
        if (process.getProcessName() == null) {
            return;
        }
        // A tombstone names only the process, which stands in for the package.
        ProcessInfo processInfo = new ProcessInfo();
        processInfo.processName = process.getProcessName();
        processInfo.packageName = process.getProcessName();
        PackageUtils.PackageVersion version =
            PackageUtils.getPackageVersion(context, processInfo.packageName, UserHandle.myUserId());
        // A package that cannot be found leaves the name and version fields at their defaults.
        if (version != null) {
            processInfo.appName = version.label;
            processInfo.versionName = version.versionName;
            processInfo.versionCode = version.versionCode;
        }
        // Appended, unlike the other tasks, which replace the list; info.appInfoList must already
        // be non-null here.
        info.appInfoList.add(processInfo);
    }
}
