/*
 * Turns crash and ANR events into exception records and zipped log packages. Events come from
 * three sources: dropbox files seen by a file observer, text read from shared memory, and bundles.
 * File and shared-memory events become a DropBoxEntry, whose type picks the event category, and
 * then a CollectTask is submitted and awaited through runCollectTask. That task parses the event,
 * drops empty stacks and ignored apps, gathers and zips logs, updates the occurrence record and
 * hands results to the ExceptionCallback. Bundle events go through collectBundle, which starts
 * file collection in startFileCollect and finishes it in writeLogFile and packageLog, linked
 * through fileFutures by fileId. anrFrequency and recordFile hold the shared occurrence state that
 * onDateChanged and syncExceptionMap reset or reload.
 */
package app.crash;

import android.content.Context;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.SharedMemory;
import android.os.SystemClock;
import android.text.TextUtils;

import com.oplus.jalmenix.JalmeNixApplication;
import com.oplus.jalmenix.R;
import com.oplus.jalmenix.collector.collectors.AnrCrashFileCollector;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;
import com.oplus.eap.ExceptionIdentification;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.crash.util.DropBoxUtil;
import app.crash.util.FeatureSwitchHelper;
import app.crash.util.FileUtils2;
import app.crash.util.TaskDispatcher;

import jalmenix.manager.AnrExtManager;

import app.crash.util.TaskCache;

import diagnostics.model.AnrRecord;
import diagnostics.model.CrashDetail;
import diagnostics.model.ExceptionInfo;
import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.ExceptionInfoBuilder;
import app.typetoken.TypeToken;
import diagnostics.model.ExceptionLogItem;
import diagnostics.model.FileUploadCycle;
import diagnostics.model.ProcessInfo;

import app.crash.util.AppDirUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * The function of this class is to collect the information of various exceptions, generate exception
 * information and log information, and manage files. The information is collected from dropbox files,
 * from the shared memory and from bundles.
 */
public class AnrCrashCollector {
    private final Context context;
    /**
     * Receives packaged logs and parsed records. Each CollectTask copies the value current when it
     * is built, so a task created before setCallback holds null.
     */
    private ExceptionCallback callback;

    /**
     * Futures of in-flight CollectTasks, keyed by a random UUID. Entries are removed by
     * runCollectTask after the wait, or by the task itself.
     */
    private final Map<String, Future<ExceptionInfoEntity>> pendingTasks;
    /**
     * Occurrence counts keyed by exception id and checked by isOverMaximumLimit, and also queried
     * with one fixed key by isRateLimited. Its key set is mirrored into recordFile by
     * saveExceptionRecord.
     */
    private final TaskCache<String> anrFrequency;
    /**
     * JSON set of exception ids seen so far. getExceptionCount reads it lazily, and it is deleted
     * on a date change or on an empty server sync.
     */
    private final File recordFile;
    /**
     * Kept in a field so the observer stays strongly reachable; a FileObserver stops delivering
     * events once it is garbage collected.
     */
    private final DropBoxObserver dropBoxObserver;
    /**
     * File-collection futures for bundle events, keyed by fileId. startFileCollect adds an entry
     * and writeLogFile removes it, so each future is consumed at most once.
     */
    private final Map<String, Future<File>> fileFutures = new ConcurrentHashMap<>();

    /**
     * Builds the frequency cache and the record file path, then starts the dropbox observer. From
     * then on, file events are handled on the observer's own thread.
     */
    public AnrCrashCollector(Context context) {
        this.context = context;
        AnrExtManager.getInstance().init(context);
        recordFile = new File(AppDirUtil.getRecordDir(context), "exception_map_record.json");
        anrFrequency = new TaskCache<>(2, 5000L);
        dropBoxObserver = new DropBoxObserver();
        dropBoxObserver.startWatching();
        pendingTasks = new ConcurrentHashMap<>();
    }

    /**
     * Watches the dropbox directory for files moved into it. Names marking an app crash, an ANR or
     * a tombstone are forwarded to collectDropBoxFile on the observer thread, which blocks until
     * that collection ends.
     */
    private class DropBoxObserver extends FileObserver {
        public DropBoxObserver() {
            super("/data/system/dropbox/", FileObserver.MOVED_TO);
        }

