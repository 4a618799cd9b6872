/*
 * Small Gson-serialized pair of business and profile strings. The one-argument constructor
 * supplies a fixed business name.
 */
package app.selbevio;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public final class AbTestConfig {
    @SerializedName("business")
    public String business;
    @SerializedName("profile")
    public String profile;

    public AbTestConfig(String profile) {
        this("sys_beta_abtest_config", profile);
    }

    public AbTestConfig(String business, String profile) {
        this.business = business;
        this.profile = profile;
    }

    public String toJson() {
        // Fields are written under their SerializedName keys, for example
        // {"business":"sys_beta_abtest_config","profile":"p"}. Gson omits null fields by default.
        return new Gson().toJson(this);
    }
}
