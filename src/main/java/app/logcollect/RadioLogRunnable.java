/*
 * Dumps the radio logcat buffer into radio.txt under the output directory through
 * DumpUtils.runCommandWithTimeout, with a debug line before and after the call.
 */
package app.logcollect;

import app.crash.util.CrashLog;
import app.crash.util.DumpUtils;

public class RadioLogRunnable implements Runnable {

    private final String outputDir;

    public RadioLogRunnable(String outputDir){
        this.outputDir = outputDir;
    }

    @Override
    public void run() {
        CrashLog.debug("RadioRunnable", "start collect radio to " + outputDir);
        DumpUtils.runCommandWithTimeout("logcat -b radio -d -f", 2048, outputDir+"/radio.txt");
        CrashLog.debug("RadioRunnable", "end collect radio to " + outputDir);
    }
}
