/*
 * Declares the Room database with its five DAO accessors, the hand-written schema steps from
 * version 1 to 5, and one lazily built instance per process. getInstance builds the database once
 * with all four migrations and destructive fallback. An upgrade from any version from 1 to 4 then
 * runs the steps in order. A stored version that no chain of registered migrations connects to the
 * current one is dropped and recreated. Migrations 1→2, 3→4 and 4→5 recreate their tables empty,
 * so rows in those tables are lost on upgrade.
 */
package com.oplus.jalmenix.model.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.db.AnrRecordDao;
import app.db.FileCollectionDao;
import app.db.FileUploadCycleDao;
import app.db.ImportantAppDao;
import app.db.TaskInfoDao;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class JalmeNixDatabase extends RoomDatabase {

    /**
     * volatile makes the double-checked read in getInstance see a fully built database, not a
     * half-published reference.
     */
    private static volatile JalmeNixDatabase instance;

    public abstract ImportantAppDao importantAppDao();

    public abstract FileCollectionDao fileCollectionDao();

    public abstract AnrRecordDao logFileDao();

    public abstract TaskInfoDao taskDao();

    public abstract FileUploadCycleDao fileUploadCycleDao();

    /**
     * file_collection is dropped and recreated, so its rows from version 1 are not kept.
     */
    private static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("DROP TABLE IF EXISTS file_collection");
            database.execSQL(
                    "CREATE TABLE file_collection (timeStampMills INTEGER NOT NULL, scanDir TEXT NOT NULL, "
                            + "taskExpiredTime INTEGER NOT NULL, taskId TEXT NOT NULL, PRIMARY KEY(taskId))");
        }
    };

    private static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing log_file_record rows get logType 'anr_crash' through the column default,
            // which NOT NULL requires for the ALTER to succeed.
            database.execSQL("ALTER TABLE log_file_record ADD COLUMN logType TEXT NOT NULL DEFAULT 'anr_crash'");
        }
    };

    private static final Migration migration3To4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // file_collection is rebuilt again with a new shape (fileList, taskId), and its older
            // rows are discarded.
            database.execSQL("DROP TABLE file_collection");
            database.execSQL(
                    "CREATE TABLE file_collection (fileList TEXT, taskId TEXT NOT NULL, PRIMARY KEY(taskId))");

            // A temp table left over from an earlier interrupted run is cleared first, so the
            // CREATE below does not collide with it.
            database.execSQL("DROP TABLE IF EXISTS log_file_record_temp");
            database.execSQL(
                    "CREATE TABLE log_file_record_temp ("
                            + "filePath TEXT NOT NULL, "
                            + "logType TEXT NOT NULL DEFAULT 'anr_crash', "
                            + "timeStampMillis INTEGER NOT NULL, "
                            + "pkgNameAndVersion TEXT, "
                            + "fileId TEXT NOT NULL, "
                            + "PRIMARY KEY(fileId))");
            // The old column timeStampMills is copied into the renamed timeStampMillis. logType is
            // copied as stored, so every row keeps its own type.
            database.execSQL(
                    "INSERT INTO log_file_record_temp (fileId, filePath, logType, pkgNameAndVersion, timeStampMillis) "
                            + "SELECT fileId, filePath, logType, pkgNameAndVersion, timeStampMills FROM log_file_record");
            // The old table is dropped only after its rows are copied, and the rename then puts
            // the new table under the name the DAOs use.
            database.execSQL("DROP TABLE log_file_record");
            database.execSQL("ALTER TABLE log_file_record_temp RENAME TO log_file_record");

            // task_info starts empty at version 4. Its state column defaults to 0 for inserts that
            // omit it.
            database.execSQL("DROP TABLE IF EXISTS task_info");
            database.execSQL("CREATE TABLE task_info ("
                    + "taskData TEXT NOT NULL, "
                    + "taskId TEXT NOT NULL, "
                    + "businessId INTEGER NOT NULL, "
                    + "dataType INTEGER NOT NULL, "
                    + "distributionType INTEGER NOT NULL, "
                    + "taskExpiredTime INTEGER NOT NULL, "
                    + "timeMillis INTEGER NOT NULL, "
                    + "state INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(taskId))");
        }
    };

    private static final Migration migration4To5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // file_upload_cycle is new in version 5, and any same-named table is replaced.
            database.execSQL("DROP TABLE IF EXISTS file_upload_cycle");

            database.execSQL("CREATE TABLE file_upload_cycle ("
                    + "fileId TEXT NOT NULL, "
                    + "status INTEGER NOT NULL, "
                    + "taskId TEXT , "
                    + "businessId TEXT NOT NULL, "
                    + "timeStamp INTEGER NOT NULL, "
                    + "createTime INTEGER NOT NULL, "
                    + " PRIMARY KEY(fileId))");
        }
    };

    /**
     * Double-checked locking: the unlocked null test keeps later calls lock-free, and the second
     * test inside the lock stops two racing first calls from building two databases.
     */
    public static JalmeNixDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (JalmeNixDatabase.class) {
                if (instance == null) {
                    // The application context is used so that the singleton holds the process-wide
                    // context, not the caller's. The database file is "db_crash_box.db".
                    instance = Room.databaseBuilder(context.getApplicationContext(), JalmeNixDatabase.class,
                            "db_crash_box.db").addMigrations(migration1To2, migration2To3, migration3To4, migration4To5)
                            .fallbackToDestructiveMigration().build();
                }
            }
        }
        // Every caller, including the worker and the DAOs, shares this one instance for the life
        // of the process.
        return instance;
    }
}
