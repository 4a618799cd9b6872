/*
 * Takes the text between ">>> " and " <<<" as the process name: for ">>> com.app <<<", start is 4
 * and end is 11, giving "com.app". Lines where start does not fall before end, such as ones
 * lacking " <<<", are not consumed.
 */
package app.anr;

import app.crash.util.CrashLog;

/**
 * 获取进程名
 * 取 ">>> " 与 " <<<" 之间的文本
 */
public class ProcessNameFilter implements LineFilter {
    private String processName;

    @Override
    public boolean consume(String line) {
        int start = line.indexOf(">>> ") + ">>> ".length();
        int end = line.indexOf(" <<<");
        if (start < end) {
            processName = line.substring(start, end);
            CrashLog.debug("IFilter", "processName: " + processName);
            return true;
        }

        return false;
    }

    public String getProcessName() {
        return processName;
    }
}
