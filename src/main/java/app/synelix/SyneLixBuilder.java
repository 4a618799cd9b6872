/*
 * Fluent settings holder passed to SyneLixProvider.start. Each setter returns the same builder so
 * calls chain. isValid requires both app key and secret to be non-empty. The fields are
 * package-private, so code in this package can read them directly.
 */
package app.synelix;

import android.text.TextUtils;

public class SyneLixBuilder {
    boolean enabled = false;
    boolean immediate = false;
    String appKey = "";
    String appSecret = "";
    String userId = "";
    /**
     * Set by setImmediate and read by isRealtime.
     */
    boolean realtime = false;


    public SyneLixBuilder setAppCredentials(String appKey, String appSecret) {
        // Nulls are accepted here. isValid then returns false, because TextUtils.isEmpty treats
        // null as empty.
        this.appKey = appKey;
        this.appSecret = appSecret;
        return this;
    }

    public SyneLixBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * @param enabled the realtime flag
     * @return this builder
     */
    public SyneLixBuilder setImmediate(boolean enabled) {
        realtime = enabled;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * getUserId
     */
    public String getUserId() {
        return userId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * getRealtime
     */
    public boolean isRealtime() {
        return realtime;
    }

    public boolean isValid() {
        // For example, key "k" with secret "" is invalid, as is any builder on which
        // setAppCredentials was never called.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param userId the user id
     * @return this builder
     */
    public SyneLixBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }
}
