package standin;

import static org.junit.Assert.*;

import com.oplus.eap.ExceptionIdentification;
import com.oplus.eap.IExceptionMonitorService;
import diagnostics.model.AnrRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Dropbox entries in shared memory, collected, zipped, recorded and counted until their limit. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = ShadowInotify.class)
public class AppExceptionJobTest {
    @Test
    public void sharedMemoryEntriesEndInZipsRowsAndEventsUntilTheirLimit() throws Exception {
        // The directory exists before boot; an entry is moved into it at the end.
        File dropbox = new File("/data/system/dropbox/");
        dropbox.mkdirs();
        Host host = new Host();
        host.boot();
        IExceptionMonitorService binder = host.binder();
        String[][] cases = {{"anr.txt", "anr"}, {"crash.txt", "java_crash"}, {"tombstone.txt", "native_crash"}};
        for (String[] testCase : cases) {
            ExceptionIdentification id = binder.onAppException(E2e.shm(E2e.example(testCase[0])));
            assertEquals(1, id.getCount());
            // Each case adds one row, so the count after case n is n.
            int recorded = java.util.Arrays.asList(cases).indexOf(testCase) + 1; // rows are written on the app's own thread
            E2e.await(host, () -> E2e.rows(host).size() == recorded);
            List<AnrRecord> rows = E2e.rows(host);
            AnrRecord row = rows.get(rows.size() - 1);
            File zip = new File(row.filePath);
            assertEquals("anr_crash", zip.getParentFile().getName());
            assertTrue(zip.getName(), zip.isFile() && zip.getName().startsWith(testCase[1] + "@" + row.fileId + "@"));
            // last status: packaged (20000) or written to the database (20007), as the threads meet
            assertEquals(2000, E2e.status(host, row.fileId) / 10);
            assertEquals(testCase[1], E2e.event("fileId", row.fileId).data.get("eventType"));
        }

        // the same ANR again is collected once more, then it is past its limit: no zip, no row
        String anr = E2e.example("anr.txt");
        String id = binder.onAppException(E2e.shm(anr)).getId();
        E2e.await(host, () -> E2e.rows(host).size() == 4);
        // Past the limit the same content still returns the same id.
        assertEquals(id, binder.onAppException(E2e.shm(anr)).getId());
        // Lets queued work finish so an unexpected row would be counted.
        host.idle();
        assertEquals(4, E2e.rows(host).size());

        // a java crash of a process in NotRecordCrashApps is not recorded
        assertNull(binder.onAppException(E2e.shm(E2e.example("crash.txt").replace("Process: com.example.app",
                "Process: com.oplus.jalmenix"))));
        host.idle();
        assertEquals(4, E2e.rows(host).size());

        // an entry the system moves into the dropbox directory is collected as well
        File temp = new File(dropbox, "entry.tmp");
        long time = System.currentTimeMillis();
        File entry = new File(dropbox, "data_app_crash@" + time + ".txt");
        Files.write(temp.toPath(), E2e.example("crash.txt").getBytes());
        try {
            assertTrue(temp.renameTo(entry));
            // The row's timestamp is the one in the entry's name, which ties the row to this
            // entry.
            E2e.await(host, () -> E2e.rows(host).stream().anyMatch(r -> r.timeStampMillis == time));
        } finally {
            entry.delete();
        }
    }
}
