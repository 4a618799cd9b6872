/*
 * Gson model of one app's package name, version name and version code, as stored in the JSON array
 * of AnrRecord and produced by ImportantApp.toPackageInfo. Equality and hashing use all three
 * fields.
 */
package diagnostics.model;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

/**
 * Application information contained in abnormal logs
 *
 */
public class ExceptionLogItem {
    @SerializedName(value = "packageName")
    public String packageName;
    @SerializedName(value = "versionName")
    public String versionName;
    @SerializedName(value = "versionCode")
    public long versionCode;

    public ExceptionLogItem(String packageName, String versionName, long versionCode) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ExceptionLogItem that = (ExceptionLogItem) object;
        // A null package or version name matches only another null through Objects.equals.
        return Objects.equals(packageName, that.packageName)
            && Objects.equals(versionName, that.versionName)
            && versionCode == that.versionCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, versionName, versionCode);
    }

    @Override
    public String toString() {
        return "PackageInfo{" + "packageName='" + packageName + '\'' + ", versionName='" + versionName + '\''
            + ", versionCode=" + versionCode + '}';
    }
}
