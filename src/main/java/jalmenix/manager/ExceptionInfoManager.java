/*
 * Records ANR and crash exception entities in an in-memory map keyed by id, and mirrors that map
 * to a JSON file under the app's base directory so the counts survive restarts. Each
 * recordException call either adds a new entry or merges into the existing one, rewrites the file,
 * and then reports the occurrence at once unless the merged count has passed 5. syncExceptionList
 * rebuilds the map from a list of ids with counts, and reportAggregated removes one entry and
 * reports whatever count lies above 5. Every read and write of the map, the limiter and the file
 * happens under lock, while reporting happens after the lock is released.
 */
package jalmenix.manager;

import android.content.Context;

import com.oplus.eap.ExceptionIdentification;

import diagnostics.model.ExceptionInfoEntity;

import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;
import app.stats.AnrCrashReporter;
import app.typetoken.TypeToken;

import app.crash.util.AppDirUtil;

import app.crash.ExceptionInfoRecorder;

import app.crash.util.TaskCache;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class ExceptionInfoManager implements ExceptionInfoRecorder {
    private static final String TAG = "ExceptionInfoManager";

    private final Context context;
    private final File exceptionInfoFile;
    /**
     * Holds the ids added to the map in this process since the last clear; syncExceptionList uses
     * its emptiness to decide whether in-memory data must be kept, so it is cleared wherever the
     * map is wiped.
     */
    private final TaskCache<String> occurrenceLimiter;

    private Object lock = new Object();
    /**
     * Set after the first read attempt whether or not it succeeded, so a missing or unreadable
     * file is not parsed again.
     */
    private boolean loadedFromFile = false;
    private HashMap<String, ExceptionInfoEntity> cachedExceptionInfo;
    /**
     * Live id-to-entity map; this is the object written to the JSON file, so the file always
     * reflects its state after each write.
     */
    private HashMap<String, ExceptionInfoEntity> exceptionInfoMap = new HashMap<>();

    /**
     * Create an exception info manager.
     *
     * @param context the context.
     */
    public ExceptionInfoManager(Context context) {
        this.context = context;
        this.occurrenceLimiter = new TaskCache<>(-1, 1000L);
        this.exceptionInfoFile = new File(AppDirUtil.getBaseDir(context), "exception_list_record.json");
    }

    /**
     * Reads the JSON file into cachedExceptionInfo lazily on first use, and returns null if the
     * read failed, the file held nothing, or the id is absent.
     */
    private ExceptionInfoEntity getExceptionInfo(String id) {
        if (cachedExceptionInfo == null && !loadedFromFile) {
            Type type = new TypeToken<HashMap<String, ExceptionInfoEntity>>() {}.getType();
            try {
                cachedExceptionInfo = (HashMap<String, ExceptionInfoEntity>) FileUtils2.readJsonFile(exceptionInfoFile, type);
            } catch (IOException e) {
                CrashLog.warnWithException(TAG, "Failed to get exception information.", e);
            }
            loadedFromFile = true;
        }
        return cachedExceptionInfo != null ? cachedExceptionInfo.getOrDefault(id, null) : null;
    }

    private void reportInstantly(ExceptionInfoEntity exceptionInfo) {
        AnrCrashReporter.report(context,  exceptionInfo);
        CrashLog.debug(TAG, "Instantly data was reported!");
    }

    /**
     * Newer ANR and crash details and time replace the old ones while counts add up. For example, cached
     * 3 plus current 1 gives 4.
     */
    private void mergeExceptionInfo(
            ExceptionInfoEntity currentExceptionInfo, ExceptionInfoEntity cachedExceptionInfo) {
        cachedExceptionInfo.anrInfo = currentExceptionInfo.anrInfo;
        cachedExceptionInfo.crashInfo = currentExceptionInfo.crashInfo;
        cachedExceptionInfo.count = cachedExceptionInfo.count + currentExceptionInfo.count;
        cachedExceptionInfo.time = currentExceptionInfo.time;
    }

    /**
     * record exception info.
     *
     * @param exceptionInfo The log information to be reported.
     */
    @Override
    public void recordException(ExceptionInfoEntity exceptionInfo) {
        // Kept outside the lock so the count check below sees the merged total, not just the count
        // carried by the current call.
        ExceptionInfoEntity cachedExceptionInfo;
        synchronized (lock) {
            // check over maximum limit
            if (this.isOverMaximumLimit()) {
                // Wiping the map, limiter and file before the update means this record starts a
                // fresh entry with only its own count.
                this.exceptionInfoMap.clear();
                this.occurrenceLimiter.clear();
                FileUtils2.deleteFile(this.exceptionInfoFile);

                CrashLog.debug(TAG, "isOverMaximumLimit, so clearFileInfo.");
            }

            // update cache
            cachedExceptionInfo = this.exceptionInfoMap.getOrDefault(exceptionInfo.id, null);
            // A new id stores the passed object itself, so later merges change that same object;
            // for example, a first record with count 1 is stored, and a second with count 1 raises
            // it to 2.
            if (cachedExceptionInfo == null) {
                cachedExceptionInfo = exceptionInfo;
                this.exceptionInfoMap.put(exceptionInfo.id, exceptionInfo);
                this.occurrenceLimiter.add(exceptionInfo.id);
            } else {
                this.mergeExceptionInfo(exceptionInfo, cachedExceptionInfo);
            }

            // update file
            try {
                FileUtils2.writeJsonFile(this.exceptionInfoFile, this.exceptionInfoMap);
                CrashLog.debug(TAG, "This exception has occur: " + cachedExceptionInfo.count);
            } catch (IOException e) {
                CrashLog.warnWithException(TAG, "Failed to save exception information.", e);
            }
        }

        // check report instantly after save and update.
        if (cachedExceptionInfo.count > 5) {
            CrashLog.debug(TAG, "The exception has exceeded 5 times in 1800000ms.");
        } else {
            if (cachedExceptionInfo.count > 2) {
                this.copyFileInfo(exceptionInfo);
            }
            this.reportInstantly(exceptionInfo);
        }
    }

    /**
     * Copies fileId and filePath from the map entry into the given object and leaves them unchanged
     * when the id is missing.
     */
    public void copyFileInfo(ExceptionInfoEntity exceptionInfo) {
        // Takes the lock because recordException calls this after releasing it, and the map may
        // change in between.
        synchronized (lock) {
            ExceptionInfoEntity cachedExceptionInfo = this.exceptionInfoMap.getOrDefault(exceptionInfo.id, null);
            if (cachedExceptionInfo != null) {
                exceptionInfo.fileId = cachedExceptionInfo.fileId;
                exceptionInfo.filePath = cachedExceptionInfo.filePath;
            } else {
                CrashLog.warn(TAG, "don't found " + exceptionInfo.id + " in the map! fileid may be null!");
            }
        }
    }

    /**
     * sync data from exception list.
     *
     * A null or empty list clears mExceptionInfoMap and the file.
     * Otherwise, if the occurrence cache is empty, the map is rebuilt
     * from the listed ids with their counts.
     *
     * @param exceptionIdList The exception List which identification has counted.
     */
    public void syncExceptionList(List<ExceptionIdentification> exceptionIdList) {
        // An empty list counts the same as null, so a server answer with no ids wipes all local
        // state.
        if (exceptionIdList == null || exceptionIdList.isEmpty()) {
            synchronized (lock) {
                // clear file and map
                this.exceptionInfoMap.clear();
                this.occurrenceLimiter.clear();
                FileUtils2.deleteFile(this.exceptionInfoFile);

                CrashLog.debug(TAG, "exceptionIdList is null, onSyncExceptionInfoList clear.");
            }
            return;
        }

        synchronized (lock) {
            // A non-empty limiter means entries were recorded in this process after the last
            // clear, so the incoming list is ignored to keep those in-memory counts.
            if (!this.occurrenceLimiter.isEmpty()) {
                CrashLog.debug(TAG, "The exception information is in the memory of app, so return.");
                return;
            }
            HashMap<String, ExceptionInfoEntity> newExceptionInfoMap = new HashMap<>();
            for (ExceptionIdentification identification : exceptionIdList) {
                // Each id prefers the live entry and falls back to the file snapshot; ids found in
                // neither are dropped, and a found entry's count is overwritten with the listed
                // count rather than added to it.
                ExceptionInfoEntity cachedExceptionInfo = this.exceptionInfoMap.getOrDefault(identification.getId(), null);
                if (cachedExceptionInfo == null) {
                    cachedExceptionInfo = this.getExceptionInfo(identification.getId());
                }
                if (cachedExceptionInfo != null) {
                    cachedExceptionInfo.count = identification.getCount();
                    newExceptionInfoMap.put(identification.getId(), cachedExceptionInfo);
                }

            }
            // Local entries whose ids are not in the list are dropped here; the file is not
            // rewritten, so it keeps its old contents until the next write.
            this.exceptionInfoMap = newExceptionInfoMap;
            this.cachedExceptionInfo = null;
            CrashLog.debug(TAG, "Synchronize the list of exception information from server, size="
                    + exceptionIdList.size());
        }
    }

    /**
     * Remove one exception from the map and the file, and report the count above 5.
     * @param exceptionIdentification The exception which identification has counted.
     */
    public void reportAggregated(ExceptionIdentification exceptionIdentification) {

        ExceptionInfoEntity exceptionInfo;
        synchronized (lock) {
            // The entry is removed and the file rewritten under the lock, while the report below
            // runs after the lock is released.
            exceptionInfo = this.exceptionInfoMap.getOrDefault(exceptionIdentification.getId(), null);
            // remove map cache and the information in file.
            if (exceptionInfo != null) {
                try {
                    this.exceptionInfoMap.remove(exceptionIdentification.getId());
                    FileUtils2.writeJsonFile(this.exceptionInfoFile, this.exceptionInfoMap);
                } catch (IOException e) {
                    CrashLog.warnWithException(TAG, "Failed to save exception information on trigger.", e);
                }
            }
        }

        // check report.
        if (exceptionInfo != null && exceptionInfo.count > 5) {
            // Only the excess over 5 is reported, since counts up to 5 are what recordException
            // reports as they arrive; for example, a stored count of 8 is reported as 3. Counts of
            // 5 or less report nothing, but the entry is still removed.
            exceptionInfo.count = exceptionInfo.count - 5;
            AnrCrashReporter.report(context, exceptionInfo);
            CrashLog.debug(TAG, "Aggregated data was reported! id=" + exceptionIdentification.getId());
        }
    }

    private boolean isOverMaximumLimit() {
        return this.occurrenceLimiter.isOverLimit(TAG);
    }
}
