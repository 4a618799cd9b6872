/*
 * Singleton whose cleanUp schedules a background scan: it lists the metadata directory, builds the
 * expected names from every stored file collection's records, and deletes every file not among
 * them. cleanUp returns at once, without waiting for the scan.
 */
package app.logclean;

import android.content.Context;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.CalLogEntity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.crash.util.AppDirUtil;
import app.crash.util.CrashLog;
import app.crash.util.TaskDispatcher;
import app.upload.UploadTask;

/**
 * Removes what remote tasks left behind once their tasks are gone: the metadata files of file ids
 * that no stored file collection names any more.
 */
public class LogCleaner {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile LogCleaner instance;
    private final Context context;

    private LogCleaner(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LogCleaner getInstance(Context context) {
        if (instance == null) {
            synchronized (LogCleaner.class) {
                if (instance == null) {
                    instance = new LogCleaner(context);
                }
            }
        }
        return instance;
    }

    public void cleanUp() {
        TaskDispatcher.execute(this::deleteOrphanMetadata);
    }

    private void deleteOrphanMetadata() {
        File[] files = AppDirUtil.getMetadataDir(context).listFiles();
        // listFiles gives null when the directory cannot be read; then nothing is deleted.
        if (files == null) {
            return;
        }
        Set<String> fileIds = new HashSet<>();
        for (CalLogEntity entity : JalmeNixDatabase.getInstance(context).fileCollectionDao().getAll()) {
            for (UploadTask task : entity.queryFileRecords(context)) {
                // For example, fileId "a1" keeps "a1_metadata.json"; with no stored collections
                // the set is empty and every metadata file is deleted.
                fileIds.add(task.fileId + "_metadata.json");
            }
        }
        for (File file : files) {
            // A failed delete is skipped silently; only successful deletes are logged.
            if (!fileIds.contains(file.getName()) && file.delete()) {
                CrashLog.debug("LogCleaner", "Deleted " + file.getName());
            }
        }
    }
}
