/*
 * Keeps database rows for ANR, crash and exit-info log files, reports a DCS status code for each
 * step, and trims the files by free storage, age and count. The constructor starts an async pass
 * that aligns disk and database: files with no row are classified and saved, or deleted if they
 * cannot be classified, and rows whose file is gone are deleted. saveLogFile queues the insert on
 * an executor. After every fifth successful insert, with the counter kept in SharedPreferences,
 * trimFiles runs on a separate async task.
 */
package jalmenix.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.text.TextUtils;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import com.google.gson.Gson;

import diagnostics.model.AnrRecord;
import diagnostics.model.FileUploadCycle;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.crash.util.DropBoxUtil;
import app.crash.util.SystemProperties2;
import app.crash.util.TaskDispatcher;

import app.db.AnrRecordDao;

import app.crash.util.AppDirUtil;

import app.crash.LogFileSaver;

public class LogFileManager implements LogFileSaver {
    private static final String TAG = "LogFileManager";

    /**
     * These limits come from system properties with defaults: 300 files per log type, 2592000000
     * ms (30 × 24 × 3600 × 1000), and 209715200 bytes (200 × 1024 × 1024) of free storage.
     */
    private static final int MAX_FILES_COUNT = SystemProperties2.getInt("jalmeNixMaxFilesCount", 300);
    private static final long MAX_LIFE_TIME_MILLS =
            SystemProperties2.getLong("jalmeNixMaxLifeTimeMills", 2592000000L); // 30 days
    private static final long LOW_STORAGE_SIZE =
            SystemProperties2.getLong("jalmeNixLowStorageSize", 209715200L); // 200M

    private final Context context;

    private final AnrRecordDao logFileDao;

    private final LogFileTrimmer logFileTrimmer;

    /**
     * -1 means the value has not yet been loaded from preferences; it is read on the first
     * successful insert and then cycles from 0 to 4.
     */
    private int addCounter = -1;

    /**
     * The "log_file" preferences store file_add_count, so the trim cadence carries over across
     * restarts.
     */
    private SharedPreferences prefs = null;

    private SharedPreferences.Editor prefsEditor = null;

