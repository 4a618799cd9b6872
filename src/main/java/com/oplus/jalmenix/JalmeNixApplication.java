/*
 * Application subclass that keeps a static reference to itself and starts the app's subsystems in
 * a fixed order during onCreate.
 */
package com.oplus.jalmenix;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import app.trackconfig.SystemHooks;

import com.oplus.jalmenix.compat.OplusWhiteListManagerWrapper;

import startup.CrashBoxStartup;

import app.crash.util.CommonUtils;
import app.crash.util.FeatureSwitchHelper;

public class JalmeNixApplication extends Application {
    private static JalmeNixApplication sInstance;

    @Override // android.content.ContextWrapper
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set in attachBaseContext, which runs before onCreate, so getInstance returns non-null
        // from then on.
        sInstance = this;
    }

    @Override // android.app.Application
    public void onCreate() {
        // The uptime is read before super.onCreate, so the elapsed time passed to logSlowOperation
        // covers every init step.
        long start = SystemClock.uptimeMillis();
        super.onCreate();
        CrashHandler.getInstance(this).install();
        FeatureSwitchHelper.getInstance().loadSwitches(this, "full");
        OplusWhiteListManagerWrapper.getInstance().init(this);
        SystemHooks.install(this);
        LogUploadManager.getInstance().init(this);
        JalmeNixManager.getInstance(this).init();
        CrashBoxStartup.init(this);
        CommonUtils.logSlowOperation(start, 50L, "Application.onCreate: end.");
    }

    public static JalmeNixApplication getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before attachBaseContext has set sInstance.
        return sInstance.getApplicationContext();
    }
}
