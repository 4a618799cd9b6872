/*
 * Dumps the events logcat buffer into events.txt under the output directory through
 * DumpUtils.runCommandWithTimeout, with a debug line before and after the call.
 */
package app.logcollect;

import app.crash.util.CrashLog;
import app.crash.util.DumpUtils;

public class EventsLogRunnable implements Runnable {

    private final String outputDir;

    public EventsLogRunnable(String outputDir) {
        this.outputDir = outputDir;
    }

    @Override
    public void run() {
        CrashLog.debug("EventsRunnable", "start collect events to " + outputDir);
        DumpUtils.runCommandWithTimeout("logcat -b events -d -f", 2048, outputDir+"/events.txt");
        CrashLog.debug("EventsRunnable", "end collect events to " + outputDir);
    }
}