    /**
     * Construct a log manager, and automatically begin to check file integrity,
     * to ensure that records in the database and files on the disk are consistent.
     *
     * @param context the context.
     */
    public LogFileManager(Context context) {
        this.context = context;
        this.logFileTrimmer = new LogFileTrimmer();
        this.logFileDao = JalmeNixDatabase.getInstance(this.context).logFileDao();
        this.prefs = this.context.getSharedPreferences("log_file", Context.MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();

        // Alignment calls back into saveLogFile on this object, so the DAO, trimmer and
        // preferences must be assigned before it starts.
        FileDatabaseAligner.alignAsync(context, this);
    }

    /**
     * Synchronized so that concurrent inserts do not interleave their counter reads and writes.
     */
    private synchronized void insertLogFile(AnrRecord anrRecord, String type) {
        if (anrRecord == null) {
            CrashLog.warnWithException(TAG, "Failed to insert logFile, logFileEntity is null.",
                    new Throwable());
            return;
        }
        long result = -1L;
        try {
            // A constraint violation leaves result at -1, which takes the failure branch and
            // reports status 20004.
            result = this.logFileDao.insert(anrRecord);
        } catch (SQLiteConstraintException e) {
            // do nothing.
        }
        CrashLog.debug(TAG, "LogFileDao Insert index is : " + result);

        if (result >= 0L) {
            // update status to DCS
            DcsStatsUtil.reportUploadStatus(new FileUploadCycle(
                            anrRecord.fileId, 20007, "", type, System.currentTimeMillis(), -1L),
                    /* message= */ "The log information is successfully written to the database.");

            // trim files after add 5 times.
            if (this.addCounter == -1) {
                this.addCounter = this.prefs.getInt("file_add_count", 0);
            }
            // The counter advances modulo 5; for example, a stored 4 becomes 0 and triggers a
            // trim, while a stored 0 becomes 1 and logs that a trim comes after 4 more files.
            this.addCounter = ++this.addCounter % 5;
            this.prefsEditor.putInt("file_add_count", this.addCounter);
            // apply writes the preference asynchronously, so the insert does not block on disk.
            this.prefsEditor.apply();

            if (this.addCounter == 0) {
                // Trimming runs as a separate async task, so this insert returns without waiting
                // for deletions.
                TaskDispatcher.runAsync(() -> this.logFileTrimmer.trimFiles());
            } else {
                CrashLog.debug(TAG, "Just update the database and trim operation will be happen after "
                        + (5 - this.addCounter) + " log file added!");
            }
        } else {
            // update status to DCS
            DcsStatsUtil.reportUploadStatus(new FileUploadCycle(
                            anrRecord.fileId, 20004, "", type, System.currentTimeMillis(), -1L),
                    /* message= */ "Failed to write log information to database.");
        }
    }

    @Override
    public void saveLogFile(AnrRecord anrRecord, String type) {
        // Database work always runs on the dispatcher's executor, never on the caller's thread.
        TaskDispatcher.getExecutor().execute(() -> this.insertLogFile(anrRecord, type));
    }

    private class LogFileTrimmer {

        /**
         * Removing the record through the iterator shrinks the list, which keeps the count check
         * in checkFiles current. A file that is already missing has its row deleted by key with no
         * status report. If deleting the file fails, the record stays in the list and still counts
         * toward the size.
         */
        private void deleteFile(
                Iterator<AnrRecord> iterator, AnrRecord record, int dcsStepCode, String businessId, String message) {
            File file = new File(record.filePath);
            if (!file.exists()) {
                iterator.remove();
                LogFileManager.this.logFileDao.deleteByKey(record.fileId);
                CrashLog.debug(TAG, "This file was removed and the file name is " + file.getName());
                return;
            }

            if (file.delete()) {
                iterator.remove();
                // Update status to DCS
                DcsStatsUtil.reportUploadStatus(new FileUploadCycle(
                                record.fileId, dcsStepCode, "", businessId, System.currentTimeMillis(), -1L), message);

                // The file no longer exists, remove the entity, regardless of whether DB removed or not.
                if (LogFileManager.this.logFileDao.delete(record) <= 0) {
                    CrashLog.debug(TAG, "Failed to delete log file entity from database, " + record);
                }
                CrashLog.debug(TAG, "Delete the oldest log file <<<" + file.getName() + ">>> because of " + message);
            } else {
                CrashLog.debug(TAG, "Failed to delete file: " + file.getName());
            }
        }

        /**
         * Each record is tested in order for low storage, then age, then count; the first match
         * decides which status code and message go with the deletion.
         */
        private void checkFiles(List<AnrRecord> anrRecords, String businessId) {
            if (anrRecords == null) {
                return;
            }

            long now = System.currentTimeMillis();
            // Records with a timestamp older than this cutoff, which is now minus the maximum
            // lifetime, are over time.
            long overTime = now - MAX_LIFE_TIME_MILLS;

            Iterator<AnrRecord> iterator = anrRecords.iterator();
            while (iterator.hasNext()) {
                AnrRecord record = iterator.next();

                // Storage is checked again for every record, so deletion continues until free
                // space rises above the threshold or the list ends.
                if (CommonUtils.isStorageBelow(LOW_STORAGE_SIZE)) {
                    /* step 1. delete files because low storage */
                    deleteFile(iterator, record,
                            30001,
                            businessId, "file over storage");

                } else if (record.timeStampMillis < overTime) {
                    /* step 2. delete files because over time */
                    deleteFile(iterator, record,
                            30003,
                            businessId, "file over time");
                } else if (anrRecords.size() > MAX_FILES_COUNT) {
                    /* step 3. delete files because over count */
                    deleteFile(iterator, record,
                            30002,
                            businessId, "file over count");
                } else {
                    /* step 4. trim success */
                    DcsStatsUtil.reportUploadStatus(new FileUploadCycle(
                                    record.fileId, 30000, "", businessId,
                                    System.currentTimeMillis(), -1L), "log passed detection.");
                }
            }
        }

        /**
         * Each log type is trimmed as its own list, so the count limit applies per type, with
         * business id "83" for exit info and "23" for ANR and crash.
         */
        private void trimFiles() {
            List<AnrRecord> exitInfoRecords = LogFileManager.this.logFileDao.getAllByLogType("exit_info");
            List<AnrRecord> anrCrashRecords = LogFileManager.this.logFileDao.getAllByLogType("anr_crash");
            CrashLog.debug(TAG, "exitInfo|anrCrash size is "
                    + (exitInfoRecords == null ? "0" : exitInfoRecords.size()) + "|"
                    + (anrCrashRecords != null ? anrCrashRecords.size() : "0"));

            checkFiles(exitInfoRecords, "83");
            checkFiles(anrCrashRecords, "23");
        }
    }

    private static class FileDatabaseAligner {
        private static final String TAG = "FileDatabaseAligner";

        /**
         * Combines the files of both directories into one array; a missing directory, or a null
         * from listFiles, adds nothing.
         */
        private static File[] listLogFiles(File anrDir, File exitInfoDir) {
            File[] anrLogFiles = (anrDir.exists() && anrDir.isDirectory()) ? anrDir.listFiles() : null;
            File[] exitLogFiles = (exitInfoDir.exists() && exitInfoDir.isDirectory()) ? exitInfoDir.listFiles() : null;

            int anrFileCount = (anrLogFiles == null) ? 0 : anrLogFiles.length;
            int exitFileCount = (exitLogFiles == null) ? 0 : exitLogFiles.length;
            File[] logFiles = new File[anrFileCount + exitFileCount];
            if (anrLogFiles != null) {
                System.arraycopy(anrLogFiles, 0, logFiles, 0, anrFileCount);
            }
            if (exitLogFiles != null) {
                System.arraycopy(exitLogFiles, 0, logFiles, anrFileCount, exitFileCount);
            }
            return logFiles;
        }

        private static String classifyLogType(String path) {
            if (path == null) {
                return null;
            }
            // Substring matching on the full path; "exit_info_reason" is checked first, so a path
            // containing both patterns is classified as exit_info.
            if (path.contains("exit_info_reason")) {
                return "exit_info";
            } else if (path.contains("anr") || path.contains("java_crash") || path.contains("native_crash")) {
                return "anr_crash";
            } else {
                return null;
            }
        }

        private static void alignFile(LogFileManager logFileManager, Context context, File logFile) {
            String logFilePkg = DropBoxUtil.getProcessNameFromFile(logFile);
            String logFilePath = logFile.getAbsolutePath();
            String logType = classifyLogType(logFilePath);
            // An empty process name or an unrecognized path means the file cannot be recorded, so
            // it is removed instead of being adopted.
            if (TextUtils.isEmpty(logFilePkg) || logType == null) {
                // Failed to match processName or existing type, delete logFile
                logFile.delete();
                JalmeNixDatabase.getInstance(context)
                        .logFileDao()
                        .deleteByKey(logFilePkg);
            } else {
                AnrRecord logFileEntity = new AnrRecord(
                        logFilePath, "", logType, DropBoxUtil.getTimeFromFile(logFile), logFilePkg);
                CrashLog.debug(
                        TAG, "Insert the log file info into database! " + new Gson().toJson(logFileEntity));
                // Goes through the normal save path, so adopted files also advance the trim
                // counter, with type "83" for exit info and "23" otherwise.
                logFileManager.saveLogFile(logFileEntity, /* type= */ "exit_info".equals(logType) ? "83" : "23");
            }
        }

        /**
         * Reconciles by absolute path in both directions, against one snapshot of the rows taken
         * before any file is adopted. Rows added by alignFile are saved asynchronously later, and
         * their paths are in logFiles, so the second step does not delete them.
         */
        private static void alignAll(Context context, LogFileManager logFileManager) {
            File anrDir = AppDirUtil.getLogDir(context, "anr_crash");
            File exitInfoDir = AppDirUtil.getLogDir(context, "exit_info");

            List<AnrRecord> databaseRows = JalmeNixDatabase.getInstance(context).logFileDao().getAll();
            Set<String> databaseFilePaths = databaseRows.stream()
                    .map(FileDatabaseAligner::getFilePath)
                    .collect(Collectors.toSet());

            // Get all log files under ANR Dir and exit Dir
            File[] logFiles = listLogFiles(anrDir, exitInfoDir);

            // List files that are not in database
            if (logFiles.length > 0) {
                Arrays.stream(logFiles)
                        .filter(logFile -> isNotInDatabase(databaseFilePaths, logFile))
                        .collect(Collectors.toList())
                        .forEach(logFile -> alignFile(logFileManager, context, logFile));
            }

            // List log info that are not in files
            if (databaseRows.size() > 0) {
                // The path set is built from the same listing, so any row whose path is not among
                // the files currently in either directory is treated as having no file.
                Set<String> logFilePaths = Arrays.stream(logFiles)
                        .map(File::getAbsolutePath)
                        .collect(Collectors.toSet());
                List<AnrRecord> entityList = databaseRows.stream()
                        .filter(record -> isEntityWithoutFile(logFilePaths, record))
                        .collect(Collectors.toList());
                CrashLog.debug(
                        TAG, "Delete those log file entity that without relative file! " + new Gson().toJson(entityList));
                // Runs even when the filtered list is empty, and deletes every row without a file
                // in a single call.
                JalmeNixDatabase.getInstance(context).logFileDao().deleteAll(entityList);
            }
        }

        /**
         * Keeps the directory scans and database reads off the constructor's thread.
         */
        private static void alignAsync(Context context, LogFileManager logFileManager) {
            TaskDispatcher.runAsync(() -> alignAll(context, logFileManager));
        }

        private static String getFilePath(AnrRecord anrRecord) {
            return anrRecord.filePath;
        }

        private static boolean isNotInDatabase(Set<String> filePaths, File logFile) {
            return !filePaths.contains(logFile.getAbsolutePath());
        }

        private static boolean isEntityWithoutFile(Set<String> filePaths, AnrRecord record) {
            return !filePaths.contains(record.filePath);
        }
    }

}
