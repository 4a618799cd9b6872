/*
 * Keeps one tracking context per token, each holding the package, version and app name used when
 * reporting. getOrCreate looks a token up in a static map and, on first use, builds a context for
 * it. That context's config is read from PackageManager when none is given, or completed from
 * AppInfoUtil where its fields are empty. If the package lookup fails, the shared default config
 * is stored, and getConfig retries the lookup on each later call until it succeeds.
 */
package app.trackconfig;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.trackutil.AppInfoUtil;
import app.crash.util.LazyLog;

/**
 * context上下文
 *
 */
public class TrackContext {
    private static final String TAG = "OTrackContext";
    /*reserved field*/
    private final String instanceName;
    private final Context context;
    /**
     * track config
     */
    private TrackConfig config;

    /*Config storage map*/
    private static Map<String, TrackContext> contexts = new HashMap<>();

    private TrackContext(final String token, final Context context, final TrackConfig config) {
        this.instanceName = token;
        this.context = context;
        // A null config means all three names come from the package. A supplied config is kept as
        // the same object and its empty fields are filled in place, so the caller's instance is
        // changed.
        if (config == null) {
            this.config = loadPackageConfig(context);
        } else {
            this.config = fillMissingConfig(context, config);
        }
    }

    private TrackConfig loadPackageConfig(Context appContext) {
        final PackageManager packageManager;
        PackageInfo packageInfo = null;

        packageManager = appContext.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LazyLog.log(TAG, TrackContext::createDefaultConfigMessage);
        }

        // NameNotFoundException leaves packageInfo null. Returning the shared DEFAULT_CONFIG,
        // whose names are empty, marks the failure so that getConfig can retry.
        if (packageInfo == null) {
            return TrackConfig.DEFAULT_CONFIG;
        }

        return new TrackConfig.Builder()
                .setPackageName(packageInfo.packageName)
                .setVersionName(packageInfo.versionName)
                .setAppName(
                        packageInfo.applicationInfo
                                .loadLabel(packageManager)
                                .toString()
                )
                .build();
    }

    private TrackConfig fillMissingConfig(Context appContext, final TrackConfig config) {
        if (TextUtils.isEmpty(config.getPackageName())) {
            config.setPackageName(AppInfoUtil.getPackageName(appContext));
        }
        if (TextUtils.isEmpty(config.getVersionName())) {
            config.setVersionName(AppInfoUtil.getVersionName(appContext));
        }
        if (TextUtils.isEmpty(config.getAppName())) {
            config.setAppName(AppInfoUtil.getAppName(appContext));
        }
        return config;
    }

    /**
     * Get or create TrackContext
     *
     * @param token     identifies the app
     * @param appContext Context
     * @param config    config
     * @return TrackContext
     */
    public static synchronized TrackContext getOrCreate(String token, final Context appContext, final TrackConfig config) {

        // The whole lookup-then-put runs under the class lock, and findInstance takes the same
        // lock, so only one thread at a time touches the plain HashMap. For a token that already
        // exists, the config passed by a later caller is ignored.
        TrackContext instance = findInstance(token);
        if (instance == null) {
            instance = new TrackContext(token, appContext, config);
            contexts.put(token, instance);
        }

        return instance;
    }


    /**
     * retrieve track config details
     */
    public TrackConfig getConfig() {
        // TrackConfig shows no equals override, so this is an identity check against the default
        // object.
        if (TrackConfig.DEFAULT_CONFIG.equals(config)) {
            config = loadPackageConfig(context);
        }
        return config;
    }

    /**
     * find the instance by key
     *
     * @param token identifies the app
     * @return TrackContext
     */
    public static synchronized TrackContext findInstance(String token) {
        return contexts.get(token);
    }


    private static String createDefaultConfigMessage() {
        return "createDefaultConfig PackageManager.NameNotFoundException.";
    }
}
