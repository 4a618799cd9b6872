package app.device;

import android.content.Context;

import app.crash.util.SettingsUtil;
import app.info.AppFeature;

/**
 * Hosts and upload mode of the upload client. Values given to init win; null ones leave the
 * defaults: the hosts from the settings, mode "m0" (CheckApi).
 */
public class HttpUrlConfig {
    private static volatile String cloudStorageHost;
    private static volatile String eapHost;
    /**
     * Volatile so a value set by init on one thread is seen by uploads on others.
     */
    private static volatile String fileUploadMode = "m0";

    public static void init(Context context, String cloudStorageHost, String eapHost, String fileUploadMode) {
        // Hosts are overwritten even with null, which returns them to their defaults; a null mode
        // keeps the current mode.
        HttpUrlConfig.cloudStorageHost = cloudStorageHost;
        HttpUrlConfig.eapHost = eapHost;
        if (fileUploadMode != null) {
            HttpUrlConfig.fileUploadMode = fileUploadMode;
        }
    }

    public static String getCloudStorageHost(Context context) {
        if (cloudStorageHost != null) {
            return cloudStorageHost;
        }
        // No host from init and none in the settings gives null.
        return SettingsUtil.getString(context.getContentResolver(), "com.oplus.eap.cloud_storage_release_host_v3", null);
    }

    public static String getEapHost(Context context) {
        // Read fresh on each call, but ServiceProvider asks only once.
        return eapHost != null ? eapHost : AppFeature.getInstance().getHost();
    }

    public static String getFileUploadModeConfig() {
        return fileUploadMode;
    }
}
