/*
 * Gson-serializable snapshot of a dump version, state and focus app list, built by
 * SelbeVioConfig.toSnapshot from the full config.
 */
package app.selbevio;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class AnrDumpProfile {
    @SerializedName("version")
    public long version;
    @SerializedName("dumpState")
    public int dumpState;
    @SerializedName("focusAppList")
    public List<String> focusAppList;

    public AnrDumpProfile(long ver, int state, List<String> list) {
        version = ver;
        dumpState = state;
        // The list is kept by reference, so later changes to it appear in the toJson output.
        focusAppList = list;
    }
    public String toJson() {
        return new Gson().toJson(this);
    }
}
