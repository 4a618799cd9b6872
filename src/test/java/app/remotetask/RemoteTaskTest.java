/*
 * Covers the remote-task flow end to end. Tasks queued on an EapServer are fetched by
 * SyneLixProvider and delivered to a callback. Tasks stored in JalmeNixDatabase are scheduled by
 * RemoteTaskDispatcher as unique WorkManager work, and RemoteTaskWorker runs per task type to
 * collect matching files, record them and drop expired tasks. Database calls go through off() so
 * they run on another thread, and await() polls while idling the main looper so callbacks posted
 * there are delivered.
 */
package app.remotetask;

import static org.junit.Assert.*;

import android.app.Application;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.logclean.LogCleaner;
import app.synelix.EapTaskInfo;
import app.synelix.SyneLixBuilder;
import app.synelix.SyneLixProvider;

import com.oplus.jalmenix.manager.taskhandle.RemoteTaskWorker;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.CalFileEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.EapServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the callable on a new single-thread executor and blocks for its result, so the work
     * happens off the test thread while its exceptions still reach the test, wrapped in
     * ExecutionException.
     */
    static <T> T off(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Polls up to 200 times at 50 ms intervals, about 10 s, idling the main looper each round. The
     * final assert fails the test if the condition never became true.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void tasksQueuedOnTheServerReachTheCallbackWithTheirFields() throws Exception {
        EapServer server = new EapServer();
        // Both host settings point at the same server, so the provider reaches it whichever host
        // it reads.
        for (String key : new String[] {"com.oplus.eap.release_host", "com.oplus.eap.pre_host"}) {
            Settings.System.putString(app.getContentResolver(), key, server.getUrl());
        }
        // The fields asserted below mirror this JSON: taskId t7, bid 23, distributionType 2 and
        // logUploadTime 99.
        server.queueTask("{\"taskId\":\"t7\",\"bid\":23,\"bussData\":\"{}\",\"distributionType\":2,\"dataType\":0,"
                + "\"logUploadTime\":99,\"priority\":3}");
        AtomicReference<List<EapTaskInfo>> got = new AtomicReference<>();
        // got::set stores the delivered list, and the test waits until it is non-null.
        SyneLixProvider.getInstance().start(app, new SyneLixBuilder().setEnabled(true), got::set);
        await(() -> got.get() != null);
        EapTaskInfo task = got.get().get(0);
        assertEquals("t7", task.getTaskId());
        assertEquals(23, task.getBid());
        assertEquals(2, task.getDistributionType());
        assertEquals(99, task.getLogUploadTime());
        server.stop();
    }

    private ListenableWorker.Result runWorker(int taskType) throws Exception {
        // Builds WorkerParameters by hand, with task_type as the only input data, no tags and a
        // single-thread executor for the worker.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(),
                new Data.Builder().putInt("task_type", taskType).build(), Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        // Calls startWork directly instead of letting WorkManager run it, and waits at most 10 s
        // for the result.
        return new RemoteTaskWorker(app, params).startWork().get(10, TimeUnit.SECONDS);
    }

    /**
     * Constructor order is id, business id 23, data JSON, data type, distribution type and expiry
     * time in milliseconds.
     */
    private void insert(String id, int dataType, int distribution, String data, long expiry) throws Exception {
        off(() -> JalmeNixDatabase.getInstance(app).taskDao().insertTask(
                new CalFileEntity(id, 23, data, dataType, distribution, expiry)));
    }

    @Test
    public void eachTaskKindIsScheduledAndItsSourceCollectsTheNamedFiles() throws Exception {
        WorkManager.initialize(app, new Configuration.Builder().build());
        File dir = Files.createTempDirectory("logs").toFile();
        new File(dir, "a_fid1.log").createNewFile();
        new File(dir, "b_fid2.log").createNewFile();
        // Every type-0 task scans this one directory, and its fidList names the fid expected
        // inside a file name.
        String scan = "\"scanDirList\":[\"" + dir + "\"]}";
        long later = System.currentTimeMillis() + 3600_000L;
        JalmeNixDatabase db = off(() -> JalmeNixDatabase.getInstance(app));

        // With only a task whose fid matches no file, type-0 work returns retry.
        insert("missing", 0, 1, "{\"fidList\":[\"none\"]," + scan, later);
        assertEquals(ListenableWorker.Result.retry(), runWorker(0));

        insert("b1", 0, 1, "{\"fidList\":[\"fid1\"]," + scan, later);
        // An expiry of 1 ms is long past, so this task is expected to be deleted rather than
        // collected, as asserted below.
        insert("old", 0, 1, "{\"fidList\":[\"fid1\"]," + scan, 1L);
        insert("d1", 0, 2, "{\"fidList\":[\"fid2\"]," + scan, later);
        // A data-type-1 task carries package, version name and version code, and is expected to
        // become the important-app entry "p.a_1_2".
        insert("i1", 1, 0, "{\"pkgName\":\"p.a\",\"versionName\":\"1\",\"versionCode\":2,\"endTime\":" + later + "}", later);
        // Scheduling uses the unique work names RemoteTaskDispatcher0 to 2, and the wait ends once
        // those names hold three work entries in total.
        RemoteTaskDispatcher.getInstance(app).observeTasks();
        WorkManager workManager = WorkManager.getInstance(app);
        await(() -> workManager.getWorkInfosForUniqueWork("RemoteTaskDispatcher0").get().size()
                + workManager.getWorkInfosForUniqueWork("RemoteTaskDispatcher1").get().size()
                + workManager.getWorkInfosForUniqueWork("RemoteTaskDispatcher2").get().size() == 3);

        // One worker run per task type; each must succeed now that matching files exist.
        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        assertEquals(ListenableWorker.Result.success(), runWorker(1));
        assertEquals(ListenableWorker.Result.success(), runWorker(2));
        // The expired task has been removed from the table.
        assertNull(off(() -> db.taskDao().getTaskById("old")));
        assertTrue(off(() -> db.fileCollectionDao().getByTaskId("b1")).fileInfoListJson.contains("a_fid1.log"));
        assertTrue(off(() -> db.fileCollectionDao().getByTaskId("d1")).fileInfoListJson.contains("b_fid2.log"));
        assertTrue(new File(app.getFilesDir(), "metadata/fid1_metadata.json").exists());
        assertTrue(off(() -> db.importantAppDao().exists("p.a_1_2")));
        // After collection, b1's stored state is 1.
        assertEquals(1, off(() -> db.taskDao().getTaskById("b1")).state);

        // A metadata file with no task behind it. cleanUp must delete it, while fid1's metadata
        // written above stays in place.
        File orphan = new File(app.getFilesDir(), "metadata/gone_metadata.json");
        assertTrue(orphan.createNewFile());
        LogCleaner.getInstance(app).cleanUp();
        await(() -> !orphan.exists());
        assertTrue(new File(app.getFilesDir(), "metadata/fid1_metadata.json").exists());
    }
}
