package core;

import android.content.Context;

import app.crash.util.UserTypeUtils;
import app.info.AppFeature;
import app.info.AppPackage;

/**
 * Prepares what the EAP client reads: the app's package and the host of its build (pre-release
 * builds use the pre-release host).
 */
public class ConfigInitializer {
    /**
     * Must run before the EAP client is first used, since the client reads these values.
     */
    public static void initialize(Context context) {
        AppPackage.init(context);
        AppFeature.getInstance().init(context, UserTypeUtils.isPreBuild());
    }
}
