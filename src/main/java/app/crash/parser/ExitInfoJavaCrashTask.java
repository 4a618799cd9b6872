package app.crash.parser;

import android.content.Context;

import app.anr.ActivityLineFilter;
import app.anr.ForegroundFilter;
import app.anr.JavaExceptionFilter;
import app.anr.PackageInfoFilter;
import app.anr.ProcessHeaderFilter;
import diagnostics.model.ExceptionInfoEntity;

import java.io.BufferedReader;

/**
 * Parses an app_crash entry: the process header, then the exception after the first blank line.
 */
public class ExitInfoJavaCrashTask extends ExitInfoTask {

    public ExitInfoJavaCrashTask(Context context, BufferedReader reader, ExceptionInfoEntity info) {
        super(context, reader, info);
    }

    @Override
    public void parse() {
        ProcessHeaderFilter process = new ProcessHeaderFilter();
        PackageInfoFilter packages = new PackageInfoFilter();
        ForegroundFilter foreground = new ForegroundFilter();
        ActivityLineFilter activity = new ActivityLineFilter();
        // Last, because it takes blank lines and the first line after the header.
        JavaExceptionFilter exception = new JavaExceptionFilter();
        // Order matters: each line stops at the first filter that takes it, so the exception
        // filter must come after the header filters.
        readLines(process, packages, foreground, activity, exception);

        // Replaces the list, so app entries set before parse are dropped.
        info.appInfoList = buildAppInfoList(process, packages, foreground, activity);
        info.crashInfo.exceptionClassName = exception.getExceptionClassName();
        info.crashInfo.message = exception.getMessage();
        info.crashInfo.stackTrace = exception.getStackTrace();
    }
}
