/*
 * Gson model of a process exit: package, process, app version, ids, exit reason and status,
 * importance, description, timing, stop source, file id and count. Fields without @SerializedName
 * keep their Java names as JSON keys under Gson's defaults. Identity rests on processName, reason,
 * subReason and status: buildKey joins them, and equals and hashCode compare the same four, so
 * exits that differ only in pid, time or app version count as one.
 */
package diagnostics.model;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

import app.crash.util.CommonUtils;

/**
 * Process exit information
 *
 */
public class ExitInfo {
    public String id;

    @SerializedName(value = "packageName")
    public String packageName;

    @SerializedName(value = "processName")
    public String processName;

    /**
     * An empty string here and -1 for the code mark an unknown version when nothing is set.
     */
    @SerializedName(value = "appVersionName")
    public String appVersionName = "";

    @SerializedName(value = "appVersionCode")
    public long appVersionCode = -1L;

    @SerializedName(value = "pid")
    public int pid;

    @SerializedName(value = "uid")
    public int uid;

    @SerializedName(value = "user")
    public int user;

    public int reason;

    public int subReason;

    public int status;

    public int importance;

    public String description;

    public long timestamp;

    public String timezone;

    public String stopSource;
    public String fileId;

    public int count;

    public String buildKey() {
        StringBuilder sb = new StringBuilder();
        // Appends the four values with no separator; for example process "proc", reason 3,
        // subReason 0 and status 9 give "proc309". A null processName appends "null".
        sb.append(processName).append(reason).append(subReason).append(status);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExitInfo exitInfo = (ExitInfo) o;
        // Objects.equals boxes the ints here and compares them by value.
        return Objects.equals(processName, exitInfo.processName) && Objects.equals(reason, exitInfo.reason)
            && Objects.equals(subReason, exitInfo.subReason) && Objects.equals(status, exitInfo.status);
    }

    @Override
    public String toString() {
        return "ExitInfo {"
            + "id='" + id + "'"
            + "packageName='" + CommonUtils.nullToEmpty(packageName) + '\''
            + ", processName='" + CommonUtils.nullToEmpty(processName) + '\''
            + ", appVersionName='" + CommonUtils.nullToEmpty(appVersionName) + '\''
            + ", appVersionCode='" + appVersionCode + '\''
            + ", pid='" + pid + '\''
            + ", uid='" + uid + '\''
            + ", user='" + user + '\''
            + ", reason='" + reason + '\''
            + ", subReason='" + subReason + '\''
            + ", status='" + status + '\''
            + ", importance='" + importance + '\''
            + ", description='" + CommonUtils.nullToEmpty(description) + '\''
            + ", stopsource='" + CommonUtils.nullToEmpty(stopSource) + '\''
            + ", timestamp='" + timestamp + '\''
            + ", timezone='" + CommonUtils.nullToEmpty(timezone) + '\''
            + ", fileId='" + CommonUtils.nullToEmpty(fileId) + '\''
            + ", count='" + count + '}';
    }

    @Override
    public int hashCode() {
        return Objects.hash(processName, reason, subReason, status);
    }
}
