/*
 * Checks that dumpsys --hprof, with the inotify and heap-dump shadows, ends in a database row
 * whose zip is named java_crash@ and is not empty. No .hprof file may be left in the zip's
 * directory.
 */
package standin;

import static org.junit.Assert.*;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.AnrRecord;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = {ShadowInotify.class, ShadowHeapDump.class})
public class HeapDumpTest {
    @Test
    public void hprofDumpsTheAppsHeapAndZipsItAsAJavaCrashRecord() throws Exception {
        Host host = new Host();
        host.boot();
        host.command("dumpsys", "--hprof");
        List<AnrRecord> records = null;
        // Polls up to 600 times, 200 ms apart (about two minutes), stopping at the first non-empty
        // result. Each read runs on a new single-thread executor to keep the database off the main
        // thread. If no row ever appears, records.get(0) fails.
        for (int i = 0; i < 600 && (records == null || records.isEmpty()); i++) {
            Thread.sleep(200);
            records = Executors.newSingleThreadExecutor().submit(() ->
                    JalmeNixDatabase.getInstance(host.app).logFileDao().getAll()).get();
        }
        File zip = new File(records.get(0).filePath);
        assertTrue(zip.getName(), zip.getName().startsWith("java_crash@") && zip.length() > 0);
        assertEquals(0, zip.getParentFile().list((dir, name) -> name.endsWith(".hprof")).length);
    }
}