        @Override
        public void onEvent(int event, String path) {
            // path is relative to the watched directory, so the full path is rebuilt before
            // collecting. Null or empty names are dropped.
            if (TextUtils.isEmpty(path)) return;
            // These are the same three markers that DropBoxEntry.typeOf maps to java_crash, anr
            // and native_crash; any other entry is ignored.
            if (path.contains("SYSTEM_TOMBSTONE")
                    || path.contains("app_crash")
                    || path.contains("app_anr")) {
                // 当系统dropbox产生文件时，构建核心框架需要的数据
                CrashLog.debug("AnrCrashCollector", "event: " + event + "path: " + path);
                collectDropBoxFile(new File("/data/system/dropbox/" + path));
            }
        }
    }

    /**
     * This method is called when a date change is detected.
     */
    public void onDateChanged(){
        CrashLog.debug("AnrCrashCollector", "Date changed and reset the log file record!");
        // Clearing both the in-memory counts and the persisted id set makes the next period start
        // counting from zero.
        anrFrequency.clear();
        FileUtils2.deleteFile(recordFile);
    }

    /**
     * To collect the event through SharedMemory, you need to do the following:
     * 1. Read shared memory and get the dropbox information from its first line
     * 2. Submit a CollectTask that builds the exception information and packages the log file
     */
    public ExceptionInfoEntity collectSharedMemory(SharedMemory sharedMemory) {
        // The caller blocks until the task ends, because runCollectTask waits on its future. It
        // returns null when the memory can't be read, when the first line lacks the dropbox
        // header, when the task fails, or when the task itself returns null.
        CrashLog.debug("AnrCrashCollector", "Begin collect sharedMemory!");
        String content = CommonUtils.readSharedMemory(sharedMemory);
        if (content == null) {
            CrashLog.warn("AnrCrashCollector", "Content from shared memory is empty");
            return null;
        }
        // Only the first line is parsed here; the whole content is passed on to both the parser
        // and the file collector.
        DropBoxEntry dropBoxEntry = DropBoxEntry.fromSharedMemory(content);
        if (dropBoxEntry == null) {
            CrashLog.warn("AnrCrashCollector", "Failed to get dropbox information from shared memory.");
            return null;
        }

        // A fresh UUID keys the pending task, so each collection gets its own entry.
        String taskId = UUID.randomUUID().toString();
        try {
            return runCollectTask(taskId, new CollectTask(taskId, this, dropBoxEntry, content, callback));
        } catch (ExecutionException | InterruptedException e) {
            CrashLog.warnWithException("AnrCrashCollector", "Failed to submit task.", e);
            return null;
        }
    }

    /**
     * Same flow as collectSharedMemory, but the entry comes from the file name. It returns null if
     * the file no longer exists or its name carries no known type.
     */
    private ExceptionInfoEntity collectDropBoxFile(File file) {
        CrashLog.debug("AnrCrashCollector", "Begin collect dropBoxFile!");
        DropBoxEntry dropBoxEntry = DropBoxEntry.fromFile(file);
        if (dropBoxEntry == null) {
            CrashLog.warn("AnrCrashCollector", "Failed to get dropbox information from " + file);
            return null;
        }

        String taskId = UUID.randomUUID().toString();
        try {
            return runCollectTask(taskId, new CollectTask(taskId, this, dropBoxEntry, file, callback));
        } catch (ExecutionException | InterruptedException e) {
            CrashLog.warnWithException("AnrCrashCollector", "Failed to submit task.", e);
            return null;
        }
    }

    /**
     * Executes a collection task and returns the corresponding `ExceptionInfoEntity` object.
     *
     * @param taskId The unique identifier for the task.
     * @param task   The collection task to be executed.
     * @return The `ExceptionInfoEntity` object corresponding to the task, or null if the task does not exist.
     * @throws InterruptedException If the thread is interrupted while waiting for the task to complete.
     * @throws ExecutionException If an exception occurs during the task processing.
     */
    private ExceptionInfoEntity runCollectTask(String taskId, CollectTask task) throws InterruptedException, ExecutionException {
        // The future is stored and then read back. The task's early returns (recycled owner, rate
        // limit, empty stack, ignored app) skip its own removal, so the removal after the wait
        // covers those paths.
        pendingTasks.put(taskId, TaskDispatcher.submit(task));
        Future<ExceptionInfoEntity> future = pendingTasks.get(taskId);
        if (future == null) {
            return null;
        }
        // Blocks this thread until call returns. An exception thrown inside the task reaches the
        // caller as ExecutionException.
        ExceptionInfoEntity result = future.get();
        if (pendingTasks.get(taskId) != null) {
            removePendingTask(taskId);
        }
        return result;
    }

