/*
 * Gson model of a list of file ids and a list of scan directories; toString returns the whole
 * object serialized as JSON with keys fidList and scanDirList.
 */
package diagnostics.model;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * File id and scan directory configuration model
 *
 */
public class FidScanConfig {
    @SerializedName(value = "fidList")
    public List<String> fidList;
    @SerializedName(value = "scanDirList")
    public List<String> scanDirList;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
