/*
 * Keeps at most one default-network callback registered, held in a static field that scheduleCheck
 * and cancel share under the class lock. On each connection the callback bumps the connection
 * count while CTA is enabled, and it unregisters itself once CTA is allowed.
 */
package cta;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;

/**
 * While the CTA gate is on, counts each network connection until the gate opens.
 */
public class CtaCheckScheduler {
    private static final String TAG = "CtaCheckScheduler";

    private static ConnectivityManager.NetworkCallback sCallback;

    /**
     * Registers the connection count once; it unregisters itself when the gate is found open.
     */
    public static synchronized void scheduleCheck(Context context) {
        // A callback that is already registered means there is nothing to do until cancel clears
        // it.
        if (sCallback != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        ConnectivityManager connectivityManager = appContext.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            CrashLog.warn(TAG, "ConnectivityManager is null.");
            return;
        }
        sCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The count is raised before the gate is checked, so the connection that finds the
                // gate open is still counted if CTA is enabled.
                if (CommonUtils.isCtaEnabled(appContext)) {
                    CommonUtils.increaseConnectionTimes(appContext);
                }
                if (CommonUtils.isCtaAllowed(appContext)) {
                    CrashLog.debug(TAG, "CTA gate is open, stop counting connections.");
                    cancel(connectivityManager, this);
                }
            }
        };
        connectivityManager.registerDefaultNetworkCallback(sCallback);
        CrashLog.debug(TAG, "CTA check scheduled.");
    }

    private static synchronized void cancel(ConnectivityManager connectivityManager,
                                            ConnectivityManager.NetworkCallback callback) {
        // Only the callback still recorded is unregistered and cleared, so a stale callback cannot
        // remove a newer registration.
        if (sCallback == callback) {
            connectivityManager.unregisterNetworkCallback(callback);
            sCallback = null;
        }
    }
}
