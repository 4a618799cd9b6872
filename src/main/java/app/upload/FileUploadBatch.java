/*
 * Runs one batch of file uploads after the server has approved a set of file ids. The constructor
 * splits tasks into pending uploads keyed by file path and refusals that are recorded at once.
 * Then upload hands one request per pending path to the cloud sync agent. Each completion removes
 * its path, records a result and passes successes to the result listener; the completion that
 * empties the pending map delivers the full result list to the batch callback. The results list
 * and the pending map are shared by the constructor, those callbacks and that final delivery.
 */
package app.upload;

import android.content.Context;

import app.core.BatchCallback;
import app.crash.util.CommonUtils;
import app.device.HostUtils;
import app.upload.UploadResult;
import app.upload.UploadTask;

import com.cloud.sdk.cloudstorage.common.ICompleteCallback;
import com.cloud.sdk.cloudstorage.common.OCloudSyncAgent;
import com.cloud.sdk.cloudstorage.common.UploadRequest;
import com.cloud.sdk.cloudstorage.http.ResponseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

class FileUploadBatch
{
    private final Object lock = new Object();
    /**
     * Copy-on-write because refusals are added in the constructor and completions append under the
     * lock while the same list is handed to the callback.
     */
    private final List<UploadResult> results = new CopyOnWriteArrayList<>();
    private final List<String> allowedFileIds;
    /**
     * Keyed by filePath, which is how completions find their task again; two tasks with the same
     * path keep only the later one.
     */
    private final Map<String, UploadTask> pendingFiles;
    private final UploadResultListener listener;
    private final Context context;
    /**
     * The network type the batch was approved for, compared on every isNetworkMatched call.
     */
    private final int networkType;

    public FileUploadBatch(Context context, List<UploadTask> files, List<String> allowed, int networkType, UploadResultListener listener)
    {
        this.context = context;
        this.networkType = networkType;
        allowedFileIds = new ArrayList<>(allowed);
        pendingFiles = new ConcurrentHashMap<>(files.size());
        this.listener = listener;
        for (UploadTask task : files)
        {
            // Membership is tested by fileId while the map key is filePath. Refused tasks never
            // reach the agent and get a result with code 4000 right away.
            if (allowedFileIds.contains(task.fileId))
            {
                pendingFiles.put(task.filePath, task);
            }
            else
            {
                String message = "Upload file is refused, File:" + task.filePath;
                results.add(new UploadResult(task, false, 4000, message));
            }
        }
        HostUtils.logStages(pendingFiles.values(), "status_upload_cloud_storage");
    }

    private List<UploadRequest> buildRequests(BatchCallback callback)
    {
        return pendingFiles.keySet().stream().map(key -> this.buildRequest(callback, key)).collect(Collectors.toList());
    }

    public void upload(BatchCallback callback)
    {
        // When every task was refused or the list was empty, the refusals are delivered here
        // synchronously, because no completion would ever arrive to do it.
        if (pendingFiles.isEmpty())
        {
            if (callback != null)
            {
                callback.onResults(results);
            }
            return;
        }
        List<UploadRequest> uploadRequests = buildRequests(callback);
        // Results for these requests arrive later through UploadCallback.onComplete; nothing is
        // delivered from here.
        OCloudSyncAgent.INSTANCE.addUploadFile(uploadRequests);
    }

    private boolean isNetworkMatched()
    {
        // Evaluated each time it is called, so a change of network after approval makes the check
        // false.
        return networkType == CommonUtils.getNetworkType(context);
    }

    private UploadRequest buildRequest(BatchCallback callback, String key)
    {
        // Each request gets its own UploadCallback, but all of them share the batch's lock, map
        // and results through the outer instance.
        return new UploadRequest(key, 1, null, new UploadCallback(callback), this::isNetworkMatched, 0);
    }

    /**
     * Per-request completion handler; its own listener field is the batch callback, distinct from
     * the outer listener that receives each success.
     */
    public class UploadCallback implements ICompleteCallback
    {
        private final BatchCallback listener;

        public UploadCallback(BatchCallback callback)
        {
            this.listener = callback;
        }

        @Override
        public void onComplete(UploadRequest request, int code, String message, ResponseInfo info)
        {
            // Removing the entry before the emptiness check below makes the last completion the
            // one that fires onResults; the lock keeps two completions from both seeing the map
            // empty. A path that is no longer pending yields a null task, but its result is still
            // recorded.
            synchronized (lock)
            {
                UploadTask task = pendingFiles.remove(request.getFilePath());
                // result code 1 means the file was uploaded
                boolean success = code == 1;
                results.add(new UploadResult(task, success, code, message));
                // Only successes with a known task are forwarded; with the scheduler as listener,
                // this starts the completion report to the server.
                if (task != null && success)
                {
                    FileUploadBatch.this.listener.onUploadResult(task, info);
                }
                if (pendingFiles.isEmpty() && listener != null)
                {
                    listener.onResults(results);
                }
            }
        }
    }
}
