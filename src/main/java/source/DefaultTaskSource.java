/*
 * fetchTasks takes the tasks from getTasks and hands each one in state 0 to runTask. runTask
 * parses the task JSON into a scan config, gathers each id's files with findFiles and writes their
 * metadata with writeMetadata. It then stores one file collection for the task and saves the task
 * again in state 1. Subclasses override these protected steps to change which tasks are read, how
 * files are found and whether metadata is written.
 */
package source;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.CalFileEntity;
import diagnostics.model.CalLogEntity;
import diagnostics.model.FidScanConfig;
import diagnostics.model.FileEntity;
import diagnostics.model.TaskResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.crash.util.AppDirUtil;
import app.crash.util.DropBoxUtil;
import app.crash.util.FileUtils2;
import task.TaskSource;

/**
 * Broadcast tasks (data type 0, distribution 1): each names file ids and the directories to scan
 * for them. The files whose names hold an id become the task's file collection, and each id's
 * file metadata is written to "<id>_metadata.json" in the metadata directory. Only tasks not yet
 * carried out (state 0) are run; a run sets state 1.
 */
public class DefaultTaskSource implements TaskSource {
    protected final Context context;

    public DefaultTaskSource(Context context) {
        this.context = context;
    }

    protected List<CalFileEntity> getTasks() {
        return JalmeNixDatabase.getInstance(context).taskDao().getBroadcastTasks();
    }

    @Override
    public List<TaskResult> fetchTasks() {
        List<TaskResult> results = new ArrayList<>();
        for (CalFileEntity task : getTasks()) {
            // Tasks already carried out produce no result at all, so the returned list can be
            // shorter than the stored task list.
            if (task.state == 0) {
                results.add(runTask(task));
            }
        }
        return results;
    }

    protected TaskResult runTask(CalFileEntity task) {
        FidScanConfig config;
        try {
            config = new Gson().fromJson(task.taskData, FidScanConfig.class);
        } catch (JsonParseException e) {
            config = null;
        }
        // Unparsable JSON and a config with no id list both end as 1002, and the task is left in
        // state 0.
        if (config == null || config.fidList == null) {
            return new TaskResult(1002, "bad task data: " + task.taskId);
        }
        List<CalLogEntity.FileInfo> files = new ArrayList<>();
        for (String fid : config.fidList) {
            List<File> found = findFiles(fid, config);
            List<FileEntity> metadata = new ArrayList<>();
            for (File file : found) {
                files.add(new CalLogEntity.FileInfo(fid, file.getAbsolutePath()));
                metadata.add(new FileEntity(file.getName(), file.length(), file.getParent(), file.canRead(),
                        DropBoxUtil.formatTime(file.lastModified())));
            }
            // An id that matched no files writes no metadata. A failed write returns 1001 at once,
            // before anything is stored, so the task stays in state 0 and the remaining ids are
            // not scanned.
            if (!found.isEmpty() && !writeMetadata(fid, metadata)) {
                return new TaskResult(1001, "failed to write metadata: " + fid);
            }
        }
        // For example, if ids "a" and "b" both match nothing, the result is 1004, and neither a
        // collection nor a state change is stored.
        if (files.isEmpty()) {
            return new TaskResult(1004, "no file found for task " + task.taskId);
        }
        // The collection is stored before the task is saved again in state 1, and that state is
        // what keeps a later fetchTasks from running it a second time.
        JalmeNixDatabase.getInstance(context).fileCollectionDao().insert(new CalLogEntity(task.taskId, files));
        task.state = 1;
        JalmeNixDatabase.getInstance(context).taskDao().insertTask(task);
        return new TaskResult(200, "collected " + files.size() + " files for task " + task.taskId);
    }

    protected boolean writeMetadata(String fid, List<FileEntity> metadata) {
        try {
            FileUtils2.writeJsonFile(new File(AppDirUtil.getMetadataDir(context), fid + "_metadata.json"), metadata);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected List<File> findFiles(String fid, FidScanConfig config) {
        List<File> found = new ArrayList<>();
        // A null directory list finds nothing, and a directory that cannot be listed is skipped.
        if (config.scanDirList == null) {
            return found;
        }
        for (String dir : config.scanDirList) {
            File[] children = new File(dir).listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                // Only direct children are checked, matched by substring, so id "12" also matches
                // "a123.log". A file is found twice if its directory appears twice in the list.
                if (child.isFile() && child.getName().contains(fid)) {
                    found.add(child);
                }
            }
        }
        return found;
    }
}
