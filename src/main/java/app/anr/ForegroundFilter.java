/*
 * Reads the "Foreground: " line and flags the process as foreground only when the trimmed value is
 * exactly "Yes". Any other value, including "yes", gives false, as does never seeing the line.
 */
package app.anr;

import app.crash.util.CrashLog;

public class ForegroundFilter implements LineFilter {
    private boolean mIsForeground;

    @Override
    public boolean consume(String line) {
        if (line.startsWith("Foreground: ")) {
            mIsForeground = "Yes".equals(line.substring("Foreground: ".length()).trim());
            CrashLog.debug("IFilter", "isForeground: " + mIsForeground);
            return true;
        }
        return false;
    }

    public boolean isForeground() {
        return mIsForeground;
    }
}
