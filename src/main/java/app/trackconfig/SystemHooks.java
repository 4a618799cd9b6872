package app.trackconfig;

import android.app.Application;

import app.activity.ActivityTracker;

/**
 * Starts the app-wide hooks: the activity tracker and the track context of the app id.
 */
public class SystemHooks {
    private static final ActivityTracker ACTIVITY_TRACKER = new ActivityTracker();

    public static void install(Application application) {
        ACTIVITY_TRACKER.register(application);
        // Creates the track context for "30060" at start, ahead of any event sent under that id.
        TrackContext.getOrCreate("30060", application, null);
    }
}
