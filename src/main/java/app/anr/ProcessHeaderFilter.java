/*
 * Takes the process name from a "Process: " line, keeping the whole remainder without trimming. A
 * later matching line replaces the earlier name.
 */
package app.anr;

import app.crash.util.CrashLog;

/**
 * 获取进程名
 * 形如：Process: com.example.myapplication
 */
public class ProcessHeaderFilter implements LineFilter {
    private String processName;

    @Override
    public boolean consume(String line) {
        if (line.startsWith("Process: ")) {
            processName = line.substring("Process: ".length());
            CrashLog.debug("IFilter", "processName: " + processName);
            return true;
        }
        return false;
    }

    public String getProcessName() {
        return processName;
    }
}
