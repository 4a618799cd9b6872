/*
 * Waits 7 s, then searches /data/local/traces/ for the perfetto trace whose modification time lies
 * nearest the target time and copies it into the output directory. bestDiff carries the best
 * distance through the scan and is logged as the offset once the copy succeeds.
 */
package app.logcollect;

import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;

import java.io.File;

public class SystraceRunnable implements Runnable {

    private final String outputDir;
    /**
     * Starts at Long.MAX_VALUE so that the first usable trace always wins. Because it is a field,
     * it is not reset between runs.
     */
    private long bestDiff;
    private final long targetTime;

    public SystraceRunnable(String outputDir, Long targetTime) {
        this.outputDir = outputDir;
        this.targetTime = targetTime;
        bestDiff = Long.MAX_VALUE;
    }

    @Override
    public void run() {
        try {
            CrashLog.debug("SystraceRunnable", "start collect systrace to " + outputDir);
            String filePath = outputDir + "/";
            File saveFile = new File(filePath);
            Thread.sleep(7000);
            String systracePath = "/data/local/traces/";
            File dir = new File(systracePath);
            // listFiles returns null when the directory is missing or unreadable.
            File[] files = dir.listFiles();

            if (files == null) {
                CrashLog.warn("SystraceRunnable", "There is no systrace");
                return;
            }

            File resultFile = null;
            for (File file : files) {
                String name = file.getName();
                if (!name.contains(".perfetto-trace")) {
                    continue;
                }

                long mTime = file.lastModified();
                // lastModified returns 0 when the time cannot be read, so such files are skipped.
                if (mTime == 0) {
                    CrashLog.warn("SystraceRunnable", "systrace file is error fileName："+file.getName());
                    continue;
                }

                long newDiff = Math.abs(mTime - targetTime);
                // The strict comparison keeps the earlier file on a tie. Example: for target T,
                // traces at T-3000 and T+1000 ms give diffs of 3000 and 1000, so the second wins
                // with offset 1000.
                if (newDiff < bestDiff) {
                    // An empty trace is skipped.
                    if (file.length() == 0) {
                        CrashLog.warn("SystraceRunnable", "get match systrace size is zero");
                        continue;
                    }

                    bestDiff = newDiff;
                    resultFile = file;
                }
            }

            if (resultFile == null) {
                CrashLog.error("SystraceRunnable", "Do not match any systrace.");
                return;
            }

            // The chosen trace is copied into the output directory.
            boolean copyResult = FileUtils2.copyFile(resultFile, saveFile);
            if (copyResult) {
                CrashLog.warn("SystraceRunnable", "get match systrace with offset: "+ bestDiff);
            } else {
                CrashLog.error("SystraceRunnable", "copy the match systrace failed.");
            }

            CrashLog.debug("SystraceRunnable", "end collect systrace to " + outputDir);
        } catch (InterruptedException e) {
            CrashLog.errorWithException("SystraceRunnable", "failed to collect systrace!", e);
        }
    }
}
