// Stand-in for the device's statistics service, which can't be had here: the app hands it one event at
// a time (app id, log tag, event id, its data and the sender's identity). It keeps each event it accepts
// in `received`, for tests and the host program to read, and accepts an event that names its app id,
// log tag and event id, while it is available.
package standin;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StatisticsService {
    /** The events accepted, oldest first. */
    public static final List<Event> received = new CopyOnWriteArrayList<>();
    private static volatile boolean available = true;

    private StatisticsService() {
    }

    public static final class Event {
        public final String appId;
        public final String logTag;
        public final String eventId;
        public final Map<String, String> data;
        public final String packageName;
        public final String versionName;
        public final String appName;

        Event(String appId, String logTag, String eventId, Map<String, String> data,
              String packageName, String versionName, String appName) {
            this.appId = appId;
            this.logTag = logTag;
            this.eventId = eventId;
            this.data = data;
            this.packageName = packageName;
            this.versionName = versionName;
            this.appName = appName;
        }

        @Override
        public String toString() {
            return appId + "/" + logTag + "/" + eventId + " " + data + " from " + packageName + " "
                    + versionName + " (" + appName + ")";
        }
    }

    /** Returns whether the event was accepted; the data is copied. */
    public static boolean onEvent(String appId, String logTag, String eventId, Map<String, String> data,
                                  String packageName, String versionName, String appName) {
        if (!available || TextUtils.isEmpty(appId) || TextUtils.isEmpty(logTag) || TextUtils.isEmpty(eventId)) {
            return false;
        }
        received.add(new Event(appId, logTag, eventId, data == null ? new HashMap<>() : new HashMap<>(data),
                packageName, versionName, appName));
        return true;
    }

    /** While unavailable, every event is refused and nothing is kept. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }
}
