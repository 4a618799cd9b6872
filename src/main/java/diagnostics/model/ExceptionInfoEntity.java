/*
 * Gson model of one crash or ANR event: the affected apps, crash or ANR details, type, time,
 * occurrence count, content id and an optional temporary log file. The constructor allocates only
 * the detail object that matches the event type. buildContent concatenates the parts that identify
 * the exception, which ExceptionInfoBuilder digests into id. equals and hashCode compare crash
 * details, ANR details, event type and app list, leaving out time, count, id and file fields.
 */
package diagnostics.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;

/**
 * App crash and anr information log
 *
 */
public class ExceptionInfoEntity {

    @SerializedName(value = "appInfoList")
    public List<ProcessInfo> appInfoList = new ArrayList<>();
    @SerializedName(value = "crashInfo")
    public CrashDetail crashInfo;
    @SerializedName(value = "anrInfo")
    public ExceptionInfo anrInfo;
    @SerializedName(value = "eventType")
    public String eventType;
    @SerializedName(value = "time")
    public long time;
    @SerializedName(value = "timeZone")
    public String timeZone;
    /**
     * Starts at 1 for a newly created event.
     */
    @SerializedName(value = "count")
    public int count = 1;

    @SerializedName(value = "id")
    public String id;

    // event UUID of the log file, not the exception hash id
    @SerializedName(value = "fileId")
    public String fileId;

    @SerializedName(value = "filePath")
    public String filePath;

    /**
     * eventType must not be null, as a switch on a null String throws NullPointerException.
     * Unknown types leave both detail objects null, so callers that set crash or ANR fields need
     * one of the four listed types.
     */
    public ExceptionInfoEntity(String eventType) {
        this.eventType = eventType;
        switch (eventType) {
            case "app_anr_start":
            case "anr":
                this.anrInfo = new ExceptionInfo();
                this.crashInfo = null;
                break;
            case "native_crash":
            case "java_crash":
                this.crashInfo = new CrashDetail();
                this.anrInfo = null;
                break;
            default:
                this.anrInfo = null;
                this.crashInfo = null;
                CrashLog.warn("ExceptionInfo", "Undefined event type:" + eventType);
                break;
        }
    }

    public void clearTempFile() {
        // With no path there is nothing to delete, so only the file id is cleared.
        if (this.filePath == null) {
            this.fileId = null;
            CrashLog.debug("ExceptionInfo", "no temp file to clear!");
            return;
        }
        boolean isSuccess = FileUtils2.deleteRecursively(new File(this.filePath));
        if (isSuccess) {
            CrashLog.debug("ExceptionInfo", "delete temp file:" + filePath + " successful !");
        } else {
            CrashLog.warn("ExceptionInfo", "delete temp file:" + filePath + " failed !");
            // After a failed delete both path and file id stay set, so the file is still
            // referenced.
            return;
        }
        this.filePath = null;
        this.fileId = null;
    }

    /**
     * Concatenates the crash trace (filtered for native crashes), the ANR trace, the event type
     * and each app's buildKey in that order; changing the order or parts changes every computed
     * id. Null detail objects add nothing.
     */
    public String buildContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(crashInfo == null ? "" : crashInfo.getStackTrace(eventType));
        sb.append(anrInfo == null ? "" : anrInfo.getStackTrace());
        sb.append(eventType);
        if (appInfoList != null) {
            for (ProcessInfo info : appInfoList) {
                sb.append(info.buildKey());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ExceptionInfoEntity that = (ExceptionInfoEntity) object;
        // Time, count, timeZone, id, fileId and filePath are not compared, so repeated occurrences
        // of the same exception in the same apps are equal.
        return Objects.equals(crashInfo, that.crashInfo) && Objects.equals(anrInfo, that.anrInfo)
            && Objects.equals(eventType, that.eventType) && Objects.equals(appInfoList, that.appInfoList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(crashInfo, anrInfo, eventType, appInfoList);
    }

    @Override
    public String toString() {
        return "ExceptionInfo{" + "appInfoList=" + appInfoList + ", crashInfo=" + crashInfo + ", anrInfo=" + anrInfo
            + ", eventType='" + eventType + '\'' + ", time=" + time + ", timeZone='" + timeZone + '\'' + ", count="
            + count + ", fileId='" + fileId + '\'' + ", filePath='" + filePath + '\'' + '}';
    }
}
