/*
 * Gson model of a crash: exception class, message and stack trace. For native crashes
 * getStackTrace passes the trace through LogSanitizer.filterBacktrace. Equality compares the stack
 * trace with CommonUtils.isStringEqual, while class name and message use Objects.equals.
 */
package diagnostics.model;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

import app.crash.util.CommonUtils;
import app.crash.util.LogSanitizer;

/**
 * crash information log
 *
 */
public class CrashDetail {

    @SerializedName(value = "exceptionClassName")
    public String exceptionClassName;

    @SerializedName(value = "message")
    public String message;

    @SerializedName(value = "stackTrace")
    public String stackTrace;

    /**
     * Only the event type "native_crash" selects the filtered backtrace; any other value, null
     * included, returns the raw trace.
     */
    public String getStackTrace(String eventType) {
        if (!"native_crash".equals(eventType)) {
            return stackTrace;
        } else {
            return LogSanitizer.filterBacktrace(stackTrace);
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        CrashDetail that = (CrashDetail) object;
        return Objects.equals(exceptionClassName, that.exceptionClassName)
            && Objects.equals(message, that.message)
            && CommonUtils.isStringEqual(stackTrace, that.stackTrace);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(exceptionClassName, message, stackTrace);
    }

    @Override
    public String toString() {
        return "CrashInfo{" + "exceptionClassName='" + exceptionClassName + '\'' + ", message='" + message + '\''
            + ", stackTrace='" + stackTrace + '\'' + '}';
    }
}
