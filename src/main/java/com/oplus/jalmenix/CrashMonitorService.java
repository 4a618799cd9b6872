/*
 * Background service that checks, when created, whether the profiles were last queried more than a
 * day ago; if so it queues loader tasks for them, and then it listens for the ROM update success
 * broadcast. onCreate must set the context before initRusUpdate runs, and onDestroy unregisters
 * the receiver that onCreate registered. Binding is refused, starts are not sticky, and dumpsys
 * output goes to JalmeNixManager.
 */
package com.oplus.jalmenix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.format.DateUtils;

import app.selbevio.ModuleProfile;
import app.selbevio.SelbeVioConfig;
import app.selbevio.ProfileLoaderTask;
import app.selbevio.RusUpdateReceiver;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.TaskDispatcher;
import app.crash.util.UserTypeUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class CrashMonitorService extends Service {
    private Context context;
    private final BroadcastReceiver romUpdateReceiver = new RusUpdateReceiver();

    private void initRusUpdate() {
        if (needUpdateRus()) {
            CrashLog.debug("CrashMonitorService", "The Rus data is need to update.");
            TaskDispatcher.execute(new ProfileLoaderTask<>(this.context, "sys_anr_dumpstate_profile", SelbeVioConfig.class));
            // The second profile loads only when shouldDump accepts the current user; otherwise
            // the build flag and user type are logged.
            if (UserTypeUtils.shouldDump(this.context)) {
                TaskDispatcher.execute(new ProfileLoaderTask<>(this.context, "sys_beta_abtest_config", ModuleProfile.class));
            } else {
                CrashLog.warn("CrashMonitorService", "Do nothing for isPREVersion:" + UserTypeUtils.isPreBuild() + " Current user type:" + UserTypeUtils.getUserType(this.context));
            }
        }
        IntentFilter intentFilter = new IntentFilter("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        // The receiver is registered whether or not an update was queued. Senders must hold the
        // named permission, and the null handler means onReceive runs on the main thread.
        this.context.registerReceiver(this.romUpdateReceiver, intentFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", null);
    }

    // True when the last RUS query is more than a day old.
    private boolean needUpdateRus() {
        SharedPreferences sharedPreferences = CommonUtils.getCommonPrefs(this.context);
        // A missing key reads as 0, so the interval is the whole current clock value and an update
        // is requested. If exactly 86,400,000 ms have passed, that equals DAY_IN_MILLIS and is not
        // greater, so the update waits one more millisecond.
        long oldTimeStamp = sharedPreferences.getLong("query_rus_timestamp", 0L);
        long intervalTime = System.currentTimeMillis() - oldTimeStamp;
        CrashLog.debug("CrashMonitorService", "needUpdateRusFromDB: oldTimeStamp=" + oldTimeStamp + ", intervalTime=" + intervalTime);
        return intervalTime > DateUtils.DAY_IN_MILLIS;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        initRusUpdate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        this.context.unregisterReceiver(this.romUpdateReceiver);
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        JalmeNixManager.getInstance(this).dispatchCommand(fd, writer, args);
    }
}
