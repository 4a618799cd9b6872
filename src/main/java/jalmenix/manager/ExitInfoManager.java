/*
 * Collects process exit records in a pending list mirrored to a JSON file, merges repeats, and
 * reports the whole list from a background HandlerThread. addExitInfo first loads persisted
 * records if the list is empty, then either merges the new record or appends it, rewrites the
 * file, and schedules a flush for records with subReason 1000. getExitIdentifications returns id
 * and count pairs and seeds the occurrence limiter from the list. A flush reports every pending
 * record and then clears the list, the limiter and the file. All list, limiter and file access
 * happens under lock.
 */
package jalmenix.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.oplus.eap.ExceptionIdentification;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import diagnostics.model.ExitInfo;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;
import app.stats.ExitInfoReporter;
import app.typetoken.TypeToken;

import app.crash.util.AppDirUtil;

import app.crash.ExitInfoRecorder;

import app.crash.util.TaskCache;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ExitInfoManager implements ExitInfoRecorder {
    private static final String TAG = "ExitInfoManager";

    private final Context context;
    private final TaskCache<String> occurrenceLimiter;
    private final File exitListFile;
    private final ExitInfoHandler exitInfoHandler;
    /**
     * Pending records not yet reported; it is emptied only by a flush or by the over-limit reset.
     */
    private final ArrayList<ExitInfo> exitInfoList;

    private Object lock = new Object();

    public ExitInfoManager(Context context) {
        super();
        this.exitInfoList = new ArrayList<>();
        this.context = context;
        this.exitListFile = new File(AppDirUtil.getBaseDir(context), "exit_list.txt");
        this.occurrenceLimiter = new TaskCache<>(-1, 1000L);

        // Each manager starts its own background thread, so reporting and file deletion run off
        // the caller's thread.
        HandlerThread bgHandlerThread = new HandlerThread("crash-box#exit_info_manager",
                Process.THREAD_PRIORITY_BACKGROUND);
        bgHandlerThread.start();
        // getLooper returns null only if the thread is not alive, and the thread was started just
        // above.
        this.exitInfoHandler = new ExitInfoHandler(
                Objects.requireNonNull(bgHandlerThread.getLooper()), this);
    }

    private void flushExitInfos() {
        synchronized (lock) {
            // Reporting of all pending records is bracketed by these two calls, and both run under
            // the lock.
            CommonUtils.addWhiteListTemporarily();

            for (ExitInfo exitInfo : exitInfoList) {
                CrashLog.debug(TAG, "sendExitInfoToDcs:" + exitInfo);
                ExitInfoReporter.report(context, exitInfo);
            }
            // The list, limiter and file are cleared after reporting, so flushed records are not
            // sent again.
            this.exitInfoList.clear();
            this.occurrenceLimiter.clear();
            FileUtils2.deleteFile(this.exitListFile);

            CommonUtils.resetWhiteList();
        }
    }

    @Override
    public void addExitInfo(ExitInfo exitInfo) {
        synchronized (lock) {
            // The persisted records are loaded first, so the file write below keeps them.
            if (this.exitInfoList.isEmpty()) {
                getExitIdentifications();
            }
            // The reset also drops records just loaded from the file; processing then continues
            // and adds this record to the empty list.
            if (isOverMaximumLimit()) {
                this.exitInfoList.clear();
                this.occurrenceLimiter.clear();
                FileUtils2.deleteFile(this.exitListFile);

                CrashLog.debug(TAG, "isOverMaximumLimit, so return.");
            }

            boolean isRepeat = false;
            boolean needUpdateFile = true;
            // merge with a record of the same pid, or of the same package, reason and description
            Iterator<ExitInfo> iterator = this.exitInfoList.iterator();
            while (iterator.hasNext()) {
                ExitInfo record = iterator.next();
                // A record with the same pid and package counts as the same exit, so nothing
                // changes: the file is not rewritten and the method returns before any flush is
                // scheduled, even for subReason 1000.
                if (exitInfo.pid == record.pid && Objects.equals(exitInfo.packageName, record.packageName)) {
                    CrashLog.debug(TAG, "onExitInfoAdd same pid records :" + exitInfo.pid);
                    isRepeat = true;
                    needUpdateFile = false;
                    break;
                }
                // The same package, reason and description with a different pid raises the stored
                // record's count, for example from 1 to 2. The new record is not added, but the
                // file is rewritten with the new count.
                if (exitInfo.packageName.equals(record.packageName) &&
                        exitInfo.reason == record.reason &&
                        exitInfo.description.equals(record.description)) {
                    CrashLog.debug(TAG, "same packageName reason description");
                    isRepeat = true;
                    record.count++;
                    break;
                }
            }
            if (!isRepeat) {
                CrashLog.debug(TAG, "add to list wait upload:" + exitInfo);
                this.exitInfoList.add(exitInfo);
                this.occurrenceLimiter.add(exitInfo.id);
            }
            if (!needUpdateFile) {
                return;
            }

            try {
                FileUtils2.writeJsonFile(this.exitListFile, this.exitInfoList);
            } catch (IOException e) {
                Log.w(TAG, "saveInfoByJson IOException failed!", e);
            } catch (JsonIOException e) {
                Log.w(TAG, "saveInfoByJson JsonIOException failed!", e);
            }

            // third app exception is reported instantly
            if (exitInfo.subReason == 1000) {
                // The flush runs on the background thread once this lock is free, and it reports
                // the whole pending list, not only this record.
                this.scheduleFlush();
                CrashLog.debug(TAG, "Instantly third app exception data was reported!");
            }
        }
    }

    public List<ExceptionIdentification> getExitIdentifications() {
        synchronized (lock) {
            ArrayList<ExitInfo> fileInfos;
            // The file is read only into an empty list, so persisted records are never added
            // twice.
            if (this.exitInfoList.isEmpty()) {
                // update data from file
                fileInfos = new ArrayList<>();
                try {
                    Type type = new TypeToken<ArrayList<ExitInfo>>() {}.getType();
                    fileInfos = (ArrayList<ExitInfo>) FileUtils2.readJsonFile(this.exitListFile, type);
                } catch (IOException e) {
                    Log.w(TAG, "getInfoByJson IOException failed!", e);
                } catch (JsonSyntaxException e) {
                    Log.w(TAG, "getInfoByJson JsonSyntaxException failed!", e);
                } catch (JsonIOException e) {
                    Log.w(TAG, "getInfoByJson JsonIOException failed!", e);
                }

                // readJsonFile may return null, for example for an empty file, and that case
                // leaves the list unchanged.
                if (fileInfos != null && fileInfos.size() > 0) {
                    this.exitInfoList.addAll(fileInfos);
                }
            }

            List<ExceptionIdentification> exceptionIdentifications = new ArrayList<>();
            // The limiter is seeded only when it is empty, so repeated calls do not add the same
            // ids again.
            boolean needCountExitInfo = this.occurrenceLimiter.isEmpty();
            for (ExitInfo exitInfo : this.exitInfoList) {
                exceptionIdentifications.add(new ExceptionIdentification(
                        exitInfo.id,
                        exitInfo.count));

                if (needCountExitInfo) {
                    this.occurrenceLimiter.add(exitInfo.id);
                }
            }
            return exceptionIdentifications;
        }
    }

    public void scheduleFlush() {
        if (exitInfoHandler != null) {
            exitInfoHandler.sendEmptyMessage(0);
        }
    }

    private static class ExitInfoHandler extends Handler {
        /**
         * A weak reference lets the manager be collected even with messages still queued; in that
         * case any queued message is dropped.
         */
        private final WeakReference<ExitInfoManager> mManager;

        private ExitInfoHandler(Looper looper, ExitInfoManager manager) {
            super(looper);
            mManager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message triggers a full flush, whatever its what value.
            ExitInfoManager manager = mManager.get();
            if (manager != null) {
                manager.flushExitInfos();
            }
        }
    }

    private boolean isOverMaximumLimit() {
        return this.occurrenceLimiter.isOverLimit(TAG);
    }
}
