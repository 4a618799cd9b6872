/*
 * Gson model of ANR details: reason, message, stack trace and component name. Equality and hashing
 * use reason, message and stack trace, so records that differ only in componentName compare equal.
 */
package diagnostics.model;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

import app.crash.util.CommonUtils;

/**
 * exception information log
 *
 */
public class ExceptionInfo {
    @SerializedName(value = "reason")
    public String reason;
    @SerializedName(value = "message")
    public String message;
    @SerializedName(value = "stackTrace")
    public String stackTrace;
    @SerializedName(value = "componentName")
    public String componentName;

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ExceptionInfo that = (ExceptionInfo) object;
        // The stack trace goes through CommonUtils.isStringEqual rather than Objects.equals.
        return Objects.equals(reason, that.reason)
            && Objects.equals(message, that.message)
            && CommonUtils.isStringEqual(stackTrace, that.stackTrace);
    }

    public String getStackTrace() {
        // ExceptionInfoEntity.buildContent uses this raw trace when the id digest is built.
        return stackTrace;
    }

    @Override
    public int hashCode() {
        return Objects.hash(reason, message, stackTrace);
    }

    @Override
    public String toString() {
        return "AnrInfo{" + "reason='" + reason + '\'' + ", message='" + message + '\'' + ", stackTrace='" + stackTrace
            + '\'' + '}';
    }
}
