/*
 * Uploads one large file to the log service as a multipart session of fixed-size encrypted parts,
 * and can resume it from a progress record stored under the file's absolute path. execute either
 * restores that record or opens a new session through createUploadTask, then calls postFilePart
 * with the starting offset. Each postFilePart sends one part, and its completion handler saves the
 * new progress and calls postFilePart again for the next part. When the offset reaches the file
 * length, completeUploadTask closes the session, deletes the record and reports completion. Errors
 * from any step reach onFail with a fail type and an ErrorInfo code.
 */
package com.cloud.sdk.cloudstorage.upload;

import com.cloud.sdk.cloudstorage.api.AccessToken;
import com.cloud.sdk.cloudstorage.api.ApiException;
import com.cloud.sdk.cloudstorage.api.ApiType;
import com.cloud.sdk.cloudstorage.api.BusinessResponse;
import com.cloud.sdk.cloudstorage.api.CloudServerException;
import com.cloud.sdk.cloudstorage.api.CompleteTaskInfo;
import com.cloud.sdk.cloudstorage.api.CompleteTaskRequest;
import com.cloud.sdk.cloudstorage.api.EapHttpClient;
import com.cloud.sdk.cloudstorage.api.HttpException;
import com.cloud.sdk.cloudstorage.api.ServerFileInfo;
import com.cloud.sdk.cloudstorage.api.ServerInfo;
import com.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.cloud.sdk.cloudstorage.common.ICheckUploadStatus;
import com.cloud.sdk.cloudstorage.data.DataRecorder;
import com.cloud.sdk.cloudstorage.data.ServerConfig;
import com.cloud.sdk.cloudstorage.http.ChecksumBody;
import com.cloud.sdk.cloudstorage.http.EncryptFileBody;
import com.cloud.sdk.cloudstorage.http.FileSyncModel;
import com.cloud.sdk.cloudstorage.http.HttpHeaders;
import com.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.cloud.sdk.cloudstorage.internal.ICompletionHandler;
import com.cloud.sdk.cloudstorage.utils.OcsLog;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import okhttp3.Headers;
import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Response;

public final class ResumeBigFileUploadTask extends BaseUploadTask {

    public static final Companion Companion = new Companion();
    /**
     * Used by every log line in this class, including those written from the part completion
     * handler.
     */
    private static final String TAG = "ResumeAliFileUploadTask";
    private static final String URL_ALI_UPLOAD_INIT = "/log-service/v2/init_multipart_upload";
    private static final String URL_ALI_UPLOAD_COMPLETE = "/log-service/v2/upload_complete";
    /**
     * Passed to getUrl for each part upload.
     */
    private static final String URL_ALI_UPLOAD_CONTENT = "/log-service/v2/upload-part";
    /**
     * Attached to every CloudServerException and HttpException this class throws.
     */
    private static final ApiType API_TYPE = ApiType.AccessTokenApi;


    public ResumeBigFileUploadTask(
            final File file,
            final ServerConfig serverConfig,
            final BaseUploadTask.UploadStatueCallback callback,
            final ICheckUploadStatus checkUploadStatus,
            final boolean isRetry,
            final int mask,
            final DefaultConstructorMarker marker) {
        // Bit 16 of mask marks isRetry as not supplied, and it then defaults to false.
        this(file, serverConfig, callback, checkUploadStatus, (mask & 16) != 0 ? false : isRetry);
    }

    /**
     * isRetry is read in execute: when a saved record exists, it chooses between the current
     * server config and the token and server info stored in that record.
     */
    public ResumeBigFileUploadTask(final File file,
                                   final ServerConfig serverConfig,
                                   final BaseUploadTask.UploadStatueCallback callback,
                                   final ICheckUploadStatus checkUploadStatus,
                                   final boolean isRetry
    ) {
        super(file, serverConfig, isRetry, callback, checkUploadStatus);
    }

    /**
     * One-based part index from the byte offset, e.g. part size 100 and offset 200 give 200 / 100
     * + 1 = 3.
     */
    private long computePartNum(final long offset) {
        return (offset / getPartSize()) + 1L;
    }

    /**
     * Bytes left from offset, capped at the part size: with a 250-byte file and part size 100,
     * offset 0 gives 100 and offset 200 gives 50.
     */
    private long computePartSize(final long offset, final File file) {
        long length = file.length() - offset;
        long partSize = this.getPartSize();
        return length > partSize ? partSize : length;
    }


