/*
 * Gson model whose direct field carries nested JSON, which CalLogEntity.parseDirectFile checks
 * against DumpStateProfile.
 */
package diagnostics.model;

import com.google.gson.annotations.SerializedName;

public class DirectConfig {
    @SerializedName(value = "direct")
    public String direct;
}
