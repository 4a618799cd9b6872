/*
 * Process-wide singleton holding the ANR and crash feature switches read from settings.
 * loadSwitches must run first, because it stores the context that getCloudStorageHost needs. It
 * reads four boolean switches, clears both log-file switches when no cloud storage host is set,
 * and picks the mode. The getters return cached values; the two log-file getters combine their
 * switch with the enabled and active flags.
 */
package app.crash.util;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import app.crash.util.SettingsUtil;

public class FeatureSwitchHelper {

    private Context context;
    private boolean statisticsSwitch = false;
    private boolean logFileSwitch    = false;
    private boolean enabled          = true;
    private boolean nanrSwitch       = false;
    private boolean miniLogSwitch    = false;

    private String mode = "full";
    private boolean active = true;

    /**
     * Holder idiom: the instance is created on the first getInstance call, under
     * class-initialisation locking.
     */
    private static class InstanceHolder {
        private static final FeatureSwitchHelper instance = new FeatureSwitchHelper();
    }

    public void loadSwitches(Context context, String mode) {
        this.context  = context;

        ContentResolver cr = context.getContentResolver();
        statisticsSwitch = SettingsUtil.getBoolean(cr, "com.oplus.eap.anr_crash.statistics.switch", false);
        logFileSwitch    = SettingsUtil.getBoolean(cr, "com.oplus.eap.anr_crash.logfile.switch", false);
        nanrSwitch       = SettingsUtil.getBoolean(cr, "com.oplus.eap.anr_crash.nanr.switch", false);
        miniLogSwitch    = SettingsUtil.getBoolean(cr, "com.oplus.eap.anr_crash.minilogfile.switch", false);

        // A missing or empty host clears both log-file switches, which also keeps the mode from
        // becoming lite.
        if (TextUtils.isEmpty(getCloudStorageHost())) {
            logFileSwitch    = false;
            miniLogSwitch    = false;
        }
        // An open mini-log switch overrides the caller's mode with "lite"; otherwise the passed
        // mode is kept. "full" applies only until the first load.
        this.mode = miniLogSwitch ? "lite" : mode;
    }

    public boolean isAnrExtLogOpen() {
        CrashLog.debug("FeatureSwitchHelper", "isAnrExtLogFileOpen: " + nanrSwitch);
        return nanrSwitch;
    }

    private FeatureSwitchHelper() {
    }


    public static FeatureSwitchHelper getInstance() {
        return InstanceHolder.instance;
    }

    public String getCloudStorageHost() {
        return SettingsUtil.getString(context.getContentResolver(), "com.oplus.eap.cloud_storage_release_host_v3", null);
    }

    public String getMode() {
        return mode;
    }

    public boolean isLogFileOpen() {
        return this.logFileSwitch && this.enabled;
    }

    public boolean isMiniLogFileOpen() {
        return this.miniLogSwitch && this.active;
    }

    public boolean isStatisticsOpen() {
        return statisticsSwitch;
    }

    /**
     * Clearing active makes isMiniLogFileOpen false without reloading settings.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
