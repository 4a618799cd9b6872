/*
 * Turns an ANR dropbox entry into the entity's app list and anrInfo by reading its text once
 * through six line filters, then reading what each filter collected. Order matters because each
 * line stops at the first filter that consumes it.
 */
package app.crash.parser;

import android.content.Context;

import app.anr.ActivityLineFilter;
import app.anr.AnrFilter;
import app.anr.ForegroundFilter;
import app.anr.PackageInfoFilter;
import app.anr.ProcessHeaderFilter;
import app.anr.ThreadInfoFilter;
import diagnostics.model.ExceptionInfoEntity;

import java.io.BufferedReader;

/**
 * Parses an app_anr entry: the process header, the subject and the main thread's trace.
 */
public class ExitInfoAnrTask extends ExitInfoTask {

    public ExitInfoAnrTask(Context context, BufferedReader reader, ExceptionInfoEntity info) {
        super(context, reader, info);
    }

    @Override
    public void parse() {
        ProcessHeaderFilter process = new ProcessHeaderFilter();
        PackageInfoFilter packages = new PackageInfoFilter();
        ForegroundFilter foreground = new ForegroundFilter();
        ActivityLineFilter activity = new ActivityLineFilter();
        AnrFilter anr = new AnrFilter();
        // Last, because it takes every line after the main thread's header.
        ThreadInfoFilter thread = new ThreadInfoFilter();
        // Must run before any getter below, and it reads the reader to its end, so the task cannot
        // be parsed twice.
        readLines(process, packages, foreground, activity, anr, thread);

        info.appInfoList = buildAppInfoList(process, packages, foreground, activity);
        info.anrInfo.message = anr.getMessage();
        // Expects info.anrInfo to be non-null already; the reason is derived from the message just
        // read.
        info.anrInfo.reason = anr.resolveReason(anr.getMessage());
        info.anrInfo.stackTrace = thread.getTrace();
    }
}
