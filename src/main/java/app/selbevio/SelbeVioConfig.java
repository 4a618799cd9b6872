/*
 * Gson-mapped profile holding ANR dump settings, log-enhancement entries and third-party exception
 * reporting options. ProfileLoaderTask parses it and passes it to
 * ProfileUtils.updateAnrDumpProfile. AnrExtUpdateTask rewrites it after clearing anrPkgName and
 * logFlag. Field initializers supply the values for keys that are absent from the JSON.
 */
package app.selbevio;

import diagnostics.model.ThirdExceptionReport;

import java.util.Collections;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public final class SelbeVioConfig {
    @SerializedName("anrPkgName")
    public String anrPkgName = "";
    @SerializedName("dumpState")
    public int dumpState = 0;
    @SerializedName("focusAppList")
    public List<String> focusAppList = Collections.emptyList();
    @SerializedName("logFlag")
    public long logFlag = 0;
    /**
     * Both this flag and thirdExceptionReport default to true, so a profile without these keys
     * leaves them on.
     */
    @SerializedName("logSwitch")
    public boolean logSwitch = true;
    @SerializedName("version")
    public long version = 0;
    @SerializedName("hasAnrLogEnhanceProfile")
    public boolean hasAnrLogEnhanceProfile = false;
    @SerializedName("newAnrLogEnhanceProfile")
    public List<AnrLogEnhanceProfile> newAnrLogEnhanceProfile = Collections.emptyList();
    @SerializedName("thirdExceptionReport")
    public boolean thirdExceptionReport = true;
    @SerializedName("newThirdExceptionReportInfo")
    public List<ThirdExceptionReport> newThirdExceptionReportInfo = Collections.emptyList();

    public AnrDumpProfile toSnapshot() {
        // Only version, dumpState and focusAppList go into the snapshot, and the list is shared,
        // not copied.
        return new AnrDumpProfile(version, dumpState, focusAppList);
    }

    public List<AnrLogEnhanceProfile> getAnrLogEnhanceProfiles() {
        // Returns the field itself. When the key was absent, it is the immutable empty list, so
        // adding to it throws UnsupportedOperationException.
        return newAnrLogEnhanceProfile;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public List<ThirdExceptionReport> getThirdExceptionReportInfos() {
        return newThirdExceptionReportInfo;
    }
}
