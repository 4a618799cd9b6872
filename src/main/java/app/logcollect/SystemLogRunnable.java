/*
 * Dumps the system logcat buffer into system.txt under the output directory through
 * DumpUtils.runCommandWithTimeout, with a debug line before and after the call.
 */
package app.logcollect;

import app.crash.util.CrashLog;
import app.crash.util.DumpUtils;

public class SystemLogRunnable implements Runnable {

    private final String outputDir;

    public SystemLogRunnable(String outputDir){
        this.outputDir = outputDir;
    }
    @Override
    public void run() {
        CrashLog.debug("SystemRunnable", "start collect system to " + outputDir);
        DumpUtils.runCommandWithTimeout("logcat -b system -d -f", 3072, outputDir+"/system.txt");
        CrashLog.debug("SystemRunnable", "end collect system to " + outputDir);
    }
}