    /**
     * Runs one collection on the dispatcher: it parses with ExitInfoParseTask, gathers logs with
     * AnrCrashFileCollector, then zips and reports them. The owner is held weakly, so a queued
     * task does not keep the collector alive.
     */
    private static class CollectTask implements Callable<ExceptionInfoEntity> {
        /**
         * Process names whose java crashes are skipped. Only the shared-memory constructor loads
         * them, so tasks built from dropbox files filter no app.
         */
        private final String[] ignoredApps;
        private final Callable<ExceptionInfoEntity> dataCallable;
        private final AnrCrashFileCollector fileCollector;
        private final String id;
        private final WeakReference<AnrCrashCollector> owner;
        private final ExceptionCallback callback;
        private final int requestCode;

        /**
         * CollectTask is called after SharedMemory is obtained
         */
        private CollectTask(String id, AnrCrashCollector owner, DropBoxEntry entry,
                            String eventContent, ExceptionCallback callback) {
            this.id = id;
            this.owner = new WeakReference<>(owner);
            this.requestCode = 985;
            this.callback = callback;
            dataCallable = new ExitInfoParseTask(owner.context, FileUtils2.generateRandomId(), eventContent,
                    entry.type, entry.timestamp);
            fileCollector = new AnrCrashFileCollector(eventContent, entry.type, entry.name);
            // The ignored list is read from resources once, when the task is constructed.
            ignoredApps = owner.context.getResources().getStringArray(R.array.NotRecordCrashApps);
        }

        /**
         * When the collector gets the dropbox file
         */
        private CollectTask(String id, AnrCrashCollector owner, DropBoxEntry entry,
                            File file, ExceptionCallback callback) {
            this.id = id;
            this.owner = new WeakReference<>(owner);
            this.requestCode = 598;
            this.callback = callback;
            dataCallable = new ExitInfoParseTask(owner.context, FileUtils2.generateRandomId(), file,
                    entry.type, entry.timestamp);
            fileCollector = new AnrCrashFileCollector(file, entry.type);
            // A null list makes isIgnoredCrash return false at once.
            ignoredApps = null;
        }

