package standin;

import static org.junit.Assert.assertTrue;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;
import diagnostics.model.AnrRecord;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.Function;

/** Steps the upload, task and storage job tests share: database reads off the main thread, waits. */
final class Jobs {
    /** A host whose printed output (command results) goes to {@code out}. */
    static Host host(java.io.ByteArrayOutputStream out) {
        java.io.PrintStream stdout = System.out;
        System.setOut(new java.io.PrintStream(out, true));
        try {
            return new Host();
        } finally {
            System.setOut(stdout);
        }
    }

    static <T> T db(Host host, Function<JalmeNixDatabase, T> query) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> query.apply(JalmeNixDatabase.getInstance(host.app))).get();
    }

    static List<AnrRecord> rows(Host host) throws Exception {
        return db(host, d -> d.logFileDao().getAll());
    }

    /** The last status recorded for the file id, or null when it has no row. */
    static Integer status(Host host, String fileId) throws Exception {
        return db(host, d -> d.fileUploadCycleDao().getByFileId(fileId) == null ? null
                : d.fileUploadCycleDao().getByFileId(fileId).status);
    }

    static void await(Host host, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 30 && !done.call(); i++) {
            host.idle();
        }
        assertTrue(done.call());
    }
}
