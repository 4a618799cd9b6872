/*
 * Waits 2 s, then reads IonTotalUsed from /proc/meminfo. Only when that is over 2048 MB does it
 * start the dmaprocsforhealth service through system properties, with a path under the output
 * directory, and stop it after another 2 s. Otherwise it only logs the reading, which stays -1
 * unless readProcLines fills it.
 */
package app.logcollect;

import android.os.Process;

import app.crash.util.CrashLog;
import app.crash.util.DropBoxUtil;
import app.crash.util.SystemProperties2;

/**
 * Requests a dma_buf dump into the output directory when ION memory usage is high.
 */
public class DmaBufLogRunnable implements Runnable {

    /**
     * The prefix is fixed when the runnable is created, so each dump carries its own timestamp.
     */
    private final String filePrefix = DropBoxUtil.formatTime(System.currentTimeMillis()) + "@";

    private final String outputDir;

    public DmaBufLogRunnable(String outputDir) {
        this.outputDir = outputDir;
    }

    @Override
    public void run() {
        try {
            // An interrupt here is only logged, and the check still runs.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            CrashLog.warnWithException("DmaBufRunnable","execution interrupted!",e);
        }
        final String DMABUF_FILE_PATH_PROPERTY = "sys.opm.logpath";
        final String DMABUF_CTL_START_PROPERTY = "ctl.start";
        final String DMABUF_CTL_STOP_PROPERTY = "ctl.stop";
        final int SERVICE_CHECK_INTERVAL = 2000;
        String serviceName = "dmaprocsforhealth";
        // The path given to the service is the output directory plus the time-stamped prefix, not
        // the directory alone.
        String fileName = outputDir + "/" + filePrefix;
        CrashLog.debug("DmaBufRunnable", "start collect dma_buf log to " + outputDir);
        final String[] keys = new String[]{"IonTotalUsed:"};
        final long[] values = new long[]{-1};
        final String path = "/proc/meminfo";
        Process.readProcLines(path, keys, values);
        // /proc/meminfo reports kB, so the reading is scaled to bytes; -1 is kept as the marker
        // for a missing value.
        long totalUsedMem = values[0] == -1 ? -1 : values[0] * 1024; // unit: B
        // 2048 × 1024 × 1024 = 2147483648 B. Example: a reading of 3000000 kB gives 3072000000 B,
        // which is above it, so the dump is requested. Exactly 2097152 kB equals the threshold and
        // is not enough.
        final long threshold = 2048L * 1024 * 1024; // 2048MB
        // offer dmabuf log when Total used dmabuf memory is over 2048MB
        if (totalUsedMem != -1 && (totalUsedMem > threshold)){
            // The path is set before ctl.start so that it is in place when the service starts. The
            // service then gets 2 s before ctl.stop.
            SystemProperties2.set(DMABUF_FILE_PATH_PROPERTY, fileName);
            SystemProperties2.set(DMABUF_CTL_START_PROPERTY, serviceName);
            try {
                Thread.sleep(SERVICE_CHECK_INTERVAL);
                CrashLog.debug("DmaBufRunnable", "end collect dma_buf log!");
            } catch (InterruptedException e) {
                CrashLog.warnWithException("DmaBufRunnable","execution interrupted!",e);
                // The interrupt flag is restored, and the service is still stopped below.
                Thread.currentThread().interrupt();
            }
            SystemProperties2.set(DMABUF_CTL_STOP_PROPERTY, serviceName);
        } else {
            CrashLog.debug("DmaBufRunnable", "end collect dma_buf log error, because IonTotalUsed does not exceed 2G! " + "IonTotalUsed = " + values[0]);
        }
    }
}
