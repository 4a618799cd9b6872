package standin;

import static org.junit.Assert.assertTrue;

import android.os.SharedMemory;

import app.crash.util.CommonUtils;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;
import diagnostics.model.AnrRecord;
import diagnostics.model.FileUploadCycle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Small shared steps of the end-to-end tests: examples, database reads off the main thread, waits. */
final class E2e {
    /** A host whose printed output (command results) goes to {@code out}. */
    static Host host(java.io.ByteArrayOutputStream out) {
        java.io.PrintStream stdout = System.out;
        // Only what Host takes from System.out while it is built goes to out; the old stream is
        // restored even if construction throws.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            return new Host();
        } finally {
            System.setOut(stdout);
        }
    }

    static String example(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/host/examples", name)));
    }

    static SharedMemory shm(String text) {
        return CommonUtils.createSharedMemory(text);
    }

    /** Runs the call off the main thread, as a binder thread or the database wants. */
    static <T> T off(Callable<T> call) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(call).get();
        } finally {
            // shutdown lets the thread end once the call is done, so none is left behind per call.
            thread.shutdown();
        }
    }

    static <T> T db(Host host, java.util.function.Function<JalmeNixDatabase, T> query) throws Exception {
        return off(() -> query.apply(JalmeNixDatabase.getInstance(host.app)));
    }

    static List<AnrRecord> rows(Host host) throws Exception {
        return db(host, d -> d.logFileDao().getAll());
    }

    /** The file's last upload-cycle status, 0 with no row. */
    static int status(Host host, String fileId) throws Exception {
        FileUploadCycle cycle = db(host, d -> d.fileUploadCycleDao().getByFileId(fileId));
        return cycle == null ? 0 : cycle.status;
    }

    static StatisticsService.Event event(String key, String value) {
        // The first event whose data holds value under key, or null when none does.
        return StatisticsService.received.stream().filter(e -> value.equals(e.data.get(key))).findFirst().orElse(null);
    }

    static void await(Host host, Callable<Boolean> done) throws Exception {
        // At most 100 idle rounds; a condition true at once costs none, and the final assert fails
        // the test if it never held.
        for (int i = 0; i < 100 && !done.call(); i++) {
            host.idle();
        }
        assertTrue(done.call());
    }
}
