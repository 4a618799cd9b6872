/*
 * Holds one app with a time window: package name, version name and code, start and end time. parse
 * builds it from JSON and derives pkgNameAndVersion, and toPackageInfo reduces it to an
 * ExceptionLogItem.
 */
package diagnostics.model;

import java.util.Objects;

import com.google.gson.Gson;

public class ImportantApp {

    public String pkgNameAndVersion;
    public long endTime;
    public long startTime;
    public String pkgName;
    public String versionName;
    public long versionCode;

    /**
     * Returns null when Gson yields no object; malformed JSON is not caught here. The derived key
     * is filled only on this path.
     */
    public static ImportantApp parse(String jsonContent) {
        ImportantApp iaEntity = new Gson().fromJson(jsonContent, ImportantApp.class);
        if (iaEntity == null) {
            return null;
        }
        iaEntity.refreshPkgNameAndVersion();
        return iaEntity;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ImportantApp that = (ImportantApp) object;
        // The derived pkgNameAndVersion is left out, since it follows from the compared name and
        // version fields.
        return versionCode == that.versionCode && Objects.equals(pkgName, that.pkgName)
            && Objects.equals(versionName, that.versionName)
            && startTime == that.startTime
            && endTime == that.endTime;
    }

    private void refreshPkgNameAndVersion() {
        // For example pkgName "pkg", versionName "1.2" and versionCode 12 give "pkg_1.2_12"; null
        // parts appear as "null".
        this.pkgNameAndVersion = pkgName + "_" + versionName + "_" + versionCode;
    }

    public ExceptionLogItem toPackageInfo() {
        return new ExceptionLogItem(pkgName, versionName, versionCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pkgName, versionName, versionCode, startTime, endTime);
    }

    @Override
    public String toString() {
        return "ImportantAppEntity{" + "pkgNameAndVersion='" + pkgNameAndVersion + '\'' + ", endTime=" + endTime
            + ", startTime=" + startTime + ", pkgName='" + pkgName + '\'' + ", versionName='" + versionName + '\''
            + ", versionCode=" + versionCode + '}';
    }
}
