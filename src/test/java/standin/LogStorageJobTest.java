/*
 * Caps files per type at 1, keeps storage ample, and saves five zips: an old ANR, a current java
 * crash, a current native crash and two exits. It then expects the trim statuses 30000 to 30003 in
 * set counts, with two rows kept. Next it plants stray zips, deletes one kept file and reports
 * storage as full. A new LogFileManager must then clear every row and file, marking the strays
 * 30001.
 */
package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemProperties;

import app.crash.util.AppDirUtil;
import diagnostics.model.AnrRecord;
import jalmenix.manager.LogFileManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowStatFs;

/** Every fifth saved zip trims by age (30003) and count (30002); at start stray files are adopted and,
 *  with storage low, all go (30001). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LogStorageJobTest {
    private static void exception(Host host, String example) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/host/examples", example)));
        File now = File.createTempFile("now", ".txt");
        Files.write(now.toPath(), text.replaceFirst("@1700000000\\d+", "@" + System.currentTimeMillis()).getBytes());
        host.command("exception", now.getPath());
    }

    /** How many files have each trim status, 30000 to 30003. */
    private static int[] trims(Host host) throws Exception {
        // Index status % 10, so 30002 lands in counts[2]; statuses whose tenth is not 3000 are
        // skipped.
        int[] counts = new int[4];
        for (diagnostics.model.FileUploadCycle cycle : E2e.db(host, d -> d.fileUploadCycleDao().getAll())) {
            if (cycle.status / 10 == 3000) {
                counts[cycle.status % 10]++;
            }
        }
        return counts;
    }

    @Test
    public void fifthZipTrimsByAgeAndCountStartAdoptsStraysAndLowStorageClearsAll() throws Exception {
        // A cap of 1 makes the count trim keep only the newest zip of each type.
        SystemProperties.set("jalmeNixMaxFilesCount", "1");
        File data = Environment.getDataDirectory();
        // Total, free and available blocks are each 1 << 20 (1048576), so storage is not low for
        // the first part.
        ShadowStatFs.registerStats(data, 1 << 20, 1 << 20, 1 << 20);
        Host host = new Host();
        host.boot();
        // Sent without the helper, so the example keeps its old timestamp and falls to the age
        // trim.
        host.command("exception", "stubs/host/examples/anr.txt"); // from 2023: over 30 days old
        exception(host, "crash.txt");
        exception(host, "tombstone.txt");
        host.command("exit", "com.example.app", "com.example.app", "13");
        host.command("exit", "com.example.app", "com.example.app", "13");
        // Waits until five trim statuses in all have been written.
        E2e.await(host, () -> java.util.Arrays.stream(trims(host)).sum() == 5);
        // 30000 passed, 30001, 30002 one of each type, 30003
        assertArrayEquals(new int[] {2, 0, 2, 1}, trims(host));
        // Two rows are kept: the newest of each type.
        List<AnrRecord> kept = E2e.rows(host);
        assertEquals(2, kept.size()); // the newest of each type

        File dir = AppDirUtil.getLogDir(host.app, "anr_crash");
        for (int i = 0; i < 5; i++) {
            // Names follow type@id@@time.zip, so the file ids are stray0 to stray4, as the status
            // checks below use.
            Files.write(new File(dir, "java_crash@stray" + i + "@@2026-01-01-00-00-0" + i + ".zip").toPath(), new byte[1]);
        }
        // Takes the anr_crash row as the orphan and deletes its file, leaving a row with no file.
        AnrRecord orphan = kept.get(0).logType.equals("anr_crash") ? kept.get(0) : kept.get(1);
        assertTrue(new File(orphan.filePath).delete());
        // Zero free and available blocks make storage low for the next start.
        ShadowStatFs.registerStats(data, 1 << 20, 0, 0);
        new LogFileManager(host.app); // as at the next start
        // Waits until every row is gone and the last stray has been marked 30001.
        E2e.await(host, () -> E2e.rows(host).isEmpty() && E2e.status(host, "stray4") != 0
                && E2e.status(host, "stray4") == 30001);
        assertEquals(30001, E2e.status(host, "stray0"));
        assertEquals(30000, E2e.status(host, orphan.fileId)); // a missing file goes without a status
        assertEquals(0, dir.list().length);
        // indexOf(orphan) ^ 1 picks the other of the two rows (0 gives 1, 1 gives 0); its file
        // must be gone too.
        assertFalse(new File(kept.get(kept.indexOf(orphan) ^ 1).filePath).exists());
    }
}
