/*
 * Sets up LogFileUploader once a cloud storage host is configured, and forwards upload requests to
 * it. init checks the host, then runs the real setup on TaskDispatcher's executor. That setup
 * initializes feature flags and URL config and passes an UploaderConfig with hosts, region and the
 * enabled flag to the uploader.
 */
package com.oplus.jalmenix;

import android.content.Context;
import android.text.TextUtils;

import app.device.FeatureUtils;
import app.device.HttpUrlConfig;
import app.crash.util.CrashLog;

import app.crash.util.FeatureSwitchHelper;
import app.crash.util.RegionCache;
import app.crash.util.TaskDispatcher;

import app.upload.UploadTask;

import uploader.LogFileUploader;
import uploader.UploaderConfig;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class LogUploadManager {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile LogUploadManager instance;

    public static LogUploadManager getInstance() {
        if (instance == null)
            synchronized (LogUploadManager.class) {
                if (instance == null)
                    instance = new LogUploadManager();
            }
        return instance;
    }

    private void initInternal(Context context) throws ExecutionException, InterruptedException {
        // Fails with NullPointerException before any global setup runs.
        Objects.requireNonNull(context);
        FeatureUtils.getInstance().init(context);
        // HttpUrlConfig is initialized before its host getters are read just below.
        HttpUrlConfig.init(context, null, null, null);
        UploaderConfig uc = new UploaderConfig();
        uc.setCloudStorageHost(HttpUrlConfig.getCloudStorageHost(context));
        uc.setEapHost(HttpUrlConfig.getEapHost(context));
        uc.setEnabled(true);
        uc.setRegion(RegionCache.getRegion());
        CrashLog.warn("LogFileUploaderWrapper", "LogFileUploaderWrapper is initInternal.");
        LogFileUploader.getInstance(context).init(context.getApplicationContext(), uc);
    }

    private void initInternalSafely(Context context) {
        try {
            initInternal(context);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void init(final Context context) {
        // This host comes from FeatureSwitchHelper, while initInternal takes its hosts from
        // HttpUrlConfig. An empty value skips setup entirely.
        if (TextUtils.isEmpty(FeatureSwitchHelper.getInstance().getCloudStorageHost())) {
            CrashLog.warn("LogFileUploaderWrapper", "Storage host url is empty, can't initInternal.");
            return;
        }
        TaskDispatcher.getExecutor().execute(() -> LogUploadManager.this.initInternalSafely(context));
    }

    public void upload(Context context, String tag) {
        // Cancels the uploader's work registered under tag; nothing is queued here.
        LogFileUploader.getInstance(context).cancel(tag);
    }

    public boolean enqueueUpload(Context context, String type, int maxCount, List<UploadTask> tasks, UploadCallback callback) {
        // Returns the uploader's own enqueue result, with maxCount, tasks and callback passed
        // through unchanged.
        return LogFileUploader.getInstance(context).enqueue(context, type, maxCount, tasks, callback);
    }
}
