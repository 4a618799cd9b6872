package source;

import android.content.Context;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.AnrRecord;
import diagnostics.model.CalFileEntity;
import diagnostics.model.FidScanConfig;
import diagnostics.model.FileEntity;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Distributed tasks (data type 0, distribution 2): each names file ids of this device's own log
 * records, found by id, or else in the directories to scan. No metadata is written for them.
 */
public class PrimaryTaskSource extends DefaultTaskSource {
    public PrimaryTaskSource(Context context) {
        super(context);
    }

    @Override
    protected List<CalFileEntity> getTasks() {
        return JalmeNixDatabase.getInstance(context).taskDao().getDistributedTasks();
    }

    @Override
    protected List<File> findFiles(String fid, FidScanConfig config) {
        // A record found by the id comes first; the directory scan runs only when there is no
        // record or its file is gone.
        AnrRecord record = JalmeNixDatabase.getInstance(context).logFileDao().getByKey(fid);
        if (record != null && record.getFile().isFile()) {
            return Collections.singletonList(record.getFile());
        }
        return super.findFiles(fid, config);
    }

    @Override
    protected boolean writeMetadata(String fid, List<FileEntity> metadata) {
        // Reports success without writing, so a task here never ends with 1001.
        return true;
    }
}
