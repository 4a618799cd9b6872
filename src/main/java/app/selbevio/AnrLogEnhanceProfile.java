/*
 * Gson-mapped settings for one ANR log-enhancement entry, held in a list by SelbeVioConfig. The
 * default constructor runs before fields are filled, so any key missing from the JSON keeps the
 * initializer value shown here.
 */
package app.selbevio;

import com.google.gson.annotations.SerializedName;

public class AnrLogEnhanceProfile {
    @SerializedName("anrType")
    public String anrType = "";
    @SerializedName("anrProcess")
    public String anrProcess = "";
    @SerializedName("anrPackage")
    public String anrPackage = "";
    @SerializedName("dumpLogType")
    public long dumpLogType = 0;
    @SerializedName("logLevel")
    public int logLevel = 0;
    @SerializedName("logFactor")
    public double logFactor = 0D;
    @SerializedName("logEpic")
    public int logEpic = 0;
    @SerializedName("logPrivate")
    public int logPrivate = 0;
    @SerializedName("logPermission")
    public boolean logPermission = false;
}
