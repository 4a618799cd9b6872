/*
 * Gson model of one app in an exception event: package, process, app name, version name and code,
 * component and foreground state. buildKey feeds ExceptionInfoEntity.buildContent and thus the
 * exception id, and equality uses the same four fields as the key.
 */
package diagnostics.model;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

/**
 * package information
 *
 */
public class ProcessInfo {
    @SerializedName(value = "packageName")
    public String packageName;
    @SerializedName(value = "processName")
    public String processName;
    @SerializedName(value = "appName")
    public String appName;
    @SerializedName(value = "versionName")
    public String versionName;
    @SerializedName(value = "versionCode")
    public long versionCode;
    @SerializedName(value = "componentName")
    public String componentName;
    @SerializedName(value = "isForeground")
    public boolean isForeground;

    public String buildKey() {
        // packageName must not be null, since StringBuilder(String) throws NullPointerException on
        // null. For example package "pkg", process "proc", code 12 and name "1.2" give
        // "pkgproc121.2".
        StringBuilder sb = new StringBuilder(packageName);
        sb.append(processName).append(versionCode).append(versionName);
        return sb.toString();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || !getClass().equals(object.getClass())) return false;
        ProcessInfo that = (ProcessInfo) object;
        // appName, componentName and isForeground are not compared, so the same app version in the
        // same process matches whatever its foreground state.
        return Objects.equals(packageName, that.packageName) && Objects.equals(processName, that.processName)
            && versionCode == that.versionCode && Objects.equals(versionName, that.versionName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, processName, versionCode, versionName);
    }

    @Override
    public String toString() {
        return "AppInfo{" + "packageName='" + packageName + '\'' + ", processName='" + processName + '\''
            + ", appName='" + appName + '\'' + ", versionName='" + versionName + '\'' + ", versionCode=" + versionCode
            + ", componentName='" + componentName + '\'' + ", isForeground=" + isForeground + '}';
    }
}
