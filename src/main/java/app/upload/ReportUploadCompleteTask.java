/*
 * Reports one finished upload to the server. The constructor builds the report body from the task,
 * its extra info and the storage key, and derives request params from the body's JSON. It then
 * creates a Retrofit call on the API client chosen by the upload mode, but does not send it.
 * report enqueues that call and only logs the outcome, so nothing is returned to the caller or
 * retried. The owner reads the call field before report, to register the call for cancellation.
 */
package app.upload;

import android.content.Context;
import android.util.Log;

import app.api.CheckApi;
import app.api.CloudApi;
import app.api.ReportRequest;
import app.api.UploadCompleteResponse;
import app.core.ServiceProvider;
import app.device.HttpUrlConfig;
import app.crash.util.CrashLog;
import app.device.RequestParams;
import app.upload.UploadTask;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * upload complete task
 */
class ReportUploadCompleteTask
{
    private static final String TAG = "ReportUploadCompleteTask";

    private final UploadTask file;
    private final Context context;
    private final ReportRequest request;

    /**
     * Package-visible and left null when the chosen API client is unavailable; FileUploadScheduler
     * reads it to decide whether to register and send.
     */
    Call<UploadCompleteResponse> call;

    public ReportUploadCompleteTask(Context context, UploadTask file, String reportKey)
    {
        this.context = context;
        this.file = file;
        this.request = new ReportRequest(file, file.extraInfo, reportKey);

        //header
        Gson jsonHelper = ServiceProvider.getInstance(context).getJsonHelper();
        // As for the check request, the params are computed from the JSON of this same request.
        Map<String, String> header = RequestParams.getParams(context, jsonHelper.toJson(request));
        CrashLog.debug(TAG, "headers:" + header + ", body:" + request);
        createCall(header, request);
    }

    private void createCall(Map<String, String> header, ReportRequest request)
    {
        CheckApi checkApi;
        CloudApi cloudApi;
        String mode = HttpUrlConfig.getFileUploadModeConfig();
        // Same mode switch as FileUploadScheduler.initApi, with "m1" for the cloud API and any
        // other value for the check API; the client is looked up again here.
        switch (mode)
        {
            case "m1":
                cloudApi = ServiceProvider.getInstance(context).getCloudApi();
                if (cloudApi != null)
                {
                    call = cloudApi.reportUploadComplete(header, request);
                }
                break;
            default:
                checkApi = ServiceProvider.getInstance(context).getCheckApi();
                if (checkApi != null)
                {
                    call = checkApi.reportUploadComplete(header, request);
                }
                break;
        }
    }

    public void report()
    {
        // Guards direct callers, since the scheduler already skips a null call.
        if (call == null)
        {
            CrashLog.debug(TAG, "Report file upload result call is null!");
            return;
        }
        call.enqueue(new Callback<UploadCompleteResponse>()
        {
            @Override
            public void onResponse(Call<UploadCompleteResponse> call, Response<UploadCompleteResponse> response)
            {
                // Taken from the call only to name the URL in the warning below.
                Request request = call.request();
                if (response.isSuccessful())
                {
                    UploadCompleteResponse body = response.body();
                    if (body == null)
                    {
                        CrashLog.warn(TAG, "request " + request.url() + " without response body!");
                        return;
                    }
                    // A 2xx HTTP status can still carry a failing code in the body; both outcomes
                    // are only logged.
                    if (body.code != HttpURLConnection.HTTP_OK)
                    {
                        CrashLog.debug(TAG, "Report upload complete failed! " + body);
                    }
                    else
                    {
                        CrashLog.debug(TAG, "Report upload complete finished! " + body);
                    }
                }
                else
                {
                    // For a non-2xx status, the raw OkHttp response is logged.
                    CrashLog.warn(TAG, "Failed to upload complete status! Raw Response:" + response.raw());
                }
            }

            @Override
            public void onFailure(Call<UploadCompleteResponse> call, Throwable t)
            {
                // Network errors arrive here, and so does a call cancelled by cancelAll.
                Log.w(TAG, "Report upload failed due to HTTP ERROR", t);
            }
        });
    }
}
