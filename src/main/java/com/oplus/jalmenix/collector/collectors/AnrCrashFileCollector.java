/*
 * Gathers diagnostic logs for an ANR or crash into a cache directory and returns that directory
 * from call(). call() picks a bit mask in defaultRus and trims it in logCatchPreHandle.
 * logFileChoose then starts one TaskDispatcher task per set bit and waits for all of them, while
 * mini-log mode runs a fixed small set instead. The exception package list is shared state:
 * defaultRus or setExceptionInfo fills it, and later steps read it, so mExceptionInfo must be set
 * before call().
 */
package com.oplus.jalmenix.collector.collectors;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.selbevio.ProfileUtils;
import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.crash.util.FeatureSwitchHelper;
import app.crash.util.FileUtils2;
import app.crash.util.TaskDispatcher;
import app.crash.util.UserTypeUtils;
import app.logcollect.AnrLogRunnable;
import app.logcollect.BinderLogRunnable;
import app.logcollect.BtFwLogRunnable;
import app.logcollect.CrashLogRunnable;
import app.logcollect.DmaBufLogRunnable;
import app.logcollect.DmesgLogRunnable;
import app.logcollect.DropBoxLogRunnable;
import app.logcollect.EventsLogRunnable;
import app.logcollect.ExceptionInfoRunnable;
import app.logcollect.ExtraInfoRunnable;
import app.logcollect.MainLogRunnable;
import app.logcollect.RadioLogRunnable;
import app.logcollect.SystemLogRunnable;
import app.logcollect.SystraceRunnable;
import app.logcollect.TombstoneRunnable;
import app.logcollect.WXlogRunnable;

import jalmenix.manager.AnrExtManager;

