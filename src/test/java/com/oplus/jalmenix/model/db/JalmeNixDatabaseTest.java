/*
 * Opens JalmeNixDatabase under Robolectric and checks its schema version and file name. It
 * round-trips rows through each DAO and upgrades a hand-built version-3 database. All Room calls
 * go through off() so they run away from the main thread.
 */
package com.oplus.jalmenix.model.db;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import diagnostics.model.AnrRecord;
import diagnostics.model.CalFileEntity;
import diagnostics.model.CalLogEntity;
import diagnostics.model.ExceptionLogItem;
import diagnostics.model.FileUploadCycle;
import diagnostics.model.ImportantApp;

import app.upload.UploadTask;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JalmeNixDatabaseTest {

    /** Room refuses the main thread, which is the test's own under Robolectric. */
    static <T> T off(java.util.concurrent.Callable<T> work) throws Exception {
        // Each call makes a new single-thread executor and blocks on get(), so a DAO failure comes
        // back as an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void eachDaoStoresAndFindsRowsAsItsCallersUseThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JalmeNixDatabase db = off(() -> JalmeNixDatabase.getInstance(app));
        // The opened schema is version 5, stored in db_crash_box.db.
        assertEquals(5, off(() -> db.getOpenHelper().getWritableDatabase().getVersion()).intValue());
        assertTrue(app.getDatabasePath("db_crash_box.db").exists());

        AnrRecord record = new AnrRecord("/x/anr.zip",
                Collections.singletonList(new ExceptionLogItem("p.a", "1.0", 3)), "anr_crash", 7L, "f1");
        off(() -> db.logFileDao().insert(record));
        AnrRecord found = off(() -> db.logFileDao().getByKey("f1"));
        assertEquals("/x/anr.zip", found.filePath);
        // The package list stored with the record parses back into ExceptionLogItem entries.
        assertEquals("p.a", found.parsePackageInfos().get(0).packageName);
        assertEquals(1, off(() -> db.logFileDao().getAllByLogType("anr_crash")).size());
        // deleteByKey returns the number of rows removed: one for f1.
        assertEquals(1, off(() -> db.logFileDao().deleteByKey("f1")).intValue());

        CalFileEntity task = new CalFileEntity("t1", 23, "{}", 0, 2, Long.MAX_VALUE);
        CalFileEntity expired = new CalFileEntity("t0", 5, "{}", 1, 1, 1L);
        off(() -> db.taskDao().insertTask(task) + db.taskDao().insertTask(expired));
        // Of the two inserted tasks, only one is returned as distributed.
        assertEquals(1, off(() -> db.taskDao().getDistributedTasks()).size());
        assertEquals("t1", off(() -> db.taskDao().getTaskById("t1")).taskId);
        task.state = 2;
        assertEquals(1, off(() -> db.taskDao().updateTask(task)).intValue());
        assertEquals(2, off(() -> db.taskDao().getTaskById("t1")).state);
        // t0's last field is 1, far in the past, so a cutoff of now removes it. t1 has
        // Long.MAX_VALUE and is never past the cutoff.
        off(() -> { db.taskDao().deleteExpired(System.currentTimeMillis()); return null; });
        assertNull(off(() -> db.taskDao().getTaskById("t0")));

        off(() -> db.fileCollectionDao().insert(new CalLogEntity("t1",
                Collections.singletonList(new CalLogEntity.FileInfo("id9", "/x/a.log")))));
        List<CalLogEntity> collections = off(() -> db.fileCollectionDao().getDistribution2Collections());
        // The collection row must be for t1, whose task row is still present: businessId 23 comes
        // from that task, and fileId comes from the collection's FileInfo.
        List<UploadTask> tasks = off(() -> collections.get(0).queryFileRecords(app));
        assertEquals("id9", tasks.get(0).fileId);
        assertEquals("t1", tasks.get(0).taskId);
        assertEquals(23, tasks.get(0).businessId);
        assertEquals(1, off(() -> db.fileCollectionDao().getAll()).size());

        off(() -> db.fileUploadCycleDao().insert(new FileUploadCycle("f2", 40000, null, "2", 1L, 2L)));
        assertEquals(40000, off(() -> db.fileUploadCycleDao().getByFileId("f2")).status);

        // The key joins name, version name and version code with underscores: p.a_1.0_3.
        ImportantApp important = ImportantApp.parse("{\"pkgName\":\"p.a\",\"versionName\":\"1.0\",\"versionCode\":3,\"endTime\":5}");
        off(() -> db.importantAppDao().insert(important));
        assertTrue(off(() -> db.importantAppDao().exists("p.a_1.0_3")));
        // A cutoff equal to endTime (5) already counts the app as expired.
        assertEquals(1, off(() -> db.importantAppDao().getExpired(5)).size());
    }

    @Test
    public void upgradeFromVersion3KeepsEachRecordsLogType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The singleton is cleared by reflection so getInstance opens the file again and runs the
        // migration. finally clears it again so other tests reopen the current schema.
        java.lang.reflect.Field instance = JalmeNixDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.deleteDatabase("db_crash_box.db");
        SQLiteDatabase old = app.openOrCreateDatabase("db_crash_box.db", 0, null);
        // The version-3 tables are built by hand with one exit_info row, so the upgrade must keep
        // that value rather than the anr_crash default.
        old.execSQL("CREATE TABLE log_file_record (fileId TEXT NOT NULL, filePath TEXT NOT NULL, pkgNameAndVersion TEXT, "
                + "timeStampMills INTEGER NOT NULL, logType TEXT NOT NULL DEFAULT 'anr_crash', PRIMARY KEY(fileId))");
        old.execSQL("INSERT INTO log_file_record VALUES ('f1', '/x/exit.zip', NULL, 7, 'exit_info')");
        old.execSQL("CREATE TABLE file_collection (taskId TEXT NOT NULL, PRIMARY KEY(taskId))");
        old.execSQL("CREATE TABLE important_app (pkgNameAndVersion TEXT NOT NULL, endTime INTEGER NOT NULL, startTime INTEGER NOT NULL, "
                + "pkgName TEXT, versionName TEXT, versionCode INTEGER NOT NULL, PRIMARY KEY(pkgNameAndVersion))");
        old.setVersion(3);
        old.close();
        try {
            assertEquals("exit_info", off(() -> JalmeNixDatabase.getInstance(app).logFileDao().getByKey("f1")).logType);
        } finally {
            instance.set(null, null);
        }
    }
}
