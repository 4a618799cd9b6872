/*
 * Turns an Android ApplicationExitInfo into an ExitInfo record and, on a background task, gathers
 * and zips device logs for it. Progress goes to DcsStatsUtil and results go to an
 * ExitInfoCallback. collect drops Java crash, native crash and ANR exits, builds the record,
 * registers a FutureTask under a random event id and hands it to TaskDispatcher. The task counts
 * the record's identification in a shared TaskCache. It skips log gathering once that
 * identification is over the limit, or for a user-requested exit with no parsed stop source.
 * initExitInfoMap seeds the counts and resetLog clears them.
 */
package app.crash;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.UserHandle;
import android.text.TextUtils;

import com.oplus.jalmenix.JalmeNixApplication;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;
import com.oplus.eap.ExceptionIdentification;

import diagnostics.model.AnrRecord;
import diagnostics.model.ExceptionLogItem;
import diagnostics.model.ExitInfo;
import diagnostics.model.FileUploadCycle;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.crash.util.FileUtils2;
import app.crash.util.PackageUtils;
import app.crash.util.TaskDispatcher;
import app.crash.util.TimeZoneUtils;

import app.crash.util.AppDirUtil;
import app.crash.util.TaskCache;
import app.crypto.StringCrypto;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExitInfoCollector {

    private static final String TAG = "ExitInfoCollector";

    private static Pattern NON_DIGIT_PATTERN = Pattern.compile("[^0-9]");

    /**
     * Read when collect builds each task, so setListener must be called before collect. A task
     * keeps the listener it was created with and calls it on every run.
     */
    private ExitInfoCallback listener;
    private final Context context;
    private final TaskCache store;
    /**
     * Pending collection futures keyed by event id. Entries are added on the caller's thread and
     * removed by each task on a dispatcher thread, hence the concurrent map.
     */
    private final Map<String, Future<?>> futures;


    public ExitInfoCollector(Context context) {
        this.context = context;
        // The 3 given to TaskCache is the per-identification limit checked by isOverLimit: an id is
        // over it once counted more than 3 times.
        this.store = new TaskCache<>(3);
        this.futures = new ConcurrentHashMap<>();
    }

    /**
     * One log-collection job for one ExitInfo. The collector is held weakly so a queued job does
     * not keep it alive; if it is gone when the job runs, the job only logs and returns.
     */
    private static class CollectTask implements Runnable {

        private final String eventId;
        private final WeakReference<ExitInfoCollector> collectorRef;
        private final Callable<File> fileCallable;

        private ExitInfo exitInfo;
        private ExitInfoCallback listener;

        private CollectTask(String eventId, ExitInfoCollector collector,
                            ExitInfo exitInfo, ExitInfoCallback listener) {
            this.eventId = eventId;
            this.collectorRef = new WeakReference<>(collector);
            this.exitInfo = exitInfo;
            // Built up front from the exit's package, sub-reason, status and fileId. A sub-reason
            // of 1000 makes ExitInfoFileCollector use the status as its log mask.
            this.fileCallable = new ExitInfoFileCollector(exitInfo.packageName, exitInfo.subReason,
                    exitInfo.status, exitInfo.fileId);
            this.listener = listener;
        }

        @Override
        public void run() {
            CrashLog.debug(TAG, "Begin collect the exitinfo data!");
            ExitInfoCollector collector = collectorRef.get();
            if (collector == null) {
                CrashLog.warn(TAG, "ExitInfoCollector instance was recycled before!");
                return;
            }

            // Add the whitelist
            CommonUtils.addWhiteListTemporarily();

            ExceptionIdentification identification = new ExceptionIdentification(exitInfo.id,
                    exitInfo.count);
            // Counted before the limit check below, so the current exit itself counts toward the
            // limit.
            collector.addIdentification(identification);

            DcsStatsUtil.reportUploadStatus(new FileUploadCycle(exitInfo.fileId,
                            10000, "", "83",
                            System.currentTimeMillis(), -1),
                    "Exception caught successfully.");

            // Kept because the branches below may null exitInfo.fileId, and the database row still
            // has to be deleted by its original id.
            String tempFileId = exitInfo.fileId;
            File zipFile = null;
            // A null fileId marks a record with no log. The listener still receives it, and its
            // FileUploadCycle row is deleted further down.
            if (collector.isOverMaximumLimit(identification)) {
                exitInfo.fileId = null;
                CrashLog.debug(TAG, "ExitInfoCollector overMaximumLimit");
            } else {
                // User-requested exits are only collected when parseProcessName found who
                // requested the stop.
                if (exitInfo.reason == ApplicationExitInfo.REASON_USER_REQUESTED && TextUtils.isEmpty(exitInfo.stopSource)) {
                    exitInfo.fileId = null;
                    CrashLog.debug(TAG, "Reason 10 doesn't collect");
                } else {
                    Future<?> future = TaskDispatcher.submit(fileCallable);
                    File tempDir = null;
                    try {
                        // Blocks this task's thread until ExitInfoFileCollector finishes. A
                        // failure leaves tempDir null, so no zip is made and the failure status is
                        // reported below.
                        tempDir = (File) future.get();
                    } catch (Exception e) {
                        CrashLog.warnWithException(TAG, "Executing exit info collection abnormal!", e);
                    }

                    if (tempDir != null) {
                        zipFile = FileUtils2.zipLogFiles(
                                buildReasonFileName(exitInfo.reason, exitInfo.subReason),
                                AppDirUtil.getDir(collector.context, "exit_info"),
                                exitInfo.fileId, tempDir);

                        // The temporary directory is only a staging area and is removed after
                        // zipping, whether or not zipping succeeded.
                        FileUtils2.deleteRecursively(tempDir);
                    }
                }
            }
            CrashLog.debug(TAG, "ExitInfo:" + exitInfo + "\n finish collect LogFile:" + zipFile);
            listener.onExitInfoRecorded(exitInfo);
            if (zipFile != null && zipFile.exists()) {
                DcsStatsUtil.reportUploadStatus(new FileUploadCycle(exitInfo.fileId,
                                20000, "", "83",
                                System.currentTimeMillis(), System.currentTimeMillis()),
                        "The log is packaged successfully.");
                List<ExceptionLogItem> items = Collections
                        .singletonList(new ExceptionLogItem(exitInfo.packageName, exitInfo.appVersionName,
                                exitInfo.appVersionCode));
                AnrRecord record = new AnrRecord(zipFile.getAbsolutePath(),
                        items, "exit_info", exitInfo.timestamp, exitInfo.fileId);
                listener.onExitInfoPackaged(record, "83");
            } else {
                // A non-null fileId here means collection was attempted but gave no zip. A null
                // one means collection was skipped on purpose.
                if (exitInfo.fileId != null) {
                    DcsStatsUtil.reportUploadStatus(new FileUploadCycle(exitInfo.fileId,
                                    20003,
                                    "", "83", System.currentTimeMillis(), -1),
                            "log compaction failed.");
                } else {
                    JalmeNixApplication app = JalmeNixApplication.getInstance();
                    JalmeNixDatabase.getInstance(app).fileUploadCycleDao().deleteByFileId(tempFileId);
                    CrashLog.debug(TAG, "fileId null, delete the FileUploadEntity from the database. fileId = " + tempFileId);
                }
            }

            // The future entry and the whitelist added at the start of run are cleaned up last.
            collector.removeFuture(eventId);
            CommonUtils.resetWhiteList();
        }

        /**
         * Keeps the sub-reason only for REASON_OTHER. Example: REASON_OTHER (13) with sub-reason
         * 1000 gives "exit_info_reason_13_1000", while REASON_SIGNALED (2) gives
         * "exit_info_reason_2_0".
         */
        private static String buildReasonFileName(int reason, int subReason) {
            final String separator = "_";
            StringBuilder builder = new StringBuilder(32);
            builder.append("exit_info_reason");
            builder.append(separator);
            builder.append(reason);
            builder.append(separator);

            if (reason == ApplicationExitInfo.REASON_OTHER) {
                builder.append(subReason);
            } else {
                builder.append("0");
            }

            return builder.toString();
        }
    }

    /**
     * Copies the platform record's fields and adds version, stop source, time zone, a random
     * fileId and count 1. The id is derived last, from buildKey on the filled object.
     */
    private ExitInfo buildExitInfo(ApplicationExitInfo applicationExitInfo) {
        ExitInfo exitInfo = new ExitInfo();

        String packageName;
        try {
            // If getPackageName is missing on the running platform, the NoSuchMethodError is
            // caught and the package name is empty.
            packageName = CommonUtils.nullToEmpty(applicationExitInfo.getPackageName());
        } catch (NoSuchMethodError error) {
            CrashLog.errorWithException(TAG, "Failed to getPackageName, ", error);
            packageName = "";
        }

        exitInfo.packageName = packageName;
        exitInfo.processName = CommonUtils.nullToEmpty(applicationExitInfo.getProcessName());

        PackageUtils.PackageVersion version = PackageUtils
                .getPackageVersion(context, exitInfo.packageName, UserHandle.getUserId(applicationExitInfo.getPackageUid()));
        if (version != null) {
            exitInfo.appVersionCode = version.versionCode;
            exitInfo.appVersionName = version.versionName;
        }
        exitInfo.pid = applicationExitInfo.getPid();
        exitInfo.uid = applicationExitInfo.getPackageUid();
        exitInfo.user = UserHandle.getUserId(applicationExitInfo.getPackageUid());
        exitInfo.reason = applicationExitInfo.getReason();
        int subReason = 0;
        try {
            // A sub-reason of 1000 is kept whatever the reason. Any other sub-reason is kept only
            // for REASON_OTHER and otherwise becomes 0; it also stays 0 if getSubReason is missing
            // at runtime.
            if (applicationExitInfo.getSubReason() == 1000) {
                subReason = applicationExitInfo.getSubReason();
            } else {
                subReason = subReasonFor(exitInfo.reason, applicationExitInfo.getSubReason());
            }
        } catch (NoSuchMethodError error) {
            CrashLog.errorWithException(TAG, "Failed to getSubReason, ", error);
        }
        exitInfo.subReason = subReason;
        exitInfo.status = applicationExitInfo.getStatus();
        exitInfo.importance = applicationExitInfo.getImportance();
        exitInfo.timestamp = applicationExitInfo.getTimestamp();
        exitInfo.description = CommonUtils.nullToEmpty(applicationExitInfo.getDescription());
        // parseProcessName returns null for an empty description, and nullToEmpty turns that into
        // an empty string, which CollectTask's isEmpty check treats as no stop source.
        exitInfo.stopSource = CommonUtils.nullToEmpty(parseProcessName(exitInfo.description));
        exitInfo.timezone = CommonUtils.nullToEmpty(TimeZoneUtils.getTimeZoneName());
        exitInfo.fileId = FileUtils2.generateRandomId();
        exitInfo.count = 1;
        exitInfo.id = StringCrypto.digest(exitInfo.buildKey());
        return exitInfo;
    }

    /**
     * Returns the index of the first character outside 0-9, or -1 if there is none. Example: "1234
     * killed" gives 4 and "987" gives -1.
     */
    public static int findFirstNonDigit(String text) {
        Matcher matcher = NON_DIGIT_PATTERN.matcher(text);
        return matcher.find() ? matcher.start() : -1;
    }

    /**
     * With no "due to " the result is empty. With "due to X" but no "due to from pid" the result
     * is X. Otherwise the pid after "due to from pid" is matched against running processes.
     * Example: "stop due to from pid 1234 user" yields "1234 user", which is cut at index 4 to
     * "1234", and the result is the name of the running process with pid 1234, or empty if none
     * matches.
     */
    private String parseProcessName(String des) {
        if (TextUtils.isEmpty(des)) {
            return null;
        }

        String processName = "";
        try {
            final int at = des.indexOf("due to ");
            if (at < 0) {
                return "";
            }
            final int from = des.indexOf("due to from pid");
            if (from < 0) {
                return des.substring(at + "due to ".length());
            }
            // The extra 1 skips the single character after "pid". If the text ends at "pid",
            // substring throws and the catch gives an empty result.
            String pidStr = des.substring(from + "due to from pid".length() + 1);
            if (TextUtils.isEmpty(pidStr)) {
                return "";
            }

            // keep only the leading digits of the pid
            int index = findFirstNonDigit(pidStr);
            // An index of 0 means the text starts with a non-digit and is left whole, so parseInt
            // throws and the result is empty.
            if (index > 0) {
                pidStr = pidStr.substring(0, index);
            }

            int pid = Integer.parseInt(pidStr.trim());

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info != null && info.pid == pid) {
                    processName = info.processName;
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric pid or no process list, ends with the empty
            // string set above.
            CrashLog.errorWithException(TAG, "Failed to getProcessName, ", e);
        }
        return processName;
    }

    /**
     * Returns at once with the new record's identification (count 1) while collection continues on
     * TaskDispatcher. Returns null for null input and for Java crash, native crash and ANR exits.
     */
    public ExceptionIdentification collect(ApplicationExitInfo applicationExitInfo) {
        if (applicationExitInfo != null) {
            if (applicationExitInfo.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE
                    && applicationExitInfo.getReason() != ApplicationExitInfo.REASON_ANR
                    && applicationExitInfo.getReason() != ApplicationExitInfo.REASON_CRASH) {
                ExitInfo exitInfo = buildExitInfo(applicationExitInfo);
                String eventId = UUID.randomUUID().toString();
                FutureTask<?> future = new FutureTask<>(
                        new CollectTask(eventId, this, exitInfo, listener), null);
                // The future is registered before it is submitted, so the task's removeFuture
                // always finds it.
                futures.put(eventId, future);
                TaskDispatcher.execute(future);
                return new ExceptionIdentification(exitInfo.id, exitInfo.count);
            }
            CrashLog.debug(TAG, "ExitIfoCollector reason:" + applicationExitInfo.getReason());
        } else {
            CrashLog.debug(TAG, "ExitIfoCollector applicationExitInfo is null!");
        }
        return null;
    }

    /**
     * Clears every occurrence count, so all identifications start again below the limit.
     */
    public void resetLog(){
        CrashLog.debug(TAG, "Date changed and reset the log file record!");
        store.clear();
    }

    /**
     * A null or empty map clears the counts. A non-empty map is loaded only when no counts exist
     * yet, so counts already gathered are kept. Entries with a null key or value are skipped, and
     * a NumberFormatException on one entry does not stop the rest.
     */
    public void initExitInfoMap(final Map<ExceptionIdentification, Integer> map) {
        if (map == null || map.isEmpty()) {
            store.clear();
            return;
        }
        CrashLog.debug(TAG, "initExitInfoMap: inital the exit map, size=" + map.size());
        if (!store.isEmpty()) {
            return;
        }
        for (Map.Entry<ExceptionIdentification, Integer> entry : map.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            try {
                store.put(entry.getKey(), entry.getValue());
            } catch (NumberFormatException e) {
                CrashLog.errorWithException(TAG, "exit info add failed ", e);
            }
        }
    }

    private static int subReasonFor(int reason, int subReason) {
        if (reason != ApplicationExitInfo.REASON_OTHER) {
            return 0;
        }
        return subReason;
    }

    private void addIdentification(ExceptionIdentification identification) {
        store.add(identification);
    }

    private boolean isOverMaximumLimit(ExceptionIdentification identification) {
        return store.isOverLimit(identification);
    }

    private void removeFuture(String eventId) {
        futures.remove(eventId);
    }

    public void setListener(ExitInfoCallback listener) {
        this.listener = listener;
    }

    /**
     * The listener for the ExitInfoCollector.
     */
    public interface ExitInfoCallback {
        /**
         * Called when the exit information is recorded.
         *
         * @param exitInfo The ExitInfo that has been recorded.
         */
        void onExitInfoRecorded(ExitInfo exitInfo);

        /**
         * Called when the exit information is packaged.
         *
         * @param anrRecord  The compressed log file.
         * @param businessId The recorded exit information business id.
         */
        void onExitInfoPackaged(AnrRecord anrRecord, String businessId);
    }
}
