/*
 * Captures the text after an "Activity: " prefix. consume claims only such lines, and each later
 * match overwrites the stored activity, which stays null until one appears.
 */
package app.anr;

import app.crash.util.CrashLog;

public class ActivityLineFilter implements LineFilter {
    private String activity;

    @Override
    public boolean consume(String line) {
        if (line.startsWith("Activity: ")) {
            activity = line.substring("Activity: ".length());
            CrashLog.debug("IFilter", "activity: " + activity);
            return true;
        }
        return false;
    }

    public String getActivity() {
        return activity;
    }
}
