/*
 * Runs each log runnable directly on the test thread against a temporary folder and reads back the
 * file it writes, then checks that the DumpUtils timeout cuts a slow command short. Each runnable
 * takes the output directory as its first argument and writes during run(), so files can be read
 * right after that call returns.
 */
package app.logcollect;

import static org.junit.Assert.*;

import android.app.Application;

import app.crash.util.DumpUtils;
import app.crash.util.FileUtils2;
import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.LogCommand;
import diagnostics.model.ProcessInfo;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LogRunnablesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a named file from the temporary folder root as text.
     */
    private String read(String name) {
        return FileUtils2.readFileToString(new File(tmp.getRoot(), name));
    }

    @Test
    public void runnablesWriteTheirFilesIntoTheDirectory() throws Exception {
        String dir = tmp.getRoot().getPath();
        // The dropbox text is written unchanged to a file named after the entry plus .txt.
        new DropBoxLogRunnable(dir, null, "Dropbox: data_app_anr@1\nProcess: com.x", "data_app_anr@1").run();
        assertEquals("Dropbox: data_app_anr@1\nProcess: com.x", read("data_app_anr@1.txt"));

        ExceptionInfoEntity info = new ExceptionInfoEntity("anr");
        ProcessInfo process = new ProcessInfo();
        process.processName = "com.x";
        info.appInfoList.add(process);
        info.anrInfo.reason = "Input Dispatching Timeout";
        info.anrInfo.message = "Input dispatching timed out";
        info.anrInfo.stackTrace = "at a.B.c(B.java:1)\n";
        new ExceptionInfoRunnable(dir, "exception_info", info).run();
        // Layout: "Process: <name> " with a trailing space, a blank line, then "reason: message",
        // a newline and the stack trace as given.
        assertEquals("Process: com.x \n\nInput Dispatching Timeout: Input dispatching timed out\nat a.B.c(B.java:1)\n",
            read("exception_info.txt"));

        // The argument fills the command's %s, and the output lands in the command's file name.
        // The apostrophe in "it's" checks that the argument reaches echo intact.
        new AnrLogRunnable(dir, Collections.singletonList(new LogCommand(1, "echo %s", 1, "anr_ext.txt")), "it's").run();
        assertEquals("it's\n", read("anr_ext.txt"));

        // Even with nothing to copy, fwDump.txt is created.
        new BtFwLogRunnable(dir, 0L).run();
        assertTrue(new File(dir, "fwDump.txt").exists());
    }

    @Test
    public void btFwDumpSkipsNamesWithoutAStamp() throws Exception {
        // The runnable reads this fixed absolute directory, so the test creates it and removes it
        // in finally whether or not the asserts pass.
        File bt = new File("/data/vendor/connsyslog/bt/");
        bt.mkdirs();
        try {
            assertTrue(new File(bt, "fw_t32_20230102030405.bin").createNewFile());
            // The second name carries no stamp. The run must not fail on it, and the stamped file
            // must still be copied into the output directory.
            assertTrue(new File(bt, "fw_t32_notastamp_x.bin").createNewFile());
            new BtFwLogRunnable(tmp.getRoot().getPath(), 0L).run();
            assertTrue(new File(tmp.getRoot(), "fw_t32_20230102030405.bin").exists());
        } finally {
            FileUtils2.deleteRecursively(bt);
        }
    }

    @Test
    public void logcatWaitsOnTheTimeoutDumpsysSets() {
        long before = DumpUtils.defaultTimeoutMs;
        // defaultTimeoutMs is a static shared by every caller, so it is set for this one call and
        // restored straight after.
        DumpUtils.defaultTimeoutMs = 300;
        long start = System.currentTimeMillis();
        DumpUtils.runCommandWithTimeout("sleep 5; echo ", 1, tmp.getRoot() + "/x.txt");
        DumpUtils.defaultTimeoutMs = before;
        // The command sleeps 5 s, so finishing in under 4 s shows that the 300 ms timeout ended
        // the wait.
        assertTrue(System.currentTimeMillis() - start < 4000);
    }
}
