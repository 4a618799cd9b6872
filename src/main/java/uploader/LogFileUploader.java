package uploader;

import android.content.Context;

import app.core.BatchCallback;
import app.crash.util.CommonUtils;
import app.upload.FileUploadScheduler;
import app.upload.UploadResult;
import app.upload.UploadTask;

import com.cloud.sdk.cloudstorage.upload.CloudStorageManager;
import com.oplus.jalmenix.UploadCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs each enqueued request through the EAP check, the cloud-storage upload and the upload-complete
 * report, and keeps its scheduler until the request ends, so upload(requestId) can stop it.
 */
public class LogFileUploader {
    /**
     * Volatile, so the double-checked creation in getInstance never hands out a half-built
     * instance.
     */
    private static volatile LogFileUploader instance;

    /**
     * A concurrent map, because enqueue, the batch callbacks and cancel can reach it from
     * different threads.
     */
    private final Map<String, FileUploadScheduler> schedulers = new ConcurrentHashMap<>();
    /**
     * Volatile, so enqueue on another thread sees the config that init set.
     */
    private volatile UploaderConfig config;

    public static LogFileUploader getInstance(Context context) {
        if (instance == null) {
            synchronized (LogFileUploader.class) {
                if (instance == null) {
                    instance = new LogFileUploader();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the cloud-storage options before the SDK first reads them.
     */
    public void init(Context context, UploaderConfig config) {
        CloudStorageManager.SdkOptions options = CloudStorageManager.INSTANCE.getSdkOptions$cloud_storage_sdk_release();
        options.setContext$cloud_storage_sdk_release(context);
        options.setServerHost$cloud_storage_sdk_release(config.getCloudStorageHost());
        // The config is set last, so enqueue keeps returning false until the SDK options are in
        // place.
        this.config = config;
    }

    /**
     * Returns false, and starts nothing, while the uploader is not initialised or not enabled.
     */
    public boolean enqueue(Context context, String requestId, int businessId, List<UploadTask> tasks, UploadCallback callback) {
        if (config == null || !config.isEnabled()) {
            return false;
        }
        FileUploadScheduler scheduler = new FileUploadScheduler(context);
        // The scheduler is registered before checkUploadStatus starts. That lets cancel find it,
        // and a callback that fires at once still removes it. A repeated requestId replaces the
        // earlier scheduler in the map.
        schedulers.put(requestId, scheduler);
        scheduler.checkUploadStatus(CommonUtils.getNetworkType(context), tasks, new BatchCallback() {
            @Override
            public void onResults(List<UploadResult> results) {
                // The entry is removed before the caller hears the result, so a later cancel for
                // this request finds nothing to stop.
                schedulers.remove(requestId);
                callback.onSuccess(results);
            }

            @Override
            public void onError(int code, String message, List<UploadTask> failed) {
                schedulers.remove(requestId);
                callback.onFailure(code, message, failed);
            }
        });
        return true;
    }

    /**
     * Called when the upload worker gives up on a request: stops its calls and uploads still
     * under way.
     */
    public void cancel(String requestId) {
        // This is null when the request has already ended or was never enqueued, and then nothing
        // is stopped.
        FileUploadScheduler scheduler = schedulers.remove(requestId);
        if (scheduler != null) {
            scheduler.cancelAll();
        }
    }
}
