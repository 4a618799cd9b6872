/*
 * Records an ANR report and an exit report, then runs work under three failures and reads each
 * file's status. A refused check (checkStatus 0) gives 50003 for both. An HTTP 429 check gives
 * 50001 for the ANR and a retry. No network gives 50004 for the exit and a retry, with both rows
 * kept and storage empty. Finally the uploader is re-initialised with a default UploaderConfig
 * pointing at the cloud host, and both files end at 40001 with no work left running. The host
 * writes to an in-memory stream so that the printed work results can be searched.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import diagnostics.model.AnrRecord;

import uploader.LogFileUploader;
import uploader.UploaderConfig;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The upload's error paths: a refused check, a throttled check and no network keep the zips, with codes and retries;
 *  a switched-off uploader ends the work at once. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UploadFailureJobTest {
    @Test
    public void refusedThrottledAndOfflineUploadsKeepTheirZips() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Host host = E2e.host(out);
        host.boot();
        // UploadJobTest shows that without this option uploads stop at 40002, so giving it first
        // lets the statuses below come from the checks.
        host.command("dumpsys", "--cc", "0");
        host.command("exception", "stubs/host/examples/anr.txt");
        host.command("exit", "com.example.app", "com.example.app", "13");
        E2e.await(host, () -> E2e.rows(host).size() == 2);
        List<AnrRecord> rows = E2e.rows(host);
        // The tests do not rely on the order of the rows. The ANR id comes from the row whose
        // logType is anr_crash, and the exit id is the other row's.
        String anr = rows.get(0).logType.equals("anr_crash") ? rows.get(0).fileId : rows.get(1).fileId;
        String exit = rows.get(0).fileId.equals(anr) ? rows.get(1).fileId : rows.get(0).fileId;

        host.eap.checkStatus = 0; // the start's periodic types 2 and 6 fail for this period
        host.command("work");
        assertEquals(50003, E2e.status(host, anr));
        assertEquals(50003, E2e.status(host, exit));

        host.eap.checkStatus = 1;
        host.eap.checkHttpStatus = 429; // the instant type 3 retries
        host.command("dumpsys", "--duac");
        // Clearing the captured output before each work run makes the contains checks below see
        // only that run's lines, not those of an earlier retry.
        out.reset();
        host.command("work");
        assertEquals(50001, E2e.status(host, anr));
        assertTrue(out.toString(), out.toString().contains("FileUploadWorker] -> retry"));

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        host.eap.stop(); // no network: the check cannot reach the server
        host.command("dumpsys", "--duei");
        out.reset();
        host.command("work");
        assertEquals(50004, E2e.status(host, exit));
        assertTrue(out.toString(), out.toString().contains("FileUploadWorker] -> retry"));
        // Neither failure removes a record or stores anything.
        assertEquals(2, E2e.rows(host).size());
        assertTrue(host.cloud.stored.isEmpty());

        UploaderConfig off = new UploaderConfig(); // the uploader switched off
        off.setCloudStorageHost(host.cloud.baseUrl());
        // init is given the default config with only the storage host set; work then ends at 40001
        // instead of retrying.
        LogFileUploader.getInstance(host.app).init(host.app, off);
        host.command("dumpsys", "--duac");
        host.command("dumpsys", "--duei");
        out.reset();
        host.command("work");
        assertEquals(40001, E2e.status(host, anr));
        assertEquals(40001, E2e.status(host, exit));
        // "still running" is what the host prints for a worker that has not finished after its
        // wait, so its absence means every work ended.
        assertFalse(out.toString(), out.toString().contains("still running"));
    }
}
