package core;

import android.content.Context;

/**
 * The cloud-config client's state: its context and whether tasks are fetched in real time.
 */
public class CloudConfigCore {
    private static final CloudConfigCore INSTANCE = new CloudConfigCore();

    private Context context;
    private boolean realtime;

    public static CloudConfigCore getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean realtime) {
        // The application context is kept so that no activity is held after it ends.
        this.context = context.getApplicationContext();
        this.realtime = realtime;
    }

    /**
     * null until init is called.
     */
    public Context getContext() {
        return context;
    }

    public boolean isRealtime() {
        return realtime;
    }
}
