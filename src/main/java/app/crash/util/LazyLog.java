package app.crash.util;

import java.util.function.Supplier;

/**
 * Logs a message that is costly to build, building it only when logging is on.
 */
public final class LazyLog {
    private LazyLog() {
    }

    public static void log(String tag, Supplier<String> message) {
        // Nothing is built when CrashLog is off; the supplier runs at most once per call.
        if (CrashLog.isEnabled()) {
            CrashLog.warn(tag, message.get());
        }
    }
}
