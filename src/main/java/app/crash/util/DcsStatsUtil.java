/*
 * Records each log upload's status as a FileUploadCycle row and forwards ANR, crash and exit-info
 * statistics as tracking events. reportUploadStatus stores a record only while a log-file switch
 * in FeatureSwitchHelper is on, and moves the database write off the thread named main. saveRecord
 * fills in a missing create time before inserting.
 */
package app.crash.util;

import android.content.Context;

import com.oplus.jalmenix.JalmeNixApplication;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import app.db.FileUploadCycleDao;
import app.trackconfig.TrackHelper;
import diagnostics.model.AnrRecord;
import diagnostics.model.FileUploadCycle;

import java.util.Map;

public final class DcsStatsUtil {

    /**
     * A createTime of -1 means unknown. It is copied from an earlier row with the same fileId, or
     * else from the matching AnrRecord's timestamp, and stays -1 when neither exists.
     */
    private static void saveRecord(FileUploadCycle record) {
        FileUploadCycleDao dao =
                JalmeNixDatabase.
                        getInstance(
                                JalmeNixApplication.getAppContext()).
                        fileUploadCycleDao();
        if (-1 == record.createTime) {
            FileUploadCycle existing =
                    dao.getByFileId(record.fileId);
            if (existing == null || -1 == existing.createTime) {
                AnrRecord anrRecord =
                        JalmeNixDatabase.
                                getInstance(JalmeNixApplication.getAppContext()).
                                logFileDao().
                                getByKey(record.fileId);
                if (anrRecord != null) {
                    record.createTime = anrRecord.timeStampMillis;
                }
            } else {
                record.createTime = existing.createTime;
            }
        }
        dao.insert(record);
    }

    public static void reportUploadStatus(
            final FileUploadCycle record, String status) {
        CrashLog.debug("DcsStatsUtil", "Log upload status is " + status + "\n" + record.toString());
        FeatureSwitchHelper switchHelper = FeatureSwitchHelper.getInstance();
        if (switchHelper.isLogFileOpen() || switchHelper.isMiniLogFileOpen()) {
            // Detects the main thread by its name and hands the database write to a background
            // task in that case.
            if (Thread.currentThread().getName().equals("main")) {
                TaskDispatcher.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        saveRecord(record);
                    }
                });
            } else {
                saveRecord(record);
            }
        } else {
            CrashLog.debug("DcsStatsUtil", "The anr crash log file collection is not open.");
        }
    }

    /**
     * Both reporters send under event group 30060 and differ only in the event name.
     */
    public static void reportAnrCrashStats(Context context, String eventId, Map<String, String> data) {
        CrashLog.debug("DcsStatsUtil", data.toString());
        TrackHelper.uploadEvent(context, "30060", "anr_crash_stats", eventId, data);
    }

    public static void reportExitInfoStats(Context context, String eventId, Map<String, String> data) {
        CrashLog.debug("DcsStatsUtil", data.toString());
        TrackHelper.uploadEvent(context, "30060", "exit_info_stats", eventId, data);
    }
}