    /**
     * Closes the server session named by serverFileInfo and turns the server's answer into
     * onComplete or onFail.
     */
    private void completeUploadTask(
            final ServerFileInfo serverFileInfo) {
        OcsLog.INSTANCE.v(TAG, () -> "completeBigFileUploadTask start");
        HttpHeaders httpHeaders = HttpHeaders.INSTANCE;
        Map<String, String> headers = new LinkedHashMap();
        String absolutePath = this.getFile$cloud_storage_sdk_release().getAbsolutePath();
        Map<String, String> commonHeaders = httpHeaders.addCommonHeader$cloud_storage_sdk_release(headers, absolutePath, this.getServerConfig());
        String fileNameInServer = serverFileInfo.getFileNameInServer();
        String uploadId = serverFileInfo.getUploadId();
        CompleteTaskRequest completeTaskRequest = new CompleteTaskRequest(fileNameInServer, uploadId);
        Response<BusinessResponse<CompleteTaskInfo>> retrofitResponse;
        try {
            // Call.execute runs the request synchronously on the calling thread.
            retrofitResponse = EapHttpClient.INSTANCE.getFileUploadService().completeBigFileUploadTask(commonHeaders, completeTaskRequest).execute();
        } catch (IOException e) {
            // a failed request is reported here like a refused one, with -227
            onFail(BaseUploadTask.FailType.OTHER_EXCEPTION, new ErrorInfo(-227, e.getMessage()));
            return;
        }
        OcsLog.INSTANCE.v(TAG, () -> "completeBigFileUploadTask finished");
        try {
            // isOkResponse either returns true or throws, so an HTTP error, an empty body or a
            // business code other than 200 lands in the catch below as -227 with the exception
            // message.
            if (isOkResponse(retrofitResponse)) {
                OcsLog.INSTANCE.v(TAG, () -> "isOkResponse = true");
                BusinessResponse<CompleteTaskInfo> response = retrofitResponse.body();
                if (response != null) {
                    DataRecorder dataRecorder = DataRecorder.INSTANCE;
                    String bigFileUploadInfoKey = this.getFile$cloud_storage_sdk_release().getAbsolutePath();
                    // The record is removed before completion is reported, so a later execute for
                    // the same path opens a new session instead of resuming a closed one.
                    dataRecorder.deleteUploadRecord(bigFileUploadInfoKey);
                    onProgress(1.0d);
                    // The body object is serialized with Gson and parsed again into a JSONObject
                    // because ResponseInfo takes JSON.
                    String responseBody = new Gson().toJson(response);
                    JSONObject responseJson = new JSONObject(responseBody);
                    int code = response.getCode();
                    Headers responseHeaders = retrofitResponse.headers();
                    Map headerMap = MapsKt.toMap(responseHeaders);
                    onComplete(new ResponseInfo(code, headerMap, responseJson, null));
                }

            } else {
                OcsLog.INSTANCE.v(TAG, () -> "isOkResponse = false");
                BaseUploadTask.FailType failType = BaseUploadTask.FailType.OTHER_EXCEPTION;
                String message = "response code = " + retrofitResponse.code() + ", msg = " + retrofitResponse.message();
                onFail(failType, new ErrorInfo(-227, message));

            }
        } catch (Exception e) {
            OcsLog.INSTANCE.w(TAG, () -> "execute: " + e);
            BaseUploadTask.FailType failType = BaseUploadTask.FailType.OTHER_EXCEPTION;
            String msg = e.getMessage();
            onFail(failType, new ErrorInfo(-227, msg));
        }
    }

    /**
     * Opens a multipart session and returns its upload id and server-side file name; its
     * exceptions propagate to execute, which maps them to fail types.
     */
    private ServerFileInfo createUploadTask() throws CloudServerException, HttpException, IOException {
        HttpHeaders httpHeaders = HttpHeaders.INSTANCE;
        Map<String, String> headers = new LinkedHashMap();
        String absolutePath = this.getFile$cloud_storage_sdk_release().getAbsolutePath();
        Map<String, String> commonHeaders = httpHeaders.addCommonHeader$cloud_storage_sdk_release(headers, absolutePath, this.getServerConfig());
        Response<BusinessResponse<ServerFileInfo>> retrofitResponse = EapHttpClient.INSTANCE.getFileUploadService().createBigFileUploadTask(commonHeaders).execute();
        if (this.isOkResponse(retrofitResponse)) {
            BusinessResponse<ServerFileInfo> response = retrofitResponse.body();
            if (response != null) {
                // A 200 business code with a blank upload id or file name still counts as failure
                // and is thrown with the server's code and message.
                if (StringsKt.isBlank(response.getData().getUploadId()) || StringsKt.isBlank(response.getData().getFileNameInServer())) {
                    OcsLog.INSTANCE.w(TAG, () -> "createUploadTask: " + response.getData());
                    throw new CloudServerException(API_TYPE, response.getCode(), response.getMsg());
                }
                OcsLog.INSTANCE.v(TAG, () -> "createUploadTask: " + response.getData());
                return response.getData();
            }
        }
        return null;
    }

