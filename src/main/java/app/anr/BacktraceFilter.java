package app.anr;

import android.text.TextUtils;

import app.crash.util.CrashLog;

/**
 * 获取fatal signal的信息
 * nativecrash
 *          backtrace:
 *      #00 pc 000c9a98  /system/lib/libc.so (tgkill+12)
 *      #01 pc 00012861  /system/lib/libc.so (abort+48)
 *      #02 pc 025efa49  /system/lib/libhwui.so
 */
public class BacktraceFilter implements LineFilter {
    private boolean inBacktrace;
    private StringBuilder backtrace = new StringBuilder();

    @Override
    public boolean consume(String line) {
        // "backtrace:" may appear anywhere in the line.
        if (line.contains("backtrace:")) {
            inBacktrace = true;
            return true;
        } else if (inBacktrace && !TextUtils.isEmpty(line)) {
            backtrace.append(line.trim()).append("\n");
            CrashLog.debug("IFilter", line);
            return true;
        }
        // An empty line ends the backtrace block.
        inBacktrace = false;
        return false;
    }

    public String getBacktrace() {
        return backtrace.toString();
    }

    public boolean isInBacktrace() {
        return inBacktrace;
    }
}
