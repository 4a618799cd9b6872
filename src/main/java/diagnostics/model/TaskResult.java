/*
 * Mutable state code and message for a task, starting at 0 and "init state".
 */
package diagnostics.model;

import app.crash.util.CrashLog;

/**
 * task result model
 *
 */

public class TaskResult {
    public int stateCode;
    public String stateMessage;

    public TaskResult() {
        this(0, "init state");
    }

    /**
     * Replaces only the message and logs it as a warning under the given tag; stateCode keeps its
     * value.
     */
    public void updateState(String tag, String msg) {
        this.stateMessage = msg;
        CrashLog.warn(tag, msg);
    }

    public TaskResult(int stateCode, String stateMessage) {
        this.stateCode = stateCode;
        this.stateMessage = stateMessage;
    }
}
