/*
 * Isolates the stack of the thread whose sysTid equals the PID. A "PID: " line sets pid, and a "
 * | sysTid=<pid>" line sets matched. From then on, each non-empty line not starting with "  | " is
 * trimmed and appended to the trace. matched is never cleared, so collection continues through all
 * later lines.
 */
package app.anr;

import android.text.TextUtils;

import app.crash.util.CrashLog;

/**
 * 获取导致Anr的线程信息
 *
 */
public class ThreadInfoFilter implements LineFilter {
    private String pid;
    private boolean matched;
    private StringBuilder trace = new StringBuilder();

    @Override
    public boolean consume(String line) {
        if (line.startsWith("PID: ")) {
            pid = line.substring("PID: ".length());
            CrashLog.debug("IFilter", line);
            return true;
        } else if (!TextUtils.isEmpty(pid) && line.startsWith("  | sysTid=" + pid)) {
            //在指定有效的pid下，才能匹配关联到以下行
            matched = true;
            CrashLog.debug("IFilter", line);
            return true;
        } else if (matched && (!line.startsWith("  | ")) && (!TextUtils.isEmpty(line))) {
            //记录匹配线程之后的堆栈行
            trace.append(line.trim()).append("\n");
            CrashLog.debug("IFilter", line);
            return true;
        }
        return false;
    }

    public String getTrace() {
        return trace.toString();
    }

    public boolean isMatched() {
        return matched;
    }
}
