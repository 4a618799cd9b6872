/*
 * Writes the package service dump for one package into package.txt in the output directory, then
 * waits 2 s. An I/O failure or interrupt is logged and skips the wait.
 */
package app.logcollect;

import android.content.Context;

import app.crash.util.CrashLog;
import app.crash.util.DumpUtils;

import java.io.File;
import java.io.IOException;

public class PackageStatusRunnable implements Runnable {
    private final String packageName;
    private final String outputDir;

    public PackageStatusRunnable(String outputDir, String packageName){
        this.outputDir = outputDir;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        CrashLog.debug("PackageStatusRunnable", "start collect packageStatus to " + outputDir);
        try {
            DumpUtils.dumpServiceToFile(new File(outputDir, "package.txt"), "package", new String[]{packageName});
            // The 2 s pause runs only after a dump that did not throw.
            Thread.sleep(2000);
        } catch (IOException | InterruptedException e) {
            CrashLog.warnWithException("PackageStatusRunnable", "failed to collect packageStatus!", e);
        }
        CrashLog.debug("PackageStatusRunnable", "end collect packageStatus!");
    }
}
