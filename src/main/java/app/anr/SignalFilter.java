/*
 * Keeps the part of a "signal" line before its first comma, so "signal 6, code -6" gives "signal
 * 6". A matching line with no comma makes substring throw.
 */
package app.anr;

import app.crash.util.CrashLog;

/**
 * 获取信号
 */
public class SignalFilter implements LineFilter {
    private String signal;

    @Override
    public boolean consume(String line) {
        if (line.startsWith("signal")) {
            //取第一个逗号之前的部分，如 "signal 8"
            signal = line.substring(0, line.indexOf(","));
            CrashLog.debug("IFilter", "Signal: " + signal);
            return true;
        }

        return false;
    }

    public String getSignal() {
        return signal;
    }
}
