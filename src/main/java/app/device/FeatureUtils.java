package app.device;

import android.content.Context;

import core.ConfigInitializer;

/**
 * Readies the app's package and feature settings (the EAP host among them) before uploads.
 */
public class FeatureUtils {
    private static final FeatureUtils instance = new FeatureUtils();

    public static FeatureUtils getInstance() {
        return instance;
    }

    /**
     * Must run before ServiceProvider is first built, since that reads the EAP host only once.
     */
    public void init(Context context) {
        ConfigInitializer.initialize(context);
    }
}
