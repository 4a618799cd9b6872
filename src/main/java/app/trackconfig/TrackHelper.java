package app.trackconfig;

import android.content.Context;

import java.util.Map;

import app.crash.util.CrashLog;
import standin.StatisticsService;

/**
 * Sends statistics events to the device's statistics service.
 */
public class TrackHelper {
    private static final String TAG = "TrackHelper";

    /**
     * Sends one event under the identity of the app id's track context.
     *
     * @return whether the statistics service accepted the event
     */
    public static boolean uploadEvent(Context context, String appId, String logTag, String eventId,
                                      Map<String, String> data) {
        // The package, version and app name sent come from the app id's track config, not from the
        // given context.
        TrackConfig config = TrackContext.getOrCreate(appId, context, null).getConfig();
        boolean accepted = StatisticsService.onEvent(appId, logTag, eventId, data,
                config.getPackageName(), config.getVersionName(), config.getAppName());
        // The event data is written to the debug log in full.
        CrashLog.debug(TAG, "uploadEvent appId=" + appId + ", logTag=" + logTag + ", eventId=" + eventId
                + ", accepted=" + accepted + ", data=" + data);
        // A rejected event is only logged here; nothing sends it again.
        return accepted;
    }
}
