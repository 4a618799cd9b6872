/*
 * Base of the dropbox parsers: a subclass builds its filters, runs readLines once over the shared
 * reader, then copies the filters' findings into the shared entity. The reader is read to its end
 * but not closed here.
 */
package app.crash.parser;

import android.content.Context;
import android.os.Bundle;

import app.anr.ActivityLineFilter;
import app.anr.ForegroundFilter;
import app.anr.LineFilter;
import app.anr.PackageInfoFilter;
import app.anr.ProcessHeaderFilter;
import app.crash.util.CrashLog;
import app.crash.util.PackageUtils;
import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.ProcessInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the lines of a dropbox entry to line filters and fills an ExceptionInfoEntity from them.
 */
abstract class ExitInfoTask {
    protected final Context context;
    protected final BufferedReader reader;
    protected final ExceptionInfoEntity info;

    ExitInfoTask(Context context, BufferedReader reader, ExceptionInfoEntity info) {
        this.context = context;
        this.reader = reader;
        this.info = info;
    }

    /**
     * Implementations write their results into info rather than returning them, and consume the
     * reader.
     */
    public abstract void parse();

    /**
     * Each line goes to the filters in the given order and stops at the first one that consumes it.
     */
    protected void readLines(LineFilter... filters) {
        // An IOException stops reading and is only logged; lines already consumed stay in the
        // filters, so parse still fills info with partial data.
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line that no filter consumes is dropped.
                for (LineFilter filter : filters) {
                    if (filter.consume(line)) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            CrashLog.warnWithException("ExitInfoTask", "Failed to read the exception text, ", e);
        }
    }

    /**
     * One entry per package line of the process header.
     */
    protected List<ProcessInfo> buildAppInfoList(ProcessHeaderFilter process, PackageInfoFilter packages,
        ForegroundFilter foreground, ActivityLineFilter activity) {
        // With no package line in the header the list is empty; process name, foreground flag and
        // activity are the same on every entry, and only the package fields differ.
        List<ProcessInfo> list = new ArrayList<>();
        for (Bundle bundle : packages.getPackages()) {
            ProcessInfo appInfo = new ProcessInfo();
            appInfo.processName = process.getProcessName();
            appInfo.packageName = bundle.getString("packageName");
            appInfo.versionName = bundle.getString("versionName");
            // Bundle.getLong gives 0 when the header had no version code.
            appInfo.versionCode = bundle.getLong("versionCode");
            appInfo.appName = PackageUtils.getAppName(context, appInfo.packageName);
            appInfo.isForeground = foreground.isForeground();
            appInfo.componentName = activity.getActivity();
            list.add(appInfo);
        }
        return list;
    }
}
