/*
 * Uploads a whole file in one multipart POST to the small-file endpoint. execute builds the URL
 * and common headers and hands them to postFile, which assembles a form with an encrypted file
 * part and a checksum part and sends it through FileSyncModel. The completion handler maps the
 * response either to full progress and completion or to a fail type: server info expired, token
 * expired, or any other error wrapped with -221.
 */
package com.cloud.sdk.cloudstorage.upload;

import com.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.cloud.sdk.cloudstorage.common.ICheckUploadStatus;
import com.cloud.sdk.cloudstorage.data.ServerConfig;
import com.cloud.sdk.cloudstorage.http.ChecksumBody;
import com.cloud.sdk.cloudstorage.http.EncryptFileBody;
import com.cloud.sdk.cloudstorage.http.FileSyncModel;
import com.cloud.sdk.cloudstorage.http.HttpHeaders;
import com.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.cloud.sdk.cloudstorage.internal.ICompletionHandler;
import com.cloud.sdk.cloudstorage.utils.OcsLog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;

import okhttp3.MultipartBody;

public final class SmallFileUploadTask extends BaseUploadTask {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "SmallFileUploadTask";
    private static final String URL_SMALL_FILE_UPLOAD = "/log-service/v2/small-file-upload";

    // Default-argument bridge: isRetry falls back to false when bit 0x10 of the mask is set
    public SmallFileUploadTask(File file, ServerConfig serverConfig, UploadStatueCallback callback, ICheckUploadStatus checkUploadStatus, boolean isRetry, int mask, DefaultConstructorMarker marker) {
        this(file, serverConfig, callback, checkUploadStatus, (mask & 16) != 0 ? false : isRetry);
    }

    protected void execute() {
        String url = getUrl(URL_SMALL_FILE_UPLOAD);
        Map<String, String> headers = new LinkedHashMap<>();
        // A LinkedHashMap keeps headers in insertion order; the map returned by addCommonHeader is
        // the one postFile then extends with the block-size header.
        postFile(url, HttpHeaders.INSTANCE.addCommonHeader$cloud_storage_sdk_release(headers, getFile$cloud_storage_sdk_release().getAbsolutePath(), getServerConfig()), new ICompletionHandler() {
            public void complete(ResponseInfo info, byte[] response) {
                // Branches are tried in order, so a response that needs both a config update and a
                // token update is reported as SERVER_INFO_EXPIRED.
                if (info.isOK()) {
                    // The only place 1.0 is reported, since the base progress handler stops at
                    // 0.99 while bytes are sent.
                    SmallFileUploadTask.this.onProgress(1.0d);
                    SmallFileUploadTask.this.onComplete(info);
                } else if (info.isNeedUpdateConfig()) {
                    SmallFileUploadTask.this.onFail(FailType.SERVER_INFO_EXPIRED, info);
                } else if (info.isNeedUpdateToken()) {
                    SmallFileUploadTask.this.onFail(FailType.TOKEN_EXPIRED, info);
                } else {
                    OcsLog.INSTANCE.v(TAG, new Function0<String>() {
                        public final String invoke() {
                            return "Other Errors : " + info;
                        }
                    });
                    // The original response info is kept inside the new ErrorInfo, so the callback
                    // still sees the server's answer alongside -221.
                    SmallFileUploadTask.this.onFail(FailType.OTHER_EXCEPTION, new ErrorInfo(-221, info));
                }
            }
        });
    }

    private final void postFile(final String url, Map<String, String> headers, final ICompletionHandler completionHandler) {
        // The same ChecksumBody instance is given to EncryptFileBody and also added as a later
        // form part named checksumBody.
        ChecksumBody checksumBody = new ChecksumBody();
        // Tells the server the block size used by EncryptFileBody, taken from the same constant so
        // the two cannot disagree.
        headers.put("Encrypt-Block-Size", String.valueOf(EncryptFileBody.BLOCK_SIZE));
        // The encrypted part gets the base class's progress and cancel handlers, so progress and
        // cancellation act while the file streams; its form filename is the fixed literal
        // "fileName", not the real file's name.
        MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("fileBody", "fileName", new EncryptFileBody(getFile$cloud_storage_sdk_release(), aesKey(), checksumBody, getProgressHandler(), getCancelHandler(), 0L, 0L, 96, null)).addFormDataPart("checksumBody", null, checksumBody).build();
        FileSyncModel.INSTANCE.postFile(getMResponseTag(), url, headers, multipartBody, completionHandler);
    }

    /**
     * Main constructor; the retry flag is only stored by the base class and read through
     * isRetry().
     */
    public SmallFileUploadTask(File file, ServerConfig serverConfig, UploadStatueCallback callback, ICheckUploadStatus checkUploadStatus, boolean isRetry) {
        super(file, serverConfig, isRetry, callback, checkUploadStatus);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
