/*
 * Gson model of a third-party package name and a signature string; both have built-in defaults
 * that values present in deserialized JSON replace.
 */
package diagnostics.model;

import com.google.gson.annotations.SerializedName;

/**
 * Third-party package name and signature info.
 *
 */

public class ThirdExceptionReport {

    @SerializedName(value = "thirdPackageName")
    public String thirdPackageName = "com.oplus.pay";

    @SerializedName(value = "signatureInfo")
    public String signatureInfo = "b0a9bbfc05eee5e7d0a2c97c030586e15bb3301152078f54473bb82df6d8c818";

}
