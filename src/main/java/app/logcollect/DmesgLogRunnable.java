/*
 * Creates dmesg.txt and puts the output directory, with a trailing slash, in sys.opm.logpath. It
 * then starts opmgetdmesg via ctl.start and stops it 2 s later. An I/O failure or interrupt is
 * logged and ends the sequence.
 */
package app.logcollect;

import android.os.FileUtils;
import android.os.SystemProperties;

import app.crash.util.CrashLog;

import java.io.File;
import java.io.IOException;

/**
 * Has the opmgetdmesg service write the kernel log. dmesg.txt is created up front with 0660 so the
 * service can write into it.
 */
public class DmesgLogRunnable implements Runnable {
    private final String outputDir;

    public DmesgLogRunnable(String outputDir) {
        this.outputDir = outputDir;
    }

    @Override
    public void run() {
        CrashLog.debug("DmesgRunnable", "start collect kernel log to " + outputDir);
        try {
            final int SERVICE_CHECK_INTERVAL = 2000;// 2 s
            String serviceName = "opmgetdmesg";
            final String DMESG_FILE_PROPERTY = "sys.opm.logpath";
            final String DMESG_CTL_START_PROPERTY = "ctl.start";
            final String DMESG_CTL_STOP_PROPERTY = "ctl.stop";

            String fileName = "dmesg.txt";
            File logFile = new File(outputDir + "/" + fileName);
            // An existing dmesg.txt is kept as it is, and its permissions are not changed. A
            // failed create is only logged.
            if (!logFile.exists()) {
                boolean result = logFile.createNewFile();
                if(!result) {
                    CrashLog.warn("DmesgRunnable", "create dmesg.txt file failed!");
                }
                FileUtils.setPermissions(logFile, 0660, -1, -1);
            }
            // The property carries the directory, not the file. It is set before ctl.start so that
            // it is in place when the service starts.
            SystemProperties.set(DMESG_FILE_PROPERTY, outputDir + "/");
            SystemProperties.set(DMESG_CTL_START_PROPERTY, serviceName);
            // The 2 s wait is the time the service gets before ctl.stop.
            Thread.sleep(SERVICE_CHECK_INTERVAL);
            SystemProperties.set(DMESG_CTL_STOP_PROPERTY, serviceName);
        }catch (IOException | InterruptedException e){
            CrashLog.warnWithException("DmesgRunnable", "failed to collect kernel log!", e);
        }
        CrashLog.debug("DmesgRunnable", "end collect kernel log!");
    }
}
