/*
 * Coordinates an upload round as two server calls around the cloud sync agent. checkUploadStatus
 * posts the task list to a check endpoint. An approved response builds a FileUploadBatch that
 * uploads the allowed files, and each failure becomes a numbered error code on the BatchCallback.
 * As the batch's UploadResultListener, the scheduler receives each successful upload and posts a
 * completion report through ReportUploadCompleteTask. Pending HTTP calls and the latest task list
 * are kept so cancelAll can stop both the calls and the agent's uploads.
 */
package app.upload;

import android.content.Context;

import app.api.CheckApi;
import app.api.CheckRequest;
import app.api.CloudApi;
import app.api.UploadCompleteResponse;
import app.core.BatchCallback;
import app.core.ServiceProvider;
import app.crash.util.CommonUtils;
import app.device.HostUtils;
import app.device.HttpUrlConfig;
import app.crash.util.CrashLog;
import app.device.RequestParams;
import app.upload.UploadTask;

import com.google.gson.Gson;

import com.cloud.sdk.cloudstorage.common.OCloudSyncAgent;
import com.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.oplus.fileuploader.api.CrashAnrResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileUploadScheduler implements UploadResultListener
{
    private final Context context;
    /**
     * Calls are added here and never removed, so cancelAll reaches every check and report call
     * this scheduler has made.
     */
    private final List<Call> pendingCalls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds only the task list of the latest checkUploadStatus; cancelAll cancels uploads by each
     * task's filePath.
     */
    private List<UploadTask> files = new ArrayList<>();
    private CheckApi checkApi;
    private CloudApi cloudApi;

    public FileUploadScheduler(Context context)
    {
        this.context = context;
        initApi();
    }

    private void handleCheckResponse(List<UploadTask> files, int networkType, CrashAnrResponse response, BatchCallback callback)
    {
        // Codes 50006, 50002 and 50003 separate three cases: a non-200 code in the body, missing
        // data, and a data status other than 1. Each reports the whole task list.
        if (response.code != HttpURLConnection.HTTP_OK)
        {
            notifyFailure(50006, response.message, files, callback);
            return;
        }
        CrashAnrResponse.JalmeNixCheckInfo checkInfo = response.data;
        if (checkInfo == null)
        {
            notifyFailure(50002, "The data in response is empty!", files, callback);
            return;
        }
        if (checkInfo.status != 1)
        {
            notifyFailure(50003, checkInfo.message, files, callback);
            return;
        }
        // Only ids in fileIdList are uploaded and the rest are refused inside the batch; passing
        // this routes successes back to onUploadResult.
        FileUploadBatch fileUploadBatch = new FileUploadBatch(context, files, checkInfo.fileIdList, networkType, this);
        fileUploadBatch.upload(callback);
    }

    private void initApi()
    {
        String mode = HttpUrlConfig.getFileUploadModeConfig();
        // Mode "m1" selects the cloud API and any other value selects the check API. At most one
        // client is non-null, and checkUploadStatus stops when both are null.
        switch (mode)
        {
            case "m1":
                checkApi = null;
                cloudApi = ServiceProvider.getInstance(context).getCloudApi();
                break;
            default:
                checkApi = ServiceProvider.getInstance(context).getCheckApi();
                cloudApi = null;
                break;
        }
    }

    /**
     * 上报文件上传结果
     */
    @Override
    public void onUploadResult(UploadTask task, ResponseInfo info)
    {
        String reportKey = "";
        // The report key is data.key of the upload response body; without a data object, or
        // without that key, it stays empty.
        JSONObject data = info.getBodyJsonObject().optJSONObject("data");
        if (data != null)
        {
            reportKey = data.optString("key");
        }
        ReportUploadCompleteTask reportTask = new ReportUploadCompleteTask(context, task, reportKey);
        Call<UploadCompleteResponse> call = reportTask.call;
        // A null call means no API client was available for the mode, and the upload then goes
        // unreported.
        if (call != null)
        {
            // Registered before it is enqueued, so cancelAll can reach it.
            pendingCalls.add(call);
            HostUtils.logStage(task, "status_report_eap_server");
            reportTask.report();
        }
    }

    /**
     * 取消所有上报任务，包括：
     * 1. 上报接口调用
     * 1. 文件上传任务
     */
    public void cancelAll()
    {
        // HTTP calls are cancelled first, then the agent uploads of the latest task list by file
        // path.
        pendingCalls.forEach(Call::cancel);
        files.forEach(FileUploadScheduler::cancelUpload);
    }

    /**
     * 请求是允许上传
     */
    public void checkUploadStatus(int networkType, List<UploadTask> tasks, BatchCallback callback)
    {
        // Each call replaces the list that cancelAll uses. The check response below keeps this
        // call's own copy.
        List<UploadTask> files = new ArrayList<>(tasks);
        this.files = files;
        // With no API client, nothing is sent and the callback receives no error.
        if (checkApi == null && cloudApi == null)
        {
            CrashLog.debug("FileUploadTaskScheduler", "service error");
            return;
        }
        int currentNetwork = CommonUtils.getNetworkType(context);
        CheckRequest request = new CheckRequest(currentNetwork, networkType, files);
        Gson jsonHelper = ServiceProvider.getInstance(context).getJsonHelper();
        // The request params are computed from the JSON of the same request object that is sent as
        // the body.
        Map<String, String> header = RequestParams.getParams(context, jsonHelper.toJson(request));
        CrashLog.debug("FileUploadTaskScheduler", "headers:" + header + ", body:" + request);
        Call<CrashAnrResponse> call;
        if (checkApi != null)
        {
            call = checkApi.check(header, request);
        }
        else
        {
            call = cloudApi.check(header, request);
        }
        pendingCalls.add(call);
        HostUtils.logStages(files, "status_check");
        call.enqueue(new Callback<CrashAnrResponse>()
        {
            @Override
            public void onFailure(Call<CrashAnrResponse> call, Throwable t)
            {
                // Transport failures report with the caller's tasks list, while the approved path
                // works on the copy made above.
                notifyFailure(50004, t.getLocalizedMessage(), tasks, callback);
            }

            @Override
            public void onResponse(Call<CrashAnrResponse> call, Response<CrashAnrResponse> response)
            {
                // Status 429 and 80007 are checked before isSuccessful. Other failed statuses and
                // a success with no body give 50005, and transport failures give 50004.
                if (response.code() == 429)
                {
                    notifyFailure(50001, response.message(), tasks, callback);
                    return;
                }
                if (response.code() == 80007)
                {
                    notifyFailure(50007, response.message(), tasks, callback);
                    return;
                }
                if (response.isSuccessful() && response.body() != null)
                {
                    CrashAnrResponse body = response.body();
                    body.validate();
                    // The batch is given the requested network type. Each upload therefore
                    // proceeds only while the device is on that network.
                    handleCheckResponse(files, networkType, body, callback);
                    return;
                }
                notifyFailure(50005, response.message(), tasks, callback);
            }
        });
    }

    public static void notifyFailure(int errorCode, String errorMessage, List<UploadTask> tasks, BatchCallback callback)
    {
        if (callback == null)
        {
            return;
        }

        callback.onError(errorCode, errorMessage, tasks);
    }

    private static void cancelUpload(UploadTask task)
    {
        // Cancels by file path, the same key the batch used when it built its upload requests.
        OCloudSyncAgent.INSTANCE.cancelUpload(task.filePath);
    }
}
