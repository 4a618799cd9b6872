/*
 * Drives a booted Host end to end through its binder's onAppExceptionBundle. Each collected Bundle
 * must end as a database row, a zip named type@uuid@ that holds its log, and a statistics event.
 * The test covers an ANR start held back until its stack arrives, native and java crashes, a
 * repeated crash past its limit, and a crash from a process the service does not record. Rows are
 * written on the app's own thread, so each check waits on Host idling.
 */
package standin;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.oplus.eap.ExceptionIdentification;
import com.oplus.eap.IExceptionMonitorService;
import diagnostics.model.AnrRecord;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Exceptions as Bundles; an ANR's start (1003) is held until its stack (1000) completes it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppExceptionBundleJobTest {
    /**
     * Names a single package with version 12; "time" is a fixed string timestamp.
     */
    private static Bundle bundle(int crashType, String eventType, String uuid, String process, String... pairs) {
        Bundle bundle = new Bundle();
        bundle.putInt("crashType", crashType);
        bundle.putString("eventType", eventType);
        bundle.putString("eventUUID", uuid);
        bundle.putString("packageName", "com.example.app");
        bundle.putString("versionName", "12");
        bundle.putString("processName", process);
        bundle.putString("time", "1700000000000");
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    /**
     * Waits until at least rows rows exist, then demands exactly that many, so an extra row fails.
     * The newest row must carry the uuid and a zip whose name starts with type@uuid@. That zip
     * must have an entry whose name contains type@. The event found by fileId must carry the same
     * eventType.
     */
    private static AnrRecord last(Host host, int rows, String type, String uuid) throws Exception {
        E2e.await(host, () -> E2e.rows(host).size() >= rows); // the row is written on the app's own thread
        List<AnrRecord> all = E2e.rows(host);
        assertEquals(rows, all.size());
        AnrRecord row = all.get(rows - 1);
        assertEquals(uuid, row.fileId);
        File zip = new File(row.filePath);
        assertTrue(zip.getName(), zip.isFile() && zip.getName().startsWith(type + "@" + uuid + "@"));
        try (ZipFile zipFile = new ZipFile(zip)) { // the bundle's own log (trace, tombstone or text) is in it
            assertTrue(Collections.list(zipFile.entries()).stream().anyMatch(e -> e.getName().contains(type + "@")));
        }
        assertEquals(type, E2e.event("fileId", uuid).data.get("eventType"));
        return row;
    }

    /**
     * The binder call goes through E2e.off, running it on another thread as a binder call would.
     */
    private static ExceptionIdentification send(IExceptionMonitorService binder, Bundle bundle) throws Exception {
        return E2e.off(() -> binder.onAppExceptionBundle(bundle));
    }

    @Test
    public void bundlesEndInZipsRowsAndEvents() throws Exception {
        Host host = new Host();
        host.boot();
        IExceptionMonitorService binder = host.binder();
        String trace = new File("stubs/host/examples/anr.txt").getAbsolutePath();
        // The start (1003) returns an identification with a null id and writes no row.
        ExceptionIdentification start = send(binder, bundle(1003, "app_anr_start", "u-anr",
                "com.example.app", "exceptionMsg", "Input dispatching timed out (key)", "exceptionName", "com.example.app/.Main"));
        assertNull(start.getId());
        assertTrue(E2e.rows(host).isEmpty());
        // The stack (1000) with the same uuid completes the ANR. The event's class name is the
        // reason derived from the start's message.
        ExceptionIdentification anr = send(binder, bundle(1000, "anr", "u-anr", "com.example.app",
                "stackTrace ", "at com.example.app.Main.onClick(Main.java:1)", "filePath", trace));
        assertNotNull(anr.getId());
        last(host, 1, "anr", "u-anr");
        assertEquals("Input Dispatching Timeout", E2e.event("fileId", "u-anr").data.get("exceptionClassName"));

        // The native class name is the signal line's text before its comma, "signal 6 (SIGABRT)".
        send(binder, bundle(1001, "native_crash", "u-native", "com.example.app", "stackTrace ",
                "signal 6 (SIGABRT), code -1\nbacktrace:\n  #00 pc 0001 libc.so", "filePath",
                new File("stubs/host/examples/tombstone.txt").getAbsolutePath()));
        last(host, 2, "native_crash", "u-native");
        assertEquals("signal 6 (SIGABRT)", E2e.event("fileId", "u-native").data.get("exceptionClassName"));

        String[] crash = {"exceptionName", "java.lang.IllegalStateException", "stackTrace ",
            "java.lang.IllegalStateException\n\tat com.example.app.Main.run(Main.java:2)"};
        // The first java crash's id is kept so that later repeats can be compared with it.
        String id = send(binder, bundle(1002, "crash", "u-java", "com.example.app", crash)).getId();
        last(host, 3, "java_crash", "u-java");

        // the same crash once more is collected, then it is past its limit; NotRecordCrashApps are not recorded
        send(binder, bundle(1002, "crash", "u-java2", "com.example.app", crash));
        // A second identical crash is still collected, as row 4.
        last(host, 4, "java_crash", "u-java2");
        // The third identical crash returns the same id but adds no row.
        assertEquals(id, send(binder, bundle(1002, "crash", "u-java3", "com.example.app", crash)).getId());
        // This process is in the not-recorded list, so the crash gets no row and no event.
        send(binder, bundle(1002, "crash", "u-own", "com.oplus.jalmenix", crash));
        assertEquals(4, E2e.rows(host).size());
        assertNull(E2e.event("fileId", "u-own"));

        // an ANR's stack whose start never came is still identified, with no log of its own
        assertNotNull(send(binder, bundle(1000, "anr", "u-lone", "com.example.app", "stackTrace ", "at a.B.c(B.java:3)")).getId());
    }
}
