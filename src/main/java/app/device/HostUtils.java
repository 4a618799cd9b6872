package app.device;

import app.crash.util.CrashLog;
import app.upload.UploadTask;

import java.util.Collection;

/**
 * Marks the stage each upload task has reached (status_check, status_upload_cloud_storage,
 * status_report_eap_server) in the log.
 */
public class HostUtils {
    private static final String TAG = "HostUtils";

    public static void logStages(Collection<UploadTask> tasks, String stage) {
        // One log line per task, as "fileId stage", in the collection's order.
        tasks.forEach(task -> logStage(task, stage));
    }

    public static void logStage(UploadTask task, String stage) {
        CrashLog.debug(TAG, task.fileId + " " + stage);
    }
}
