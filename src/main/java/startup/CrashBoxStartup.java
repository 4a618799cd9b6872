package startup;

import android.content.Context;

import app.crash.util.TaskDispatcher;
import app.remotetask.RemoteTaskManager;
import app.synelix.SyneLixBuilder;
import app.synelix.SyneLixProvider;
import upload.FileUploadDispatcher;

/**
 * The start's last steps, once WorkManager is up: uploads follow the stored file collections, and
 * the remote log tasks are fetched and stored off the main thread.
 */
public class CrashBoxStartup {
    public static void init(Context context) {
        FileUploadDispatcher.getInstance(context).startObserver();
        // Received tasks are handed to TaskDispatcher, so handleResponse does not run on the
        // thread that delivers the callback.
        SyneLixProvider.getInstance().start(context, new SyneLixBuilder().setEnabled(true),
                tasks -> TaskDispatcher.execute(() -> RemoteTaskManager.getInstance(context).handleResponse(tasks)));
    }
}
