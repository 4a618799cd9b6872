/*
 * Gson-mapped module configuration with a state and version, which ProfileLoaderTask hands to
 * ProfileUtils.updateAbConfigProfile. userType and userTypeSwitch have no initializer, so they
 * stay 0 when their keys are missing.
 */
package app.selbevio;

import java.util.Collections;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public final class ModuleProfile {
    @SerializedName("moduleConfig")
    public List<Object> moduleConfig = Collections.emptyList();
    @SerializedName("state")
    public int state = 0;
    @SerializedName("version")
    public long version = 0;

    @SerializedName("userType")
    public int userType;
    @SerializedName("userTypeSwitch")
    public int userTypeSwitch;


    public String toJson() {
        return new Gson().toJson(this);
    }
}
