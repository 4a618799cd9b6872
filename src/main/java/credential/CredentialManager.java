package credential;

import android.content.Context;

/**
 * Holds the app credentials the cloud-config client was started with.
 */
public class CredentialManager {
    private static final CredentialManager INSTANCE = new CredentialManager();

    private String appKey;
    private String appSecret;

    public static CredentialManager getInstance() {
        return INSTANCE;
    }

    /**
     * context is not used; a second call replaces both values.
     */
    public void register(Context context, String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }
}
