/*
 * Listens for the ROM-update-success broadcast and reads the list of updated config names from its
 * string-list extra. If the dumpstate profile is listed, it dispatches a ProfileLoaderTask for
 * SelbeVioConfig. Otherwise, if the AB test config is listed and UserTypeUtils.shouldDump allows
 * it, it dispatches one for ModuleProfile.
 */
package app.selbevio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.crash.util.CrashLog;
import app.crash.util.TaskDispatcher;
import app.crash.util.UserTypeUtils;
import app.crash.util.CommonUtils;

import java.util.List;

public class RusUpdateReceiver extends BroadcastReceiver {
    /**
     * The action and extra names must match what the sender of the broadcast uses, or onReceive
     * silently does nothing.
     */
    private static final String ROM_UPDATE_CONFIG_SUCCESS = "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
    private static final String ROM_UPDATE_CONFIG_LIST_NAME = "ROM_UPDATE_CONFIG_LIST";
    private static final String SYS_ANR_DUMPSTATE_PROFILE = "sys_anr_dumpstate_profile";
    private static final String SYS_BETA_ABTEST_CONFIG = "sys_beta_abtest_config";

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions reaching this receiver are ignored.
        if (ROM_UPDATE_CONFIG_SUCCESS.equals(action)) {
            final List<String> fileNames = intent.getStringArrayListExtra(ROM_UPDATE_CONFIG_LIST_NAME);
            // A success broadcast without the list is logged at info level and dropped.
            if (fileNames == null) {
                CrashLog.info("RusUpdateReceiver", "Broadcast with action:" + action + " without extra value:" + ROM_UPDATE_CONFIG_LIST_NAME);
                return;
            }
            // The branches are exclusive: if both names are listed in one broadcast, only the
            // dumpstate profile is loaded.
            if (fileNames.contains(SYS_ANR_DUMPSTATE_PROFILE)) {
                TaskDispatcher.dispatch(new ProfileLoaderTask<>(context, SYS_ANR_DUMPSTATE_PROFILE, SelbeVioConfig.class));
            } else if (fileNames.contains(SYS_BETA_ABTEST_CONFIG)) {
                CrashLog.warn("RusUpdateReceiver","getRegionMark:"+CommonUtils.getRegion());
                // When dumping is not allowed, the AB config is skipped and the pre-build flag and
                // user type are logged for diagnosis.
                if (UserTypeUtils.shouldDump(context)) {
                    TaskDispatcher.dispatch(new ProfileLoaderTask<>(context, SYS_BETA_ABTEST_CONFIG, ModuleProfile.class));
                } else {
                    CrashLog.warn("RusUpdateReceiver","Do nothing for isPREVersion:" + UserTypeUtils.isPreBuild() +
                            " Current user type:" + UserTypeUtils.getUserType(context));
                }
            }
        } 
    }
}
