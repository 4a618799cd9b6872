/*
 * Process-wide singleton that start fills with the context, builder and result callback, then uses
 * to initialize configuration, profile, cloud-config core, optional task polling and credentials.
 * Later, dispatch hands task result lists to the callback on the main thread. start must run
 * before dispatch, because the handler is created there. The fields are public and can be replaced
 * by any caller.
 */
package app.cloudconfig.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.oplus.cloudconfig.config.polling.EapTaskFetchService;

import java.util.List;

import common.AppGlobals;
import app.info.DumpStateProfile;
import app.crash.util.CrashLog;
import core.CloudConfigCore;
import core.ConfigInitializer;
import credential.CredentialManager;
import app.synelix.SyneLixBuilder;
import app.synelix.EapResultCallback;
import app.synelix.EapTaskInfo;

public class InternalManager {

    public Context context;
    public EapResultCallback callback;
    public SyneLixBuilder config;
    public Handler handler;

    private InternalManager() {
    }

    /**
     * singleton
     */
    private static class SingletonHolder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization creates exactly one instance.
         */
        private static InternalManager instance = new InternalManager();
    }

    public static InternalManager getInstance() {
        return SingletonHolder.instance;
    }

    public void start(Context context, SyneLixBuilder config, EapResultCallback callback) {
        CrashLog.debug("InternalManager", "start InternalManager");
        this.callback = callback;
        this.context = context;
        this.config = config;

        AppGlobals.userId = config.getUserId();
        // Bound to the main looper, so results reach the callback on the main thread whatever
        // thread calls dispatch.
        handler = new Handler(Looper.getMainLooper());

        ConfigInitializer.initialize(context);
        DumpStateProfile.load(context);
        CloudConfigCore.getInstance().init(context, config.isRealtime());

        // Task polling starts only when the builder is enabled, and credentials are registered
        // only when it reports valid.
        if (config.isEnabled()) {
            EapTaskFetchService.a(context);
        }

        if (config.isValid()) {
            CredentialManager.getInstance().register(context, config.getAppKey(), config.getAppSecret());
        }
    }

    /**
     * Before start runs, handler is still null here.
     */
    public void dispatch(List<EapTaskInfo> infoList) {
        handler.post(() -> notifyListener(infoList));
    }

    private void notifyListener(List<EapTaskInfo> infoList) {
        // With no callback set, the results are dropped.
        if (callback != null) {
            callback.onResult(infoList);
        }
    }
}
