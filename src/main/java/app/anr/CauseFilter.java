/*
 * Collects the native crash "Cause: " and "Abort message: " values from separate lines. getReason
 * prefers the cause, falls back to the abort message, and returns null when neither was seen or
 * both are empty.
 */
package app.anr;

import android.text.TextUtils;

import app.crash.util.CrashLog;

/**
 * native crash的cause和Abort Message
 */
public class CauseFilter implements LineFilter {
    private String cause;
    private String abortMessage;

    @Override
    public boolean consume(String line) {
        if (line.startsWith("Cause: ")) {
            // A later matching line replaces the earlier value.
            cause = line.substring("Cause: ".length());
            CrashLog.debug("IFilter", "cause: " + line);
            return true;
        } else if (line.startsWith("Abort message: ")) {
            abortMessage = line.substring("Abort message: ".length());
            CrashLog.debug("IFilter", "Abort Message: " + line);
            return true;
        }
        return false;
    }

    public String getReason() {
        if (!TextUtils.isEmpty(cause)) {
            return cause;
        } else if (!TextUtils.isEmpty(abortMessage)) {
            return abortMessage;
        }
        return null;
    }
}
