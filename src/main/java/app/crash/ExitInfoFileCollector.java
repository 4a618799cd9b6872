/*
 * Gathers device logs for one exit into a fresh temporary directory and returns that directory, or
 * null if none could be made. A bit mask selects the log kinds. Each selected collector runs on
 * TaskDispatcher and is awaited before the next starts, so logs are gathered one at a time.
 */
package app.crash;

import android.text.TextUtils;

import app.logcollect.BinderLogRunnable;
import app.logcollect.CrashLogRunnable;
import app.logcollect.DmesgLogRunnable;
import app.logcollect.EventsLogRunnable;
import app.logcollect.ExtraInfoRunnable;
import app.logcollect.MainLogRunnable;
import app.logcollect.PackageStatusRunnable;
import app.logcollect.RadioLogRunnable;
import app.logcollect.SystemLogRunnable;

import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.crash.util.FileUtils2;
import app.crash.util.TaskDispatcher;

import diagnostics.model.FileUploadCycle;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ExitInfoFileCollector implements Callable<File> {
    private static final String TAG = "ExitInfoFileCollector";

    private final String packageName;
    private int collectFlags;
    private String fileId;

    public ExitInfoFileCollector(String packageName, int subReason, int flags, String fileId) {
        this.packageName = packageName;
        this.fileId = fileId;
        // The default 475 is 0x1DB, which sets bits 0x1, 0x2, 0x8, 0x10, 0x40, 0x80 and 0x100 and
        // leaves out the 0x4 and 0x20 collectors. Only a sub-reason of 1000 replaces it with the
        // caller's flags.
        collectFlags = 475;
        if (1000 == subReason) {
            collectFlags = flags;
        }
    }

    @Override
    public File call() {
        try {
            CrashLog.debug(TAG, "Begin collect exit info file!");
            final String tmpDir = FileUtils2.createTempDir();
            if (TextUtils.isEmpty(tmpDir)) {
                DcsStatsUtil.reportUploadStatus(new FileUploadCycle(fileId,
                                20001,
                                "", "83", System.currentTimeMillis(), -1),
                        "Cache directory creation failed.");
                return null;
            }
            collectFiles(collectFlags, tmpDir);
            // The directory is returned even if collectFiles stopped early, so the caller gets
            // whatever was gathered and must delete it.
            return new File(tmpDir);
        } catch (Exception e) {
            CrashLog.warnWithException(TAG, "failed to execute log collection task!", e);
        }
        return null;
    }

    private void collectFiles(int flags, String dir) {
        try {
            CrashLog.warn(TAG, "collect exit info file type:" + flags);
            // Each check tests a single bit, so a mask of 0 gathers nothing and yields an empty
            // directory.
            if ((flags & 0x1) == 0x1) {
                Future<?> future = TaskDispatcher.execute(new MainLogRunnable(dir));
                future.get();
            }

            if ((flags & 0x2) == 0x2) {
                Future<?> future = TaskDispatcher.execute(new EventsLogRunnable(dir));
                future.get();
            }

            if ((flags & 0x4) == 0x4) {
                Future<?> future = TaskDispatcher.execute(new DmesgLogRunnable(dir));
                future.get();
            }

            if ((flags & 0x8) == 0x8) {
                Future<?> future = TaskDispatcher.execute(new RadioLogRunnable(dir));
                future.get();
            }

            if ((flags & 0x10) == 0x10) {
                Future<?> future = TaskDispatcher.execute(new ExtraInfoRunnable(dir));
                future.get();
            }

            if ((flags & 0x20) == 0x20) {
                Future<?> future = TaskDispatcher.execute(new BinderLogRunnable(dir));
                future.get();
            }

            // The package-status collector also needs a package name and is skipped when it is
            // null.
            if ((flags & 0x40) == 0x40 && packageName != null) {
                Future<?> future = TaskDispatcher.execute(new PackageStatusRunnable(dir, packageName));
                future.get();
            }

            if ((flags & 0x80) == 0x80) {
                Future<?> future = TaskDispatcher.execute(new SystemLogRunnable(dir));
                future.get();
            }

            if ((flags & 0x100) == 0x100) {
                Future<?> future = TaskDispatcher.execute(new CrashLogRunnable(dir));
                future.get();
            }

        } catch (InterruptedException | ExecutionException e) {
            // An interrupted or failed collector ends the sequence, and the collectors for later
            // bits do not run.
            CrashLog.warnWithException(TAG, "failed to execute log collection task!", e);
        }
    }
}