        @Override
        public ExceptionInfoEntity call() {
            CrashLog.debug("AnrCrashCollector", "Begin collect the exception data!");
            long startTime = SystemClock.uptimeMillis();
            ExceptionInfoEntity exceptionInfo = null;
            File logFile = null;

            // Resolved once at the start; if the collector has been collected, the task does
            // nothing and returns null.
            AnrCrashCollector owner = this.owner.get();
            if (owner == null) {
                CrashLog.warn("AnrCrashCollector", "AnrCrashCollector instance was recycled before!");
                // 对于所构造的任务，一旦Owner被回收，不进行后续的处理
                return null;
            }

            // This check runs before any parsing, so a limited event costs no parse or file work
            // and is never passed to onExceptionInfo.
            if (owner.isRateLimited()) {
                // 对于频繁异常进行限流
                return null;
            }

            try {
                // Parsing runs as a separate dispatcher task, and this thread waits for its
                // result.
                exceptionInfo = TaskDispatcher.submit(dataCallable).get();
                if (exceptionInfo == null) {
                    CrashLog.warn("AnrCrashCollector", "Failed to get exception info!");
                    owner.removePendingTask(id);
                    return null;
                }

                // A record with neither an ANR stack nor a crash stack stops here and is not
                // delivered to onExceptionInfo.
                if (isEmptyStack(exceptionInfo)) {
                    CrashLog.warn("AnrCrashCollector", "The stack message is null.");
                    return null;
                }

                if (isIgnoredCrash(exceptionInfo, ignoredApps)) {
                    CrashLog.warn("AnrCrashCollector", "Not record this time crash info. return!");
                    return null;
                }

                // Start the upload and log capture process.
                DcsStatsUtil.reportUploadStatus(new FileUploadCycle(exceptionInfo.fileId, 10000, "", "23", System.currentTimeMillis(), -1L), "Exception caught successfully.");

                // The file collector needs the parsed record before it runs, so the record is set
                // before submission. The awaited result is the directory the logs were written
                // into.
                fileCollector.setExceptionInfo(exceptionInfo);
                // wait for file created
                File logDirectory = TaskDispatcher.submit(fileCollector).get();

                // calculate the frequency of the exception and if it is higher than certain times, the file capture process will end.
                owner.saveExceptionRecord(exceptionInfo);
                // The occurrence is counted before this check, so the limit includes the current
                // event. Over the limit, the upload row is deleted from the database, temporary
                // files are cleared and no zip is made, yet the record still reaches
                // onExceptionInfo below.
                if (owner.isOverMaximumLimit(exceptionInfo)) {
                    JalmeNixDatabase database = JalmeNixDatabase.getInstance(JalmeNixApplication.getInstance());
                    database.fileUploadCycleDao().deleteByFileId(exceptionInfo.fileId);
                    CrashLog.debug("AnrCrashCollector", "get " + exceptionInfo.fileId + ", isOverMaximumLimit, delete the FileUploadEntity from the database. Id = " + exceptionInfo.id);
                    exceptionInfo.clearTempFile();
                } else {
                    // A missing or empty log directory is reported, but packaging still goes
                    // ahead.
                    if (!logDirectory.isDirectory() || logDirectory.list() == null || logDirectory.list().length <= 0) {
                        DcsStatsUtil.reportUploadStatus(new FileUploadCycle(exceptionInfo.fileId, 20002, "", "23", System.currentTimeMillis(), -1L), "The log capture command is abnormal.");
                    }
                    // 合并日志文件
                    String category = exceptionInfo.eventType;
                    File downloadPath = AppDirUtil.getLogDir(owner.context, "anr_crash");
                    // The zip is written into the anr_crash log directory, named from the category
                    // and fileId. The source directory is deleted next, whether or not zipping
                    // worked.
                    logFile = FileUtils2.zipLogFiles(category, downloadPath, exceptionInfo.fileId, logDirectory);
                    // 删除日志文件夹
                    FileUtils2.deleteRecursively(logDirectory);
                    // Only a zip that exists yields an AnrRecord with one ExceptionLogItem per
                    // process for onLogFile; otherwise a compaction failure is reported.
                    if (logFile != null && logFile.exists()) {
                        List<ExceptionLogItem> crashLogs = exceptionInfo.appInfoList.stream().map(CollectTask::toLogEntry).collect(Collectors.toList());
                        AnrRecord logInfo = new AnrRecord(logFile.getAbsolutePath(), crashLogs, "anr_crash", exceptionInfo.time, exceptionInfo.fileId);
                        callback.onLogFile(logInfo, "23");
                        DcsStatsUtil.reportUploadStatus(new FileUploadCycle(exceptionInfo.fileId, 20000, "", "23", System.currentTimeMillis(), System.currentTimeMillis()), "The log is packaged successfully.");
                    } else {
                        DcsStatsUtil.reportUploadStatus(new FileUploadCycle(exceptionInfo.fileId, 20003, "", "23", System.currentTimeMillis(), -1L), "log compaction failed.");
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                // Any parse or collection failure lands here. If exceptionInfo was already set
                // before the failure, it is still delivered below.
                CrashLog.warnWithException("AnrCrashCollector", "Executing data collection abnormal!", e);
            }

            CrashLog.debug("AnrCrashCollector", "ExceptionInfo:" + exceptionInfo + ", LogFile:" + logFile);
            // Reached after the over-limit path, the packaging path and a failed log collection;
            // the early returns above skip it.
            if (exceptionInfo != null) {
                callback.onExceptionInfo(exceptionInfo);
            }

            owner.removePendingTask(id);

            CommonUtils.logSlowOperation(startTime, 10000L, "collect exception data");
            return exceptionInfo;
        }

        private static ExceptionLogItem toLogEntry(ProcessInfo processInfo) {
            return new ExceptionLogItem(processInfo.packageName, processInfo.versionName, processInfo.versionCode);
        }
    }

    /**
     * Filters java_crash events only. It returns true when any process in appInfoList has a name
     * exactly equal to an ignored entry. Example: with ignoredApps {"com.a"}, the processes
     * "com.a:remote" and "com.a" give true on the second, while "com.a:remote" alone gives false.
     */
    private static boolean isIgnoredCrash(ExceptionInfoEntity exceptionInfo, String[] ignoredApps) {
        if (ignoredApps == null || ignoredApps.length <= 0) {
            return false;
        }

        if ("java_crash".equals(exceptionInfo.eventType)) {
            for (ProcessInfo processInfo : exceptionInfo.appInfoList) {
                String processName = processInfo.processName;
                for (String ignoredApp : ignoredApps) {
                    if (TextUtils.equals(processName, ignoredApp)) {
                        CrashLog.warn("AnrCrashCollector", "Should not record " + processName + " crash info. ");
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static ExceptionLogItem toCrashLogEntry(ProcessInfo processInfo) {
        return new ExceptionLogItem(processInfo.packageName, processInfo.versionName, processInfo.versionCode);
    }

    /**
     * Writes the log file of the exception from the bundle and packages it.
     *
     * @param info The exception information.
     * @param bundle The bundle that holds the exception data.
     */
    public void handleExceptionBundle(ExceptionInfoEntity info, Bundle bundle) {
        // A null record ends the call before anything is written or packaged.
        if (info == null) {
            CrashLog.debug("AnrCrashCollector", "exceptionInfo is null");
            return;
        }
        long time = SystemClock.uptimeMillis();
        // writeLogFile returns early when no file future exists for the fileId, but packageLog
        // still runs afterwards.
        writeLogFile(bundle, info);
        packageLog(info);
        CommonUtils.logSlowOperation(time, 10000L, "collect exception data");
    }

    public void writeLogFile(Bundle bundle, ExceptionInfoEntity info) {
        // remove consumes the future, so a second call for the same fileId finds nothing and
        // returns.
        Future<File> fileFuture = fileFutures.remove(info.fileId);
        if (fileFuture == null) {
            CrashLog.warn("AnrCrashCollector", "No file collection for " + info.fileId);
            return;
        }
        try {
            // Waits until the collector started for this fileId has finished; its File result is
            // not used.
            fileFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            CrashLog.warnWithException("AnrCrashCollector", " file get failed.", e);
            return;
        }
        // The name is the event type, then "@", then the formatted event time.
        String logFilePath = info.eventType + "@" + DropBoxUtil.formatTime(info.time);
        AnrCrashFileCollector anrCrashFileCollector = new AnrCrashFileCollector(context, info);
        String content = anrCrashFileCollector.toLogFileContent(bundle);
        // For anr and native_crash, the bundle's filePath string replaces the generated content,
        // so the dump receives a path instead of text. If the key is absent, content becomes null.
        if ("anr".equals(info.eventType) || "native_crash".equals(info.eventType)) {
            content = bundle.getString("filePath");
        }
        anrCrashFileCollector.anrCrashLogFileDump(info, content, logFilePath);
    }

    /**
     * crashType selects the flow. 1003 builds the record, parks it in PendingResultCache under
     * eventUUID and starts file collection without packaging. 1000 takes the parked record, builds
     * the final record from it and the bundle, and finishes through handleExceptionBundle. 1001
     * and 1002 start collection and finish in one call. A missing crashType reads as 0, which only
     * logs and returns null.
     */
    public ExceptionInfoEntity collectBundle(Bundle bundle) {
        CrashLog.debug("AnrCrashCollector", "Begin collect Bundle!");
        String eventUUID = bundle.getString("eventUUID");
        int type = bundle.getInt("crashType", 0);
        ExceptionInfoEntity exceptionInfo = null;
        if (eventUUID == null) {
            CrashLog.debug("AnrCrashCollector", "has no uuid,return null");
            return null;
        }
        // The capture status is reported for every bundle that has a UUID, including ones whose
        // type turns out unknown.
        DcsStatsUtil.reportUploadStatus(new FileUploadCycle(eventUUID, 10000, "", "23", System.currentTimeMillis(), -1L), "Exception caught successfully.");
        ExceptionInfoBuilder exceptionInfoBuilder = new ExceptionInfoBuilder();
        if (type != 0) {
            switch (type){
                case 1000:
                    // take removes the parked entry, so a repeated 1000 for the same UUID gets a
                    // null cache.
                    ExceptionInfoEntity cache = PendingResultCache.getInstance().take(eventUUID);
                    exceptionInfo = new ExceptionInfoBuilder().fillExceptionInfo(bundle, context, cache);
                    handleExceptionBundle(exceptionInfo, bundle);
                    break;
                case 1001:
                case 1002:
                    exceptionInfo = exceptionInfoBuilder.fillExceptionInfo(bundle, context, null);
                    startFileCollect(exceptionInfo);
                    handleExceptionBundle(exceptionInfo, bundle);
                    break;
                case 1003:
                    exceptionInfo = exceptionInfoBuilder.fillExceptionInfo(bundle, context, null);
                    PendingResultCache.getInstance().put(eventUUID, exceptionInfo);
                    startFileCollect(exceptionInfo);
                    break;
                default:
                    CrashLog.warn("AnrCrashCollector", "get type" + type);
                    break;
            }
        } else {
            CrashLog.warn("AnrCrashCollector", "get unknow error");
        }
        return exceptionInfo;
    }

    /**
     * Submits the file collector and stores its future under fileId. A later call with the same
     * fileId replaces the earlier future without waiting on it.
     */
    public void startFileCollect(ExceptionInfoEntity exceptionInfo) {
        Callable<File> fileTask = new AnrCrashFileCollector(context, exceptionInfo);
        fileFutures.put(exceptionInfo.fileId, TaskDispatcher.submit(fileTask));
    }

    public void packageLog(ExceptionInfoEntity exceptionInfo) {
        // The ignored list is read from resources on every call.
        String[] ignoredApps = context.getResources().getStringArray(R.array.NotRecordCrashApps);

        // Check if the exception information contains a stack trace. If not, it will not be collected.
        if (isEmptyStack(exceptionInfo)) {
            CrashLog.warn("AnrCrashCollector", "The stack message is null.");
            return;
        }

        if (isIgnoredCrash(exceptionInfo, ignoredApps)) {
            CrashLog.warn("AnrCrashCollector", "Not record this time crash info. return!");
            return;
        }
        // Packaging needs filePath; without it, only the statistics step at the end runs.
        if (exceptionInfo.filePath != null) {
            File dir = new File(exceptionInfo.filePath);
            // Counted before the limit check, as in CollectTask, so the current event is included.
            saveExceptionRecord(exceptionInfo);

            // calculate the frequency of the exception and if it is higher than certain times, the file capture process will end.
            if (isOverMaximumLimit(exceptionInfo)) {
                JalmeNixDatabase database = JalmeNixDatabase.getInstance(JalmeNixApplication.getInstance());
                database.fileUploadCycleDao().deleteByFileId(exceptionInfo.fileId);
                CrashLog.debug("AnrCrashCollector", "get " + exceptionInfo.fileId + ", isOverMaximumLimit, delete the FileUploadEntity from the database. Id = " + exceptionInfo.id);
                // Delete the acquired data.
                exceptionInfo.clearTempFile();
            } else {
                if (!dir.isDirectory() || dir.list() == null || dir.list().length <= 0) {
                    DcsStatsUtil.reportUploadStatus(new FileUploadCycle(exceptionInfo.fileId, 20002, "", "23", System.currentTimeMillis(), -1L), "The log capture command is abnormal.");
                }
                // 合并日志文件
                String category = exceptionInfo.eventType;
                File downloadPath = AppDirUtil.getLogDir(context, "anr_crash");
                File logFile = FileUtils2.zipLogFiles(category, downloadPath, exceptionInfo.fileId, dir);
                // The source directory is deleted whatever the zip outcome.
                FileUtils2.deleteRecursively(dir);
                if (logFile != null && logFile.exists()) {
                    List<ExceptionLogItem> crashLogs = exceptionInfo.appInfoList.stream().map(AnrCrashCollector::toCrashLogEntry).collect(Collectors.toList());

                    AnrRecord logInfo = new AnrRecord(logFile.getAbsolutePath(), crashLogs, "anr_crash", exceptionInfo.time, exceptionInfo.fileId);
                    callback.onLogFile(logInfo, "23");
                    DcsStatsUtil.reportUploadStatus(new FileUploadCycle(exceptionInfo.fileId, 20000, "", "23", System.currentTimeMillis(), System.currentTimeMillis()), "The log is packaged successfully.");
                } else {
                    DcsStatsUtil.reportUploadStatus(new FileUploadCycle(exceptionInfo.fileId, 20003, "", "23", System.currentTimeMillis(), -1L), "log compaction failed.");
                }
            }
        } else {
            CrashLog.debug("AnrCrashCollector", "filePath is null");
        }
        // Unlike CollectTask, this path delivers the record to onExceptionInfo only when the
        // statistics switch is on. It is delivered even when packaging was skipped for a null
        // filePath, but not after an empty-stack or ignored-app return.
        if (!FeatureSwitchHelper.getInstance().isStatisticsOpen()) {
            CrashLog.debug("AnrCrashCollector", "The anr crash statistics switch is not open.");
            CrashLog.debug("AnrCrashCollector", "The region mark is " + CommonUtils.getRegion());
        } else {
            callback.onExceptionInfo(exceptionInfo);
        }
    }

    /**
     * 刷新异常信息的频率限制信息
     */
    public void syncExceptionMap(Map<ExceptionIdentification, Integer> crashMap) {
        // A null or empty server map clears both the counts and the file. Otherwise counts are
        // loaded only while anrFrequency is empty, so a sync after any event has been recorded
        // changes nothing.
        if (crashMap == null || crashMap.isEmpty()) {
            anrFrequency.clear();
            FileUtils2.deleteFile(recordFile);
            return;
        }

        if (!anrFrequency.isEmpty()) {
            return;
        }

        // Each server count is combined with the local record through getExceptionCount, and ids
        // totalling 0 are skipped. Example: server count 3 for id X with X in recordFile gives 4,
        // while any count gives 0 when recordFile can't be read.
        synchronized (mapLock) {
            for (Map.Entry<ExceptionIdentification, Integer> entry : crashMap.entrySet()) {
                int count = getExceptionCount(entry.getKey());
                if (count == 0) continue;
                anrFrequency.put(entry.getKey().getId(), count);
            }
            // Dropping the loaded map makes the next sync read recordFile again.
            exceptionCounts = null;
            mapLoaded = false;
        }
        CrashLog.debug("AnrCrashCollector", "Synchronize the map of exception information from server, size=" + crashMap.size());
    }

    /**
     * A record has a stack if either anrInfo or crashInfo carries a non-empty stackTrace, with
     * anrInfo checked first. A null record counts as empty.
     */
    private static boolean isEmptyStack(ExceptionInfoEntity exceptionInfo) {
        if (exceptionInfo == null) {
            return true;
        }

        ExceptionInfo stackInfo = exceptionInfo.anrInfo;
        if (stackInfo != null && !TextUtils.isEmpty(stackInfo.stackTrace)) {
            return false;
        }

        CrashDetail detail = exceptionInfo.crashInfo;
        return detail == null || TextUtils.isEmpty(detail.stackTrace);
    }

    /**
     * Uses one fixed key shared by all events, so the check does not depend on which exception
     * arrived.
     */
    private boolean isRateLimited() {
        return anrFrequency.isOverLimit("AnrCrashCollector");
    }

    /**
     * Keyed by the exception's id, the same key that saveExceptionRecord adds.
     */
    private boolean isOverMaximumLimit(ExceptionInfoEntity exceptionInfo) {
        return anrFrequency.isOverLimit(exceptionInfo.id);
    }

    /**
     * Ids read from recordFile, each mapped to 1. It is filled lazily by getExceptionCount and
     * dropped after every sync.
     */
    private HashMap<String, Integer> exceptionCounts;
    private boolean mapLoaded = false;
    /**
     * Guards the loading and filling of anrFrequency in syncExceptionMap, the only place
     * getExceptionCount is called.
     */
    private Object mapLock = new Object();

    private int getExceptionCount(ExceptionIdentification info) {
        // After a successful load or an IOException, mapLoaded stays true, so the file is not read
        // again until syncExceptionMap resets it. A null read returns before setting mapLoaded, so
        // the next call tries again.
        if (exceptionCounts == null && !mapLoaded) {
            try {
                Type type = new TypeToken<Set<String>>() {
                }.getType();
                Set<String> exceptions = (Set<String>) FileUtils2.readJsonFile(recordFile, type);
                if (exceptions == null) return 0;
                exceptionCounts = new HashMap<>();
                for (String id : exceptions) {
                    exceptionCounts.put(id, 1);
                }
            } catch (IOException e) {
                CrashLog.warnWithException("AnrCrashCollector", "Failed to initial the exception info map.", e);
            }
            mapLoaded = true;
        }
        if (exceptionCounts != null) {
            // Server count plus 1 when the id was recorded locally, plus 0 otherwise.
            return info.getCount() + exceptionCounts.getOrDefault(info.getId(), 0);
        }
        return 0;
    }

    /**
     * Adds one occurrence for the id and rewrites recordFile with the whole key set only when the
     * id is new, so the file records which ids occurred, not how often. A failed write is only
     * logged, and the in-memory count stands.
     */
    private void saveExceptionRecord(ExceptionInfoEntity exceptionInfo) {
        boolean notExisted = !anrFrequency.contains(exceptionInfo.id);

        // save the exception information
        anrFrequency.add(exceptionInfo.id);

        // write to json file if the key not existed
        if (notExisted) {
            try {
                Set<String> idSet = anrFrequency.getKeys();
                FileUtils2.writeJsonFile(recordFile, idSet);
            } catch (IOException e) {
                CrashLog.warnWithException("AnrCrashCollector", "Failed to save exception information.", e);
            }
        }
    }

    private void removePendingTask(String taskId) {
        pendingTasks.remove(taskId);
    }

    public void setCallback(ExceptionCallback callback) {
        this.callback = callback;
    }

    private static class DropBoxEntry {
        private static final CharSequence DROPBOX_PREFIX = "Dropbox: ";

        public final String name;
        public final String type;
        public final long timestamp;

        /**
         * Returns null when the file is gone or its name has no known type.
         */
        public static DropBoxEntry fromFile(File file) {
            if (!file.exists()) {
                return null;
            }

            String entry = file.getName();
            int index = entry.indexOf(".");
            if (index > 0) {
                entry = entry.substring(0, index);
            }

            String type = typeOf(entry);
            if (type == null) {
                return null;
            }

            long timestamp = DropBoxUtil.parseTimeFromEntry(entry);
            return new DropBoxEntry(entry, type, timestamp);
        }

        /**
         * Only the first line is examined. Example: "Dropbox: app_crash@5" drops the nine prefix
         * characters, leaving "app_crash@5" with type java_crash.
         */
        public static DropBoxEntry fromSharedMemory(String sharedMemoryContent) {
            BufferedReader bufferedReader =
                    new BufferedReader(
                            new InputStreamReader(
                                    new ByteArrayInputStream(
                                            sharedMemoryContent.getBytes(StandardCharsets.UTF_8)),
                                    StandardCharsets.UTF_8));
            try {
                String firstLine;
                try {
                    firstLine = bufferedReader.readLine();
                } catch (IOException e) {
                    CrashLog.warnWithException("AnrCrashCollector", "Failed to read from shared memory!", e);
                    return null;
                }

                if (firstLine != null && firstLine.contains(DropBoxEntry.DROPBOX_PREFIX)) {
                    String entry = firstLine.substring(DropBoxEntry.DROPBOX_PREFIX.length());
                    String type = DropBoxEntry.typeOf(entry);
                    if (type == null) {
                        return null;
                    }
                    long timestamp = DropBoxUtil.parseTimeFromEntry(entry);
                    return new DropBoxEntry(entry, type, timestamp);
                }
            } finally {
                // Closing in finally covers every return path, including the read failure.
                CommonUtils.closeQuietly(bufferedReader);
            }
            return null;
        }

        /**
         * Checked in the order app_crash, app_anr, SYSTEM_TOMBSTONE, and the first match wins. An
         * unmatched name yields null, so the event is dropped.
         */
        private static String typeOf(String entry) {
            if (entry.contains("app_crash")) {
                return "java_crash";
            } else if (entry.contains("app_anr")) {
                return "anr";
            } else if (entry.contains("SYSTEM_TOMBSTONE")) {
                return "native_crash";
            }
            return null;
        }

        private DropBoxEntry(String name, String type, long timestamp) {
            this.name = name;
            this.type = type;
            this.timestamp = timestamp;
        }
    }

    /**
     * This class calls onLogFile with module "23" for every zip it packages, and onExceptionInfo
     * for parsed records.
     */
    public interface ExceptionCallback {
        void onLogFile(AnrRecord info, String module);

        void onExceptionInfo(ExceptionInfoEntity exceptionInfo);
    }

}
