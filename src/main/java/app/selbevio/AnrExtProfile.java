/*
 * Pairs a package name with a log flag for JSON output through Gson. toString gives a readable
 * form for logs.
 */
package app.selbevio;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class AnrExtProfile {

    @SerializedName("anrPkgName")
    public String anrPkgName;
    @SerializedName("logFlag")
    public long logFlag;

    public AnrExtProfile(String anrPkgName, long logFlag) {
        this.anrPkgName = anrPkgName;
        this.logFlag = logFlag;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        // For example, package "com.x" with flag 3 gives AnrExtProfile{anrPkgName='com.x',
        // logFlag=3}.
        return "AnrExtProfile{"
                + "anrPkgName='" + anrPkgName + '\''
                + ", logFlag=" + logFlag
                + '}';
    }
}
