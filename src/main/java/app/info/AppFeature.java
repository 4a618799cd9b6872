/*
 * Process-wide singleton that resolves the server host from system settings, choosing the
 * pre-release or release key by the flag given to init.
 */
package app.info;

import android.content.Context;
import android.text.TextUtils;

import app.crash.util.CrashLog;
import app.crash.util.SettingsUtil;

/**
 * application feature
 */
public class AppFeature {
    /**
     * context
     */
    private Context context;

    /**
     * host
     */
    private String host;

    /**
     * pre release
     */
    private boolean preRelease;

    private boolean initialized;

    /**
     * Before init this returns an empty string, so a client built then gets a bare path. A
     * non-empty host is cached and returned from then on, even after a later init with another
     * flag; an empty settings value is not cached and is read again on every call.
     */
    public String getHost() {
        if (!initialized) {
            CrashLog.warn("AppFeatureHelper", "App feature has not been initialized!");
            return "";
        }

        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        if (preRelease) {
            host = SettingsUtil.getString(context.getContentResolver(),
                    "com.oplus.eap.pre_host", "");
        } else {
            host = SettingsUtil.getString(context.getContentResolver(),
                    "com.oplus.eap.release_host", "");
        }
        return host;
    }

    public void init(Context context, boolean preRelease) {
        this.context = context.getApplicationContext();
        this.preRelease = preRelease;
        this.initialized = true;
    }

    private AppFeature() {
    }

    public static AppFeature getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static AppFeature instance = new AppFeature();
    }
}