import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.FileUploadCycle;
import diagnostics.model.LogCommand;
import diagnostics.model.ProcessInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AnrCrashFileCollector implements Callable<File> {
    private static final String TAG = "AnrCrashFileCollector";
    /**
     * Process-wide flag guarded by the class lock in cleanTemporaryFiles, so the persist log
     * folder is wiped at most once per process even across many collectors.
     */
    private static volatile boolean sTemporaryFileInit;

    private final File mDropBoxFile;
    private final String mSharedMemoryContent;
    private final String mSharedMemoryFileName;
    private final String mEventType;
    private final Context mContext;
    /**
     * Packages of the failing processes. defaultRus fills it only when a Context was given,
     * setExceptionInfo also fills it, and logCatchPreHandle, getAnrExt and ExtraInfoRunnable read
     * it.
     */
    private final ArrayList<String> mPkgListOfException = new ArrayList<>();
    private ExceptionInfoEntity mExceptionInfo;
    /**
     * Cleared only on the instance that actually performed the one-time wipe.
     */
    private boolean mNeedCleanTemporary = true;

    /**
     * Source is raw shared-memory text. mContext stays null, so defaultRus adds no packages, and
     * setExceptionInfo must supply the entity before call().
     */
    public AnrCrashFileCollector(String sharedMemoryContent, String eventType, String sharedMemoryFileName) {
        mDropBoxFile = null;
        mEventType = eventType;
        mSharedMemoryContent = sharedMemoryContent;
        mSharedMemoryFileName = sharedMemoryFileName;
        mContext = null;
    }

    /**
     * Source is a DropBox file. Here too, setExceptionInfo must set mExceptionInfo before call().
     */
    public AnrCrashFileCollector(File dropBoxFile, String eventType) {
        mDropBoxFile = dropBoxFile;
        mEventType = eventType;
        mSharedMemoryContent = null;
        mSharedMemoryFileName = null;
        mContext = null;
    }

    /**
     * Only this constructor sets a Context, which lets defaultRus fill the package list and query
     * per-process values.
     */
    public AnrCrashFileCollector(Context context, ExceptionInfoEntity exceptionInfoBean) {
        this.mContext = context;
        this.mExceptionInfo = exceptionInfoBean;
        mDropBoxFile = null;
        mEventType = exceptionInfoBean.eventType;
        mSharedMemoryContent = null;
        mSharedMemoryFileName = null;
    }

    /**
     * Order matters: the mask is trimmed before any task starts, and the extra ANR commands run
     * only after all standard log tasks have been waited on.
     */
    private void collectAnrCrashFile(String temporaryFileFolder, long logType) {
        logType = logCatchPreHandle(logType);
        logFileChoose(logType, temporaryFileFolder, mPkgListOfException);
        getAnrExt(temporaryFileFolder);
    }

    // bits 6-9 are only kept on pre-builds, and bits 6 and 9 only for the matching packages
    private long logCatchPreHandle(long logType) {
        if (UserTypeUtils.isPreBuild()) {
            // Bit 6 survives only if the list holds the Bluetooth package or its string form
            // mentions the Bluetooth HAL path; the toString match also finds that path inside
            // longer entries.
            if (((logType >> 6) & 1) != 0
                    && (mPkgListOfException.contains("com.android.bluetooth")
                    || mPkgListOfException.toString().contains("hw/android.hardware.bluetooth"))) {
                logType |= 0x40L;
            } else {
                logType &= ~0x40L;
            }
            // Bits 7 and 8 have no package condition, so on pre-builds they keep whatever value
            // the caller passed.
            if (((logType >> 7) & 1) != 0) {
                logType |= 0x80L;
            } else {
                logType &= ~0x80L;
            }
            if (((logType >> 8) & 1) != 0) {
                logType |= 0x100L;
            } else {
                logType &= ~0x100L;
            }

            // Bit 9 is kept only when WECHAT_PKG is among the exception packages.
            if (((logType >> 9) & 1) != 0 && mPkgListOfException.contains(WECHAT_PKG)) {
                logType |= 0x200L;
            } else {
                logType &= ~0x200L;
            }
        } else {
            // Example: the ANR default 4031 (0xFBF) becomes 0xC3F, which is 3135, losing bits 7 to
            // 9; a mask of -1 keeps bits 0-5 and 10-11, so eight tasks start.
            logType &= ~0x3C0L;
        }

        return logType;
    }

    /**
     * Picks a mask by event type, with -1 (all bits set) for unknown types. For app_anr_start with
     * a Context, it ORs the per-process values from ProfileUtils and uses the result when it is
     * non-negative. It also fills mPkgListOfException as a side effect, which the later steps
     * depend on.
     */
    private long defaultRus() {
        long rus = -1;
        if ("app_anr_start".equals(mExceptionInfo.eventType) || "anr".equals(mExceptionInfo.eventType)) {
            rus = 4031L;
        } else if ("java_crash".equals(mExceptionInfo.eventType)) {
            rus = 3615L;
        } else if ("native_crash".equals(mExceptionInfo.eventType)) {
            rus = 3679L;
        }
        ArrayList<Long> mRusArray = new ArrayList<>();
        if (mContext != null && "app_anr_start".equals(mExceptionInfo.eventType)) {
            for (ProcessInfo info : mExceptionInfo.appInfoList) {
                mPkgListOfException.add(info.packageName);
                long ups = ProfileUtils.getEntryTimestamp(info.packageName, info.processName, mContext);
                mRusArray.add(ups);
            }
            // Seeding with element 0 and OR-ing it again in the loop changes nothing, since OR is
            // idempotent; a negative value from any process makes combined negative and keeps the
            // type default.
            long combined = mRusArray.get(0);
            for (int i = 0; i < mRusArray.size(); i++) {
                combined = combined | mRusArray.get(i);
            }
            if (combined >= 0) {
                rus = combined;
            }
        } else {
            if (mContext != null) {
                for (ProcessInfo info : mExceptionInfo.appInfoList) {
                    mPkgListOfException.add(info.packageName);
                }
            }
        }
        return rus;
    }

    private static final String WECHAT_PKG = "com.tencent.mm";

    /**
     * Waits on one task and only logs a failure, so logFileChoose keeps waiting on the remaining
     * futures instead of aborting.
     */
    private void checkAndGetFuture(Future<?> future) {
        if (future != null) {
            try {
                future.get();
            } catch (ExecutionException | InterruptedException e) {
                CrashLog.warnWithException(TAG, "failed to execute log collection task in checkAndGetFuture!", e);
            }
        }
    }

    /**
     * Runs extra per-package commands from AnrExtManager for ANR events. This happens either when
     * the feature switch is on and packages are registered, or on pre-builds regardless of the
     * switch.
     */
    private void getAnrExt(String outDir) {
        boolean isAnr = "anr".equals(mEventType) || "app_anr_start".equals(mEventType);
        if ((FeatureSwitchHelper.getInstance().isAnrExtLogOpen() && isAnr
                && AnrExtManager.getInstance().hasAnrExtPackages())
                || (UserTypeUtils.isPreBuild() && isAnr)) {
            for (String pkg : mPkgListOfException) {
                List<LogCommand> list = AnrExtManager.getInstance().getEntities(pkg);
                if (!list.isEmpty()) {
                    try {
                        // get() blocks, so each package's commands finish before the next package
                        // starts.
                        TaskDispatcher.submit(new AnrLogRunnable(outDir, list, pkg)).get();
                    } catch (InterruptedException | ExecutionException e) {
                        CrashLog.warnWithException(TAG, "failed to get AnrExtRunnable log collection task!", e);
                    }
                }
                // The package is removed from the manager whether or not it had commands.
                AnrExtManager.getInstance().removePackage(pkg);
            }
        }
    }

    /**
     * Uses the same bit-to-task mapping as logFileChoose, but only bits 4 and 5 have tasks; any
     * other set bit is logged as illegal and skipped. call() passes 48 (0x30), which sets bits 4
     * and 5 and so gives ExtraInfoRunnable and, for ANR events only, BinderLogRunnable.
     */
    private void collectAnrCrashMiniLogFile(String temporaryFileFolder, long logType)
            throws InterruptedException, ExecutionException {
        Future<?> wxFuture = null;
        Future<?> binderFuture = null;
        for (int i = 0; i < 12; i++) {
            long bit = 1;
            // Example: with logType 48, i = 4 gives logNumber 5, while i = 0 gives 0 because bit 0
            // is clear.
            int logNumber = ((bit & (logType >> i)) == 0L ? 0 : i + 1);
            switch (logNumber) {
                case 0:
                    break;
                case 5:
                    wxFuture = TaskDispatcher.submit(new ExtraInfoRunnable(temporaryFileFolder, mPkgListOfException));
                    break;
                case 6:
                    if ("anr".equals(mEventType)
                            || "app_anr_start".equals(mEventType)) {
                        binderFuture = TaskDispatcher.submit(
                                new BinderLogRunnable(temporaryFileFolder));
                    }
                    break;
                default:
                    CrashLog.warn(TAG, "illegal log type:" + logType);
            }
        }
        if (wxFuture != null) {
            wxFuture.get();
        }
        if (binderFuture != null) {
            binderFuture.get();
        }
        // The exception info file takes the shared-memory name over the DropBox file name; with
        // neither source, no info file is written.
        String name = null;
        if (!TextUtils.isEmpty(mSharedMemoryFileName)) {
            name = mSharedMemoryFileName;
        } else if (mDropBoxFile != null) {
            name = mDropBoxFile.getName();
        }

        if (name != null) {
            TaskDispatcher.submit(new ExceptionInfoRunnable(
                    temporaryFileFolder, name, mExceptionInfo)).get();
        }
    }

    /**
     * Synchronising on the class object makes the check-and-set atomic across all instances and
     * threads.
     */
    private void cleanTemporaryFiles() {
        synchronized (AnrCrashFileCollector.class) {
            if (!sTemporaryFileInit) {
                sTemporaryFileInit = true;
                mNeedCleanTemporary = false;
                FileUtils2.deleteRecursively(
                        new File("/data/persist_log/jalmenix/"));
            }
        }
    }

    /**
     * Writes logs for an already known entity into bean.filePath and does not use this instance's
     * source fields. The full dump runs only when the mini-log switch is off and the path is
     * non-empty; the info file is written only in mini-log mode.
     */
    public void anrCrashLogFileDump(ExceptionInfoEntity bean, String content, String fileName) {
        try {
            if (FeatureSwitchHelper.getInstance().isLogFileOpen() || FeatureSwitchHelper.getInstance().isMiniLogFileOpen()) {
                if (!FeatureSwitchHelper.getInstance().isMiniLogFileOpen() && (!bean.filePath.isEmpty())) {
                    DropBoxLogRunnable dropBoxLogRunnable = new DropBoxLogRunnable(
                            bean.filePath, null, content, fileName);
                    // For ANR, content is passed as a File in the second slot rather than as a string
                    // in the third.
                    if ("anr".equals(bean.eventType)) {
                        dropBoxLogRunnable = new DropBoxLogRunnable(
                                bean.filePath, new File(content), null, fileName);
                    }
                    // Native crashes take the tombstone path, so the DropBox runnable built above
                    // goes unused for them.
                    if ("native_crash".equals(bean.eventType)) {
                        TaskDispatcher.submit(new TombstoneRunnable(content, bean.filePath,
                                fileName)).get();
                    } else {
                        TaskDispatcher.submit(dropBoxLogRunnable).get();
                    }
                }
                if (FeatureSwitchHelper.getInstance().isMiniLogFileOpen()) {
                    TaskDispatcher.submit(new ExceptionInfoRunnable(
                            bean.filePath, fileName, bean)).get();
                } else {
                    // Reached whenever the mini-log switch is off, including after a completed
                    // full dump.
                    CrashLog.debug(TAG, "The log switch is turned on, but the conditions are not met. exceptionInfo = " + bean);
                }
            } else {
                CrashLog.debug(TAG, "The anr crash log file collection is not open.");
            }
        } catch (ExecutionException e) {
            CrashLog.warnWithException(TAG, "log file choose execution failed", e);
        } catch (InterruptedException e) {
            CrashLog.warnWithException(TAG, "failed to execute log collection task in anrCrashLogFileDump!", e);
        }
    }

    /**
     * Checks twelve bits, and bit i maps to case i + 1, so bit 0 is the main log, bit 11 the crash
     * log, and higher bits are ignored. Cases 7 and 9 read mExceptionInfo.time, so it must be set
     * when bit 6 or 8 is on.
     */
    public void logFileChoose(long logType, String path, List<String> mPkgList) {
        try {
            // start every selected log task first, then wait for all of them
            List<Future<?>> collectirsFuture = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                long bit = 1;
                int logNumber = ((bit & (logType >> i)) == 0 ? 0 : i + 1);
                switch (logNumber) {
                    case 0:
                        break;
                    case 1:
                        collectirsFuture.add(TaskDispatcher.submit(new MainLogRunnable(path)));
                        break;
                    case 2:
                        collectirsFuture.add(TaskDispatcher.submit(new EventsLogRunnable(path)));
                        break;
                    case 3:
                        collectirsFuture.add(TaskDispatcher.submit(new DmesgLogRunnable(path)));
                        break;
                    case 4:
                        collectirsFuture.add(TaskDispatcher.submit(new RadioLogRunnable(path)));
                        break;
                    case 5:
                        collectirsFuture.add(TaskDispatcher.submit(new ExtraInfoRunnable(path, mPkgList)));
                        break;
                    case 6:
                        collectirsFuture.add(TaskDispatcher.submit(new BinderLogRunnable(path)));
                        break;
                    case 7:
                        collectirsFuture.add(TaskDispatcher.submit(new BtFwLogRunnable(path, Long.valueOf(mExceptionInfo.time))));
                        break;
                    case 8:
                        collectirsFuture.add(TaskDispatcher.submit(new DmaBufLogRunnable(path)));
                        break;
                    case 9:
                        collectirsFuture.add(TaskDispatcher.submit(new SystraceRunnable(path, Long.valueOf(mExceptionInfo.time))));
                        break;
                    case 10:
                        collectirsFuture.add(TaskDispatcher.submit(new WXlogRunnable(path)));
                        break;
                    case 11:
                        collectirsFuture.add(TaskDispatcher.submit(new SystemLogRunnable(path)));
                        break;
                    case 12:
                        collectirsFuture.add(TaskDispatcher.submit(new CrashLogRunnable(path)));
                        break;
                    default:
                        CrashLog.warn(TAG, "illegal log type:" + logType);
                }
            }
            collectirsFuture.forEach(future -> checkAndGetFuture(future));
            // DropBox content is copied only for instances built from shared memory or a DropBox
            // file, and only after every task above has been waited on.
            if (mSharedMemoryContent != null || mDropBoxFile != null) {
                TaskDispatcher.submit(new DropBoxLogRunnable(
                        path, mDropBoxFile, mSharedMemoryContent, mSharedMemoryFileName)).get();
            }
        } catch (ExecutionException | InterruptedException e) {
            CrashLog.warnWithException(TAG, "failed to execute log collection task in logFileChoose!", e);
        }
    }

    /**
     * A null entity or app list leaves both the package list and mExceptionInfo unchanged;
     * otherwise packages are appended, so repeated calls accumulate them.
     */
    public void setExceptionInfo(ExceptionInfoEntity info) {
        if (info == null || info.appInfoList == null) {
            CrashLog.debug(TAG, "The package name of exception app is null.");
            return;
        }
        for (ProcessInfo processInfo : info.appInfoList) {
            mPkgListOfException.add(processInfo.packageName);
        }
        mExceptionInfo = info;
    }

    /**
     * Builds CRLF-separated lines from the bundle. A missing string key appears as the text null
     * through string concatenation, and a missing isForeground appears as false.
     */
    public String toLogFileContent(Bundle bundle) {
        String eventType = "anrcrashType:" + bundle.getString("eventType");
        String processName = "Porcess:" + bundle.getString("processName");
        String packageName = "PackageName:" + bundle.getString("packageName");
        String versionName = "" + bundle.getString("versionName") + " ";
        String versionCode = "" + bundle.getString("versionName") + " ";
        String isForeground = "Foreground:" + bundle.getBoolean("isForeground");
        String time = "time:" + bundle.getString("time");
        String stackTrace = "statcktrace:" + bundle.getString("stackTrace ");
        StringBuilder builder = new StringBuilder();
        builder.append(eventType)
                .append("\r\n").append(processName)
                .append("\r\n").append(packageName)
                .append("\r\n").append("versionName:").append(versionName)
                .append("\r\n").append("versionCode:").append(versionCode)
                .append("\r\n").append(isForeground)
                .append("\r\n").append(time)
                .append("\r\n").append(stackTrace);
        return builder.toString();
    }

    /**
     * Returns the filled directory, or null when both log switches are off, the directory cannot
     * be created, or a waited task fails.
     */
    @Override
    public File call() {
        try {
            if (FeatureSwitchHelper.getInstance().isLogFileOpen() || FeatureSwitchHelper.getInstance().isMiniLogFileOpen()) {
                if (mNeedCleanTemporary) {
                    cleanTemporaryFiles();
                }
                CrashLog.debug(TAG, "Begin collect log file!");
                String filePath = mExceptionInfo.filePath;
                // A missing path falls back to a fresh temp dir, which is written back into the
                // entity.
                if (filePath == null) {
                    filePath = FileUtils2.createTempDir();
                }
                mExceptionInfo.filePath = filePath;
                // An empty path means the directory could not be created, so the upload status is
                // reported and collection stops.
                if (TextUtils.isEmpty(filePath)) {
                    FileUploadCycle info = new FileUploadCycle(
                            mExceptionInfo.id, 20001,
                            "", "23", System.currentTimeMillis(), -1L);
                    DcsStatsUtil.reportUploadStatus(info, "Cache directory creation failed.");
                    return null;
                }
                // defaultRus runs in both modes because it also fills the package list that
                // ExtraInfoRunnable needs.
                long rus = defaultRus();
                if (FeatureSwitchHelper.getInstance().isMiniLogFileOpen()) {
                    collectAnrCrashMiniLogFile(filePath, 48L);
                } else {
                    collectAnrCrashFile(filePath, rus);
                }
                return new File(filePath);
            }
            CrashLog.debug(TAG, "The anr crash log file collection is not open.");
        } catch (InterruptedException | ExecutionException e) {
            CrashLog.warnWithException(TAG, "failed to execute log collection task in call!", e);
        }
        return null;
    }
}
