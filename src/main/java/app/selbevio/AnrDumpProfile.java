package app.selbevio;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Snapshot of version, dump state and focus app list, serialized with Gson.
 */
public class AnrDumpProfile {
    @SerializedName("version")
    public long version;
    @SerializedName("dumpState")
    public int dumpState;
    @SerializedName("focusAppList")
    public List<String> focusAppList;

    public AnrDumpProfile(long version, int dumpState, List<String> focusAppList) {
        this.version = version;
        this.dumpState = dumpState;
        this.focusAppList = focusAppList;
    }
    public String toJson() {
        return new Gson().toJson(this);
    }
}
