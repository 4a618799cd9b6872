/*
 * Reference-counts stage protect requests for the app's own package through one shared
 * OplusWhiteListManager. init must run first; until then both add and remove only log a warning
 * and return. Each addStageProtect registers protect info again and increments the count.
 * removeStageProtect decrements it and unregisters the package only once the count reaches zero.
 * The connection callback only logs the result.
 */
package com.oplus.jalmenix.compat;

import android.app.OplusWhiteListManager;
import android.content.Context;
import android.os.IBinder;

import com.oplus.app.IOplusProtectConnection;

import app.crash.util.CrashLog;

/**
 * Wrapper of WhiteListManager
 *
 */
public class OplusWhiteListManagerWrapper {

    private static final class InstanceHolder {
        private static final OplusWhiteListManagerWrapper INSTANCE = new OplusWhiteListManagerWrapper();
    }

    private static final String TAG = "OplusWhiteListManagerWrapper";

    //For use addStageProtectInfo
    private Context mContext;
    private String mPackageName;
    private OplusWhiteListManager mOplusWhiteListManager;
    /**
     * Adds not yet matched by removes; it is guarded by the synchronized methods and reset to zero
     * whenever it would drop below.
     */
    private int mProtectCount = 0;

    //Notification for stage protect states change callback interface
    private IOplusProtectConnection mProtectConnection = new IOplusProtectConnection() {
        @Override
        public void onError(int errorId) {
            CrashLog.debug(TAG, "self stage protect error.");
        }

        @Override
        public void onSuccess() {
            CrashLog.debug(TAG, "self stage protect success.");
        }

        @Override
        public void onTimeout() {
            CrashLog.debug(TAG, "self stage protect timeout.");
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    private OplusWhiteListManagerWrapper() {}

    public static OplusWhiteListManagerWrapper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Keeps the application context, not the one passed in, and derives the package name from it;
     * calling init again replaces the manager but leaves the count as it is.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mPackageName = mContext.getPackageName();
        mOplusWhiteListManager = new OplusWhiteListManager(mContext);
    }

    private boolean isInitialized() {
        // Only the manager is checked, since init sets all three fields together.
        return mOplusWhiteListManager != null;
    }

    /**
     * Add a stage protect for this package and count it
     */
    public synchronized void addStageProtect(long timeout) {
        if (!isInitialized()) {
            CrashLog.warn(TAG, "Failed to add the stage protect, because the state is not inital.");
            return;
        }
        // Registers on every call with the new timeout, even when protection is already active.
        mOplusWhiteListManager.addStageProtectInfo(mPackageName, "protect pkg", timeout, mProtectConnection);
        mProtectCount += 1;
        CrashLog.debug(TAG, "Add a stage protect timeout=" + timeout + ", protect count=" + mProtectCount);
    }

    /**
     * Remove stage protect infomation
     */
    public synchronized void removeStageProtect() {
        if (!isInitialized()) {
            CrashLog.warn(TAG, "Failed to remove the stage protect, because the state is not inital.");
            return;
        }
        // Example: two adds then one remove gives count 1 and protection stays; the next remove
        // gives 0 and unregisters. A surplus remove goes to -1, is clamped to 0 and calls
        // removeStageProtectInfo again.
        mProtectCount -= 1;
        if (mProtectCount <= 0) {
            mOplusWhiteListManager.removeStageProtectInfo(mContext.getPackageName());
            mProtectCount = 0;
            CrashLog.debug(TAG, "Remove a stage protect.");
        }
    }
}