    /**
     * Three outcomes: a non-2xx HTTP status throws HttpException, a missing body throws
     * CloudServerException with code 0, and a body whose code is not 200 throws
     * CloudServerException with that code.
     */
    private <T> boolean isOkResponse(Response<BusinessResponse<T>> retrofitResponse) throws CloudServerException, HttpException {
        if (retrofitResponse.isSuccessful()) {
            BusinessResponse<T> response = retrofitResponse.body();
            if (response != null) {
                if (response.getCode() == 200) {
                    return true;
                } else {
                    throw new CloudServerException(API_TYPE, response.getCode(), response.getMsg());
                }
            } else {
                throw new CloudServerException(API_TYPE, 0, "unknown exception: body is empty");
            }

        } else {
            throw new HttpException(API_TYPE, retrofitResponse.code(), retrofitResponse.message());
        }
    }

    /**
     * Uploads the part that starts at offset, using serverConfig for headers and the AES key, and
     * schedules the next step from its completion handler.
     */
    private void postFilePart(final long offset, final ServerFileInfo serverFileInfo,
                              final ServerConfig serverConfig) {
        Map<String, String> headers;
        Map<String, String> commonHeaders;
        String url = this.getUrl(URL_ALI_UPLOAD_CONTENT);
        headers = new LinkedHashMap<>();
        final long partSize = this.computePartSize(offset, this.getFile$cloud_storage_sdk_release());
        final long partNum = this.computePartNum(offset);
        // An offset at or past the end means every byte is acknowledged, e.g. a saved progress
        // equal to the file length, so the session is closed without sending a part.
        if (offset >= this.getFile$cloud_storage_sdk_release().length()) {
            this.completeUploadTask(serverFileInfo);
            return;
        }
        ICompletionHandler completionHandler = new ICompletionHandler() {
            @Override
            public void complete(ResponseInfo responseInfo, byte[] responseBody) {
                if (responseInfo.isOK()) {
                    // New progress is the end of this part: with a 250-byte file and part size
                    // 100, offsets 0, 100 and 200 lead to 100, 200 and 250.
                    long progress = offset + partSize;
                    OcsLog.INSTANCE.v(ResumeBigFileUploadTask.TAG, () -> "progress: " + progress);
                    DataRecorder.FileInfo fileInfo = DataRecorder.FileInfo.Companion.builder(serverFileInfo, ResumeBigFileUploadTask.this.getFile$cloud_storage_sdk_release(), progress);
                    DataRecorder dataRecorder = DataRecorder.INSTANCE;
                    // Progress is saved after each acknowledged part, so a later execute restarts
                    // from the first unacknowledged byte.
                    dataRecorder.saveUploadProgress(serverConfig, fileInfo);
                    OcsLog.INSTANCE.v(ResumeBigFileUploadTask.TAG, () -> "saveUploadProgress: " + progress);
                    // With progress 250 on a 250-byte file the session is closed; any smaller
                    // value posts the next part, so parts go out one at a time in order.
                    if (progress >= ResumeBigFileUploadTask.this.getFile$cloud_storage_sdk_release().length()) {
                        OcsLog.INSTANCE.v(ResumeBigFileUploadTask.TAG, () -> "now completeUploadTask");
                        ResumeBigFileUploadTask.this.completeUploadTask(serverFileInfo);
                    } else {
                        OcsLog.INSTANCE.v(ResumeBigFileUploadTask.TAG, () -> "postFilePart");
                        ResumeBigFileUploadTask.this.postFilePart(progress, serverFileInfo, serverConfig);
                    }
                } else {
                    // Config expiry is checked before token expiry, so a response flagging both is
                    // reported as SERVER_INFO_EXPIRED.
                    if (responseInfo.isNeedUpdateConfig()) {
                        ResumeBigFileUploadTask.this.onFail(BaseUploadTask.FailType.SERVER_INFO_EXPIRED, responseInfo);
                    }  else if (responseInfo.isNeedUpdateToken()) {
                        ResumeBigFileUploadTask.this.onFail(BaseUploadTask.FailType.TOKEN_EXPIRED, responseInfo);
                    } else {
                        OcsLog.INSTANCE.v(ResumeBigFileUploadTask.TAG, () -> "Other Errors : " + responseInfo);
                        ResumeBigFileUploadTask.this.onFail(BaseUploadTask.FailType.OTHER_EXCEPTION, new ErrorInfo(-221, responseInfo));

                    }
                }

            }
        };
        HttpHeaders httpHeaders = HttpHeaders.INSTANCE;
        String absolutePath = this.getFile$cloud_storage_sdk_release().getAbsolutePath();
        commonHeaders = httpHeaders.addCommonHeader$cloud_storage_sdk_release(headers, absolutePath, serverConfig);
        ChecksumBody checksumBody = new ChecksumBody();
        // This header is put on the same map that was just passed through the common-header call,
        // so it reaches the request only if commonHeaders is that same map.
        headers.put("Encrypt-Block-Size", String.valueOf(EncryptFileBody.BLOCK_SIZE));
        // The body covers only partSize bytes starting at offset, encrypted with the AES key of
        // the given config's access token.
        EncryptFileBody fileBody = new EncryptFileBody(this.getFile$cloud_storage_sdk_release(), serverConfig.getAccessToken().getAesSecretKey(), checksumBody, this.getProgressHandler(), this.getCancelHandler(), offset, partSize);
        OcsLog.INSTANCE.d(TAG, () -> "upload part info: partNum=" + partNum + " offset=" + offset + " partSize=" + partSize + " uploadId="
                + serverFileInfo.getUploadId() + " nameInServer=" + serverFileInfo.getFileNameInServer());
        // The server matches the part to its session through uploadId and key, and orders it by
        // partNumber.
        MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("fileBody", "fileName", fileBody).addFormDataPart("checksumBody", null, checksumBody).addFormDataPart("partNumber", String.valueOf(partNum)).addFormDataPart("uploadId", serverFileInfo.getUploadId()).addFormDataPart("key", serverFileInfo.getFileNameInServer()).build();
        // mResponseTag is passed with the request and the completion handler receives its result.
        FileSyncModel.INSTANCE.postFile(this.getMResponseTag(), url, commonHeaders, multipartBody, completionHandler);
    }

