/*
 * Abstract Runnable that drives one file upload. run first asks the external status check, then
 * validates the file, and only then calls the subclass's execute. Subclasses get the server
 * config, token and AES key, URL building, a progress handler that turns byte counts into a
 * fraction capped at 0.99, and a cancel handler that reports cancelled whenever the status check
 * returns false. Results go back through onProgress, onComplete and onFail to the
 * UploadStatueCallback. onFail rechecks the status, so a stopped upload is reported as a user
 * cancel instead of its original failure.
 */
package com.cloud.sdk.cloudstorage.upload;

import com.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.cloud.sdk.cloudstorage.common.ICheckUploadStatus;
import com.cloud.sdk.cloudstorage.data.ServerConfig;
import com.cloud.sdk.cloudstorage.http.FileSyncModel;
import com.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.cloud.sdk.cloudstorage.internal.ICancelHandler;
import com.cloud.sdk.cloudstorage.internal.IProgressHandler;
import com.cloud.sdk.cloudstorage.utils.FileUtil;
import com.cloud.sdk.cloudstorage.utils.OcsLog;

import java.io.File;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class BaseUploadTask implements Runnable {
    public enum FailType {
        CHECK_STATUE_EXCEPTION,
        TOKEN_EXPIRED,
        SERVER_INFO_EXPIRED,
        FILE_READ_EXCEPTION,
        ENCODE_FILE_EXCEPTION,
        BIG_FILE_INIT_EXCEPTION,
        OTHER_EXCEPTION
    }

    public interface UploadStatueCallback {

        void onProgress(double percent);

        void onComplete(ResponseInfo responseInfo);

        void onFail(FailType type, ResponseInfo responseInfo);
    }

    private static final String TAG = "BaseUploadRequest";

    // Upper bound for progress reported while bytes are still being sent
    private static final double PROGRESS_GAP = 0.99;

    /**
     * Source of the access token and AES key read by token() and aesKey().
     */
    private final ServerConfig serverConfig;

    public final File getFile$cloud_storage_sdk_release() {
        return this.file;
    }

    private final IProgressHandler progressHandler;
    /**
     * Tag keyed by the file's absolute path, handed to FileSyncModel with each request this task
     * sends.
     */
    private final FileSyncModel.ResponseTag mResponseTag;

    protected final ICancelHandler getCancelHandler() {
        return this.cancelHandler;
    }

    private final ICancelHandler cancelHandler;

    private final UploadStatueCallback callback;
    private final boolean isRetry;
    private final File file;
    /**
     * Queried at three points: at the start of run, before every chunk through the cancel handler,
     * and again inside onFail.
     */
    private final ICheckUploadStatus checkUploadStatus;

    public BaseUploadTask(File file, ServerConfig serverConfig, boolean isRetry, UploadStatueCallback callback, ICheckUploadStatus checkUploadStatus) {
        this.file = file;
        this.serverConfig = serverConfig;
        this.isRetry = isRetry;
        this.callback = callback;
        this.checkUploadStatus = checkUploadStatus;

        this.progressHandler = new IProgressHandler() {
            @Override
            public void onProgress(long bytesWritten, long contentLength) {
                // Divides by the file's length on disk, not by the contentLength argument; e.g.
                // 1,048,576 bytes written of a 2,097,152-byte file gives 0.5.
                double process = (double) bytesWritten / BaseUploadTask.this.getFile$cloud_storage_sdk_release().length();
                // Any ratio above 0.99, including one above 1, is clamped, so 1.0 is reported only
                // when a subclass confirms completion.
                if (process > PROGRESS_GAP) {
                    process = PROGRESS_GAP;
                }
                
                BaseUploadTask.this.onProgress(process);
            }
        };
        
        this.mResponseTag = new FileSyncModel.ResponseTag(file.getAbsolutePath());
        
        this.cancelHandler = new ICancelHandler() {
            @Override
            public boolean isCancelled() {
                // Negated because the status check returns true while the upload may continue.
                return !BaseUploadTask.this.checkAllUploadStatus();
            }
        };
    }

    protected abstract void execute();

    /**
     * 524,288 bytes times the configured multiplier; e.g. a multiplier of 4 gives 2,097,152 bytes.
     */
    public final long getPartSize() {
        return BASE_PART_SIZE * CloudStorageManager.INSTANCE.getSdkOptions$cloud_storage_sdk_release().getMultiplier$cloud_storage_sdk_release();
    }

    protected final IProgressHandler getProgressHandler() {
        return this.progressHandler;
    }

    protected final boolean isRetry() {
        return this.isRetry;
    }

    protected final ServerConfig getServerConfig() {
        return this.serverConfig;
    }

    /**
     * Plain concatenation with no separator added, so the path must carry its leading slash, as
     * the small-file endpoint constant does.
     */
    protected final String getUrl(String path) {
        return CloudStorageManager.INSTANCE.getSdkOptions$cloud_storage_sdk_release().getServerHost$cloud_storage_sdk_release() + path;
    }

    protected final String token() {
        return this.serverConfig.getAccessToken().getAccessToken();
    }

    protected final String aesKey() {
        return this.serverConfig.getAccessToken().getAesSecretKey();
    }

    /**
     * Order matters: a failed status check is reported with -228 before the file is touched, and
     * execute runs only when both checks pass.
     */
    public void run() {
        OcsLog.INSTANCE.v(TAG, new StartLogMessage());

        if (!this.checkAllUploadStatus()) {
            this.onFail(FailType.CHECK_STATUE_EXCEPTION, new ErrorInfo(-228, "Check upload status: false"));
        } else {
            ErrorInfo errorInfo = this.checkFileInfo(this.file);
            if (errorInfo != null) {
                this.onFail(FailType.FILE_READ_EXCEPTION, errorInfo);
            } else {
                this.execute();
            }
        }

    }

    /**
     * Checked in order, so a missing path gives -114, a directory -113 and an empty file -115;
     * null means the file can be uploaded.
     */
    private final ErrorInfo checkFileInfo(File file) {
        if (!file.exists()) {
            return new ErrorInfo(-114, "file not exist");
        } else if (!file.isFile()) {
            return new ErrorInfo(-113, "not support upload dir");
        } else {
            return file.length() <= 0L ? new ErrorInfo(-115, "file size is zero") : null;
        }
    }

    private final boolean checkAllUploadStatus() {
        return this.checkUploadStatus.onCheckUploadStatus();
    }

    protected final FileSyncModel.ResponseTag getMResponseTag() {
        return this.mResponseTag;
    }

    protected final void onProgress(final double percent) {
        this.callback.onProgress(percent);
    }

    protected void onComplete(ResponseInfo info) {
        OcsLog.INSTANCE.i(TAG, new CompleteLogMessage());
        this.callback.onComplete(info);
    }

    /**
     * The status is rechecked here so a failure caused by cancellation, such as the exception
     * thrown from the counting sink, reaches the callback as CHECK_STATUE_EXCEPTION with -116
     * instead of the original fail type.
     */
    protected void onFail(FailType failType, ResponseInfo e) {
        OcsLog.INSTANCE.w(TAG, new FailLogMessage(failType));

        if (!this.checkAllUploadStatus()) {
            this.callback.onFail(FailType.CHECK_STATUE_EXCEPTION, new ErrorInfo(-116, "user cancel"));
        } else {
            this.callback.onFail(failType, e);
        }

    }

    public static final class Companion {
        private Companion() {
        }
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion Companion = new Companion(null);
    public static final int MAX_MULTIPLIER = 10;
    /**
     * 512 KiB, i.e. 524,288 bytes, the unit that getPartSize multiplies.
     */
    public static final long BASE_PART_SIZE = (long) 512 * 1024;


    /**
     * Log messages are Function0 objects so the size and path strings are built only when the
     * logger evaluates them; the path is passed through mosaicEAPLogFileName rather than logged
     * raw.
     */
    private final class StartLogMessage implements Function0<String> {
        public final String invoke() {
            long size = BaseUploadTask.this.getFile$cloud_storage_sdk_release().length();
            FileUtil fileUtil = FileUtil.INSTANCE;
            String absolutePath = BaseUploadTask.this.getFile$cloud_storage_sdk_release().getAbsolutePath();


            return "upload file start. size=" + size + " " + fileUtil.mosaicEAPLogFileName(absolutePath) + " ";
        }
    }

    private final class CompleteLogMessage implements Function0<String> {
        public final String invoke() {
            FileUtil fileUtil = FileUtil.INSTANCE;
            String absolutePath = BaseUploadTask.this.getFile$cloud_storage_sdk_release().getAbsolutePath();

            return "upload complete. filePath=" + fileUtil.mosaicEAPLogFileName(absolutePath);
        }
    }

    private final class FailLogMessage implements Function0<String> {
        final FailType failType;

        FailLogMessage(FailType failType) {
            this.failType = failType;
        }

        public final String invoke() {
            String failStatusType = String.valueOf(this.failType);
            FileUtil fileUtil = FileUtil.INSTANCE;
            String absolutePath = BaseUploadTask.this.getFile$cloud_storage_sdk_release().getAbsolutePath();


            return "upload failed. Exception type=" + failStatusType + ", filePath=" + fileUtil.mosaicEAPLogFileName(absolutePath);
        }
    }
}
