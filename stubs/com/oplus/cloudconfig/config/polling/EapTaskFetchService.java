// Stand-in for the outside cloud-config SDK's task polling, which no registry serves: it asks the
// EAP server's task endpoint (through the app's own EAP client) for the device's log tasks now and
// then again at each polling period, and hands what it gets to InternalManager.dispatch.
package com.oplus.cloudconfig.config.polling;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.cloudconfig.internal.InternalManager;
import app.crash.util.CrashLog;
import app.info.AppApiClient;
import app.info.AppPackage;
import app.synelix.EapTaskInfo;
import core.CloudConfigCore;

public class EapTaskFetchService {
    /** The task endpoint's path on the EAP host. */
    public static final String TASK_PATH = "/v1/task/fetch";

    private static final ScheduledExecutorService POLLER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "eap-task-poll");
        thread.setDaemon(true);
        return thread;
    });
    private static boolean polling;

    /** Fetches the tasks now and, the first time, starts polling (every minute when real-time, else hourly). */
    public static synchronized void a(Context context) {
        fetch();
        if (!polling) {
            polling = true;
            long period = CloudConfigCore.getInstance().isRealtime() ? 1 : 60;
            POLLER.scheduleWithFixedDelay(EapTaskFetchService::fetch, period, period, TimeUnit.MINUTES);
        }
    }

    private static void fetch() {
        HashMap<String, String> params = new HashMap<>();
        params.put("pkgName", AppPackage.packageName);
        new AppApiClient(TASK_PATH).send(response -> {
            if (response.getCode() != 200 || TextUtils.isEmpty(response.getBody())) {
                CrashLog.warn("EapTaskFetchService", "task fetch failed: " + response.getCode() + " " + response.getMessage());
                return;
            }
            try {
                List<EapTaskInfo> tasks = new Gson().fromJson(response.getBody(), new TypeToken<List<EapTaskInfo>>() {}.getType());
                if (tasks != null && !tasks.isEmpty()) {
                    InternalManager.getInstance().dispatch(tasks);
                }
            } catch (JsonParseException e) {
                CrashLog.warnWithException("EapTaskFetchService", "bad task list", e);
            }
        }, params);
    }
}
