/*
 * Captures diagnostic output into files. One method has a system service write its dump straight
 * into a file's descriptor. The other runs a shell command line built from its arguments and waits
 * a bounded time for it to finish.
 */
package app.crash.util;

import android.os.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class DumpUtils {
    /**
     * Wait limit in milliseconds for runCommandWithTimeout; it is public and non-final, so a
     * change applies to all later calls.
     */
    public static long defaultTimeoutMs = 10000;

    private static int dumpTimeoutMs = 10000;

    public static void dumpServiceToFile(File dumpFile, String serviceName, String[] serviceArgs) throws IOException {
        // An existing file is reused, and FileOutputStream then truncates it, so the new dump
        // replaces the earlier one.
        if (!dumpFile.exists() && !dumpFile.createNewFile()) {
            CrashLog.debug("SystemStatusUtils", "collectFileByDebugDump make filename failed");
            return;
        }
        try (FileOutputStream output = new FileOutputStream(dumpFile)) {
            Debug.dumpService(serviceName, output.getFD(), serviceArgs);
        } catch (IOException e) {
            CrashLog.warn("SystemStatusUtils", "Can't dump service: " + e);
        }
    }

    /**
     * @param binName command prefix run through the shell
     * @param serviceRunningCount value passed with the -r option
     * @param destFilename destination file name
     */
    public static void runCommandWithTimeout(String binName, int serviceRunningCount, String destFilename) {
        try {
            // The parts are joined with no separator between binName and destFilename, so binName
            // must end in a space. For example, binName "cmd -o ", file "/x" and count 3 give "cmd
            // -o /x -r3 -n1".
            Process process = CommonUtils.execCommand(new String[]{"sh", "-c", binName + destFilename + " -r" + serviceRunningCount + " -n1"});
            // waitFor returns false only on timeout, and only then is the process killed.
            if (!process.waitFor(defaultTimeoutMs, TimeUnit.MILLISECONDS)) {
                CrashLog.warn("SystemStatusUtils", "time out " + defaultTimeoutMs + ", failed to collect " + destFilename);
                process.destroy();
            }
        } catch (IOException | InterruptedException e) {
            CrashLog.warnWithException("SystemStatusUtils", "failed to collect " + destFilename, e);
        }
    }
}
