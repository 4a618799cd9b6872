/*
 * Records an ANR report and an exit report, then runs the boot's periodic work before --cc 0 is
 * given. Both files must show 40002, with the rows kept and storage empty. After --cc 0, --duac
 * and --duei, one work run must remove both rows and store two objects. For each file, the object
 * key must be the one the EAP completion map gives, the zip must be deleted and the status must be
 * 60000.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import diagnostics.model.AnrRecord;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Recorded zips uploaded by the start's periodic work and by --duac/--duei, only past the CTA gate. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UploadJobTest {
    @Test
    public void closedGateRecords40002ThenInstantUploadsCheckStoreReportAndClean() throws Exception {
        Host host = new Host();
        host.boot();
        host.command("exception", "stubs/host/examples/anr.txt");
        host.command("exit", "com.example.app", "com.example.app", "13");
        E2e.await(host, () -> E2e.rows(host).size() == 2);
        List<AnrRecord> rows = E2e.rows(host);

        // The rows are read before this run, since they are needed after the uploads delete them.
        host.command("work"); // the start's types 2 and 6, gate closed
        for (AnrRecord row : rows) {
            assertEquals(40002, E2e.status(host, row.fileId));
        }
        assertEquals(2, E2e.rows(host).size());
        assertTrue(host.cloud.stored.isEmpty());

        host.command("dumpsys", "--cc", "0");
        host.command("dumpsys", "--duac");
        host.command("dumpsys", "--duei");
        host.command("work");
        // Row removal is awaited before storage, files and statuses are checked against the rows
        // read earlier.
        E2e.await(host, () -> E2e.rows(host).isEmpty());
        assertEquals(2, host.cloud.stored.size());
        for (AnrRecord row : rows) {
            assertTrue(host.cloud.stored.containsKey(host.eap.completed.get(row.fileId)));
            assertFalse(new File(row.filePath).exists());
            assertEquals(60000, E2e.status(host, row.fileId));
        }
    }
}