    @Override
    protected void execute() {
        try {
            DataRecorder dataRecorder = DataRecorder.INSTANCE;
            String bigFileUploadInfoKey = this.getFile$cloud_storage_sdk_release().getAbsolutePath();
            // The record is keyed by absolute path, so a path with a saved record resumes instead
            // of opening a new session.
            DataRecorder.BreakPointInfo breakPoint = dataRecorder.loadUploadProgress(bigFileUploadInfoKey);
            if (breakPoint != null) {
                ServerInfo serverInfo = breakPoint.component1();
                AccessToken accessToken = breakPoint.component2();
                DataRecorder.FileInfo fileInfo = breakPoint.component3();
                // On retry the task's current config is used; otherwise the token and server info
                // saved with the record are reused for the same session.
                ServerConfig newServerConfig = this.isRetry() ? this.getServerConfig() : new ServerConfig(accessToken, serverInfo);
                ServerFileInfo serverFileInfo = new ServerFileInfo(fileInfo.getFileNameInServer(), fileInfo.getUploadId());
                postFilePart(fileInfo.getUploadProgress(), serverFileInfo, newServerConfig);
                return;
            }
            ServerFileInfo serverFileInfo = createUploadTask();
            // A null session turns into a NullPointerException here, which the generic catch
            // reports as -104.
            Objects.requireNonNull(serverFileInfo);
            postFilePart(0L, serverFileInfo, this.getServerConfig());
        } catch (ApiException e) {
            OcsLog.INSTANCE.w(TAG, () -> "execute: " + e);
            // API errors thrown by createUploadTask or isOkResponse are reported as
            // OTHER_EXCEPTION with code -221 and the exception message.
            onFail(BaseUploadTask.FailType.OTHER_EXCEPTION, new ErrorInfo(-221, String.valueOf(e.getMessage())));
        } catch (Exception e) {
            OcsLog.INSTANCE.w(TAG, () -> "execute: " + e);
            // Any other exception is reported as SERVER_INFO_EXPIRED with code -104 and an empty
            // message.
            onFail(BaseUploadTask.FailType.SERVER_INFO_EXPIRED, new ErrorInfo(-104, ""));
        }
    }

    /**
     * Has no fields or methods; both constructors end in the private no-argument one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
    }


}
