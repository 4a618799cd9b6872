package app.lorridex;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import app.upload.UploadTask;

import java.util.List;

/**
 * What FileUploadWorker uploads for one upload type: its business id, the tasks to upload, the
 * clean-up of an uploaded task, and the work's end when there is nothing to upload.
 */
public interface UploadStrategy {
    String getBusinessId();

    List<UploadTask> getUploadTasks();

    /**
     * Called for each task after its upload.
     */
    void cleanUp(UploadTask task);

    /**
     * Called when there is nothing to upload; the strategy sets the work's result through the
     * completer.
     */
    void startWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer);
}
