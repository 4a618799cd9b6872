/*
 * Writes Java heap dumps of the current process as .hprof files in the app's anr_crash directory
 * and reports each finished dump as a java_crash record. dump checks shouldDump on the caller's
 * thread, creates a timestamped file and runs Debug.dumpHprofData on TaskDispatcher. On Android Q
 * and later, a FileObserver on the same directory sees the finished file, zips it under a random
 * fileId, deletes the raw dump and passes the result to the HprofCallback. getInstance keeps a
 * single instance, and lastDumpTime is shared between the dump thread and shouldDump.
 */
package app.crash;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.FileObserver;
import android.os.UserHandle;
import android.text.TextUtils;

import diagnostics.model.AnrRecord;
import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.ExceptionLogItem;
import diagnostics.model.ProcessInfo;

import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;
import app.crash.util.PackageUtils;
import app.crash.util.SystemProperties2;
import app.crash.util.TaskDispatcher;
import app.crash.util.TimeZoneUtils;

import app.crash.util.AppDirUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class HprofCollector {

    private static final String TAG = "HprofCollector";

    private static volatile HprofCollector INSTANCE;

    private final long maxHeapSize;
    private final SimpleDateFormat dateFormat;
    private final File dumpDir;
    private final Context context;
    private HprofCallback callback;
    /**
     * Kept in a field because a FileObserver stops delivering events once it is garbage collected.
     */
    private HprofObserver observer;
    /**
     * Starts at 0, so the one-day wait in shouldDump passes before the first dump.
     */
    private volatile long lastDumpTime;

    private HprofCollector(Context context) {
        this.context = context;
        maxHeapSize = Runtime.getRuntime().maxMemory();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault(Locale.Category.FORMAT));
        dumpDir = AppDirUtil.getDir(context, "anr_crash");
        // If the directory cannot be made, the constructor returns before creating the observer,
        // so later dumps are never zipped or reported.
        if (!dumpDir.exists() && !dumpDir.mkdirs()) {
            CrashLog.debug(TAG, "Failed to make hprof dir.");
            return;
        }
        CrashLog.debug(TAG, "monitor path: " + dumpDir.getAbsolutePath());
        // The FileObserver constructor that takes a File exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            observer = new HprofObserver(dumpDir, context);
            observer.startWatching();
        }
    }

    /**
     * A forced dump skips every check. Otherwise it needs 86400000 ms (24 hours) since the last
     * dump and a non-empty ro.build.version.ota whose second "_" part, if any, contains "L". The
     * heap use ratio must also be in (0.80, 0.90]. Example: maxMemory 512 MB with totalMemory 440
     * MB gives 0.859 and allows a dump, while 470 MB gives 0.918 and does not.
     */
    private boolean shouldDump(boolean force) {
        if (force) {
            return true;
        }
        if (System.currentTimeMillis() - lastDumpTime < 86400000L) {
            CrashLog.debug(TAG, "We can not collect it again because last collecting hprof file is under one day.");
            return false;
        }
        String ota = SystemProperties2.get("ro.build.version.ota");
        if (TextUtils.isEmpty(ota)) {
            CrashLog.debug(TAG, "The ota version is null.");
            return false;
        }
        String[] split = ota.split("_");
        if (split.length >= 2 && !split[1].contains("L")) {
            CrashLog.debug(TAG, "This version is not aging,We cannot collect hprof.");
            return false;
        }
        float occupyPercent = (float) Runtime.getRuntime().totalMemory() / maxHeapSize;
        return occupyPercent > 0.80f && occupyPercent <= 0.90f;
    }

    private String createDumpFile() {
        // Names have one-second resolution, so two dumps in the same second share a file. An
        // existing file is reused, and a creation failure is only logged.
        String fileName = dateFormat.format(System.currentTimeMillis()) + ".hprof";
        File file = new File(AppDirUtil.getDir(context, "anr_crash"), fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                CrashLog.warn(TAG, "Failed to create hprof file: " + file.getAbsolutePath());
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Double-checked locking on the volatile field. The context of the first call is kept and any
     * later one is ignored.
     */
    public static HprofCollector getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (HprofCollector.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HprofCollector(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Describes the app's own package and user as an OutOfMemoryError java_crash. Nothing is
     * reported without a callback, and onHprofUploaded also needs the zip to exist.
     */
    private void reportHprof(String fileId, File hprofZip) {
        ExceptionInfoEntity info = new ExceptionInfoEntity("java_crash");
        info.count = 1;
        info.fileId = fileId;
        info.time = System.currentTimeMillis();
        info.timeZone = TimeZoneUtils.getTimeZoneName();

        if (info.crashInfo != null) {
            info.crashInfo.exceptionClassName = "java.lang.OutOfMemoryError";
            info.crashInfo.message = "Got the hprof file when the java heap is not enough.";
            info.crashInfo.stackTrace = "There is do not need stack trace.";
        }

        ProcessInfo processInfo = new ProcessInfo();
        String packageName = context.getPackageName();
        processInfo.packageName = packageName;
        processInfo.processName = packageName;
        //Get version info
        PackageUtils.PackageVersion version = PackageUtils.getPackageVersion
                (context, processInfo.packageName, UserHandle.myUserId());
        if (version != null) {
            processInfo.versionName = version.versionName;
            processInfo.versionCode = version.versionCode;
            processInfo.appName = version.label;
        }

        info.appInfoList.add(processInfo);
        if (callback != null) {
            callback.onHprofCollected(info);
            if (hprofZip != null && hprofZip.exists()) {
                List<ExceptionLogItem> items = info.appInfoList.stream()
                        .map(HprofCollector::toLogItem)
                        .collect(Collectors.toList());
                AnrRecord anrRecord = new AnrRecord(hprofZip.getAbsolutePath(),
                        items, "anr_crash", info.time, info.fileId);
                callback.onHprofUploaded(anrRecord);
            }
        }
    }

    /**
     * Dump java heap via this method.
     */
    public void dump(boolean force) {
        if (!shouldDump(force)) {
            CrashLog.debug(TAG, "Dumping hprof operation is forbidden.");
            return;
        }
        TaskDispatcher.execute(new HprofDumpTask(createDumpFile()));
    }

    private static ExceptionLogItem toLogItem(ProcessInfo processInfo) {
        return new ExceptionLogItem(processInfo.packageName, processInfo.versionName, processInfo.versionCode);
    }

    public void setCallback(HprofCallback callback) {
        this.callback = callback;
    }


    /**
     * Dump java hprof dump task
     */
    private class HprofDumpTask implements Runnable {

        private final String filePath;

        public HprofDumpTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void run() {
            File file = new File(filePath);
            try {
                // createDumpFile has normally made the file already. It is created here only if
                // missing, and a failure ends the task without dumping.
                if (!file.exists() && !file.createNewFile()) {
                    CrashLog.warn(TAG, "Failed to create hprof file: " + filePath);
                    return;
                }
                Debug.dumpHprofData(filePath);
                // This is written from a dispatcher thread, while shouldDump reads it on the
                // caller's thread; the field is volatile so that read sees it.
                lastDumpTime = System.currentTimeMillis();
            } catch (IOException | UnsupportedOperationException e) {
                // A failed dump leaves lastDumpTime unchanged, so shouldDump's one-day wait does
                // not start.
                CrashLog.warnWithException(TAG, "Failed to dump hprof,", e);
            }
        }
    }

    /**
     * Watches the dump directory for CLOSE_WRITE events only. Events arrive on the FileObserver's
     * own thread, so reportHprof and the callbacks run there.
     */
    private class HprofObserver extends FileObserver {

        private static final String TAG = "HprofObserver";

        private final File dumpDir;
        private final Context context;
        private String lastFileName;

        public HprofObserver(File dumpDir, Context context) {
            super(dumpDir, FileObserver.CLOSE_WRITE);
            this.dumpDir = dumpDir;
            this.context = context;
        }

        @Override
        public void onEvent(int event, String path) {
            // The first event for a new .hprof name is only remembered, and packaging runs on the
            // next event for that same name. Names not ending in ".hprof" are ignored.
            if (path != null && path.endsWith(".hprof") && !TextUtils.equals(path, lastFileName)) {
                lastFileName = path;
                return;
            }
            if (path != null && path.endsWith(".hprof") && TextUtils.equals(path, lastFileName)) {
                File hprofFile = new File(dumpDir, path);
                String fileId = FileUtils2.generateRandomId();
                CrashLog.debug(TAG, "hprofFile length: " + hprofFile.length());
                File hprofZipFile = FileUtils2.zipLogFiles("java_crash",
                        AppDirUtil.getDir(context, "anr_crash"), fileId, hprofFile);
                // The raw dump is deleted whether or not zipping succeeded. The zip and the
                // reported record share the fileId generated above.
                hprofFile.delete();
                if (hprofZipFile != null) {
                    CrashLog.debug(TAG, "hprofZipFile length: " + hprofZipFile.length() + " \nhprofZipFile path is " + hprofZipFile.getAbsolutePath());
                    reportHprof(fileId, hprofZipFile);
                }
            }
        }
    }

    public interface HprofCallback {
        void onHprofCollected(ExceptionInfoEntity exceptionInfo);

        void onHprofUploaded(AnrRecord anrRecord);
    }
}
