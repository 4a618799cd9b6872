/*
 * Dumps the main logcat buffer into main.txt under the output directory through
 * DumpUtils.runCommandWithTimeout, with a debug line before and after.
 */
package app.logcollect;

import app.crash.util.CrashLog;
import app.crash.util.DumpUtils;

public class MainLogRunnable implements Runnable {

    private final String outputDir;

    public MainLogRunnable(String outputDir){
        this.outputDir = outputDir;
    }

    @Override
    public void run() {
        CrashLog.debug("MainRunnable", "start collect main to " + outputDir);
        DumpUtils.runCommandWithTimeout("logcat -b main -d -f ", 3072, outputDir+"/main.txt");
        CrashLog.debug("MainRunnable", "end collect main to " + outputDir);
    }
}
