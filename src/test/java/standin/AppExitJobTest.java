package standin;

import static org.junit.Assert.*;

import android.app.ApplicationExitInfo;

import com.oplus.eap.ExceptionIdentification;
import com.oplus.eap.IExceptionMonitorService;
import diagnostics.model.AnrRecord;
import diagnostics.model.ExitInfo;
import jalmenix.manager.ExitInfoManager;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** An app exit, its logs zipped and recorded, kept pending until the system asks them sent. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppExitJobTest {
    /**
     * Sends an exit and waits until the row count reaches rows.
     */
    private static void exit(Host host, String reason, int rows) throws Exception {
        host.command("exit", "com.example.app", "com.example.app", reason);
        E2e.await(host, () -> E2e.rows(host).size() == rows);
    }

    /** A device whose ApplicationExitInfo lacks the hidden sub-reason method. */
    @Implements(ApplicationExitInfo.class)
    public static class NoSubReason {
        @Implementation
        protected int getSubReason() {
            // Throws as a device missing the method would, so the code must cope without a
            // sub-reason.
            throw new NoSuchMethodError("getSubReason");
        }
    }

    @Test
    @Config(shadows = NoSubReason.class) // reasons 3 and 10 take sub-reason 0 with the method or without it
    public void exitsEndInZipsRowsAndPendingIdsUntilSent() throws Exception {
        Host host = new Host();
        host.boot();
        IExceptionMonitorService binder = host.binder();
        exit(host, "3", 1);
        AnrRecord row = E2e.rows(host).get(0);
        File zip = new File(row.filePath);
        assertEquals("exit_info", row.logType);
        assertEquals("exit_info", zip.getParentFile().getName());
        // The zip name carries reason 3 and sub-reason 0, then the row's fileId.
        assertTrue(zip.getName(), zip.isFile() && zip.getName().startsWith("exit_info_reason_3_0@" + row.fileId + "@"));
        try (ZipFile zipFile = new ZipFile(zip)) { // mask 475: extra info (0x10) in, binder state (0x20) not
            assertNotNull(zipFile.getEntry("extras.txt"));
            assertNull(zipFile.getEntry("binder_state.txt"));
        }
        // The status must reach 2000x before the pending ids are read.
        E2e.await(host, () -> E2e.status(host, row.fileId) / 10 == 2000);
        List<ExceptionIdentification> ids = E2e.off(binder::initExitInfoIdList);
        assertEquals(1, ids.size());
        assertEquals(1, ids.get(0).getCount());
        ExitInfoManager restarted = new ExitInfoManager(host.app); // its list empty, as after a restart
        ExitInfo other = new ExitInfo();
        other.id = "other";
        other.packageName = "com.example.other";
        other.description = "";
        restarted.addExitInfo(other);
        // The earlier exit is read back from storage, so the empty manager still lists it beside
        // "other".
        assertEquals(2, restarted.getExitIdentifications().size());

        // the same exit three more times: collected up to the limit (3), the fourth is not
        exit(host, "3", 2);
        exit(host, "3", 3);
        // The fourth exit is not awaited; idle lets it finish before the count is checked.
        host.command("exit", "com.example.app", "com.example.app", "3");
        host.idle();
        // reason 10 without its cause named is not collected either; all of pid 4242, so one id pending
        host.command("exit", "com.example.app", "com.example.app", "10");
        host.idle();
        assertEquals(3, E2e.rows(host).size());
        ids = E2e.off(binder::initExitInfoIdList);
        // Reading the pending ids does not clear them.
        assertEquals(ids, E2e.off(binder::initExitInfoIdList));

        binder.onUploadExitInfoList();
        E2e.await(host, () -> E2e.event("fileId", row.fileId) != null);
        assertEquals("3", E2e.event("fileId", row.fileId).data.get("reason"));
        // Once sent, the event carries the reason and no ids stay pending.
        assertTrue(E2e.off(binder::initExitInfoIdList).isEmpty());
    }
}
