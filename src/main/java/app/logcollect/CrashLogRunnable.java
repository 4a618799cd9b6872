/*
 * Dumps the crash logcat buffer once (-d) into crash.txt in the output directory through
 * DumpUtils.runCommandWithTimeout, with a debug line before and after.
 */
package app.logcollect;

import app.crash.util.CrashLog;
import app.crash.util.DumpUtils;

public class CrashLogRunnable implements Runnable {
    private final String outputDir;

    public CrashLogRunnable(String outputDir) {
        this.outputDir = outputDir;
    }
    @Override
    public void run() {
        CrashLog.debug("CrashRunnable", "start collect crash to " + outputDir);
        DumpUtils.runCommandWithTimeout( "logcat -b crash -d -f", 1024, outputDir+"/crash.txt");
        CrashLog.debug("CrashRunnable", "end collect crash to " + outputDir);
    }
}
