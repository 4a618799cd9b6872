/*
 * Starts the eapCopyWXlog service with the output directory in sys.opm.logpath and stops it 2 s
 * later. It then removes the wxlog subdirectory when its size passes 80 MB. An interrupt during
 * the wait is logged and ends the run there.
 */
package app.logcollect;

import android.os.SystemProperties;

import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;

import java.io.File;

public class WXlogRunnable implements Runnable {

    private final String outputDir;

    public WXlogRunnable(String outputDir) {
        this.outputDir = outputDir;
    }

    @Override
    public void run() {
        CrashLog.debug("WXlogRunnable", "start collect WXlog file to " + outputDir);

        try {

            final String WXLOG_FILE_PATH_PROPERTY = "sys.opm.logpath";
            final String WXLOG_CTL_START_PROPERTY = "ctl.start";
            final String WXLOG_CTL_STOP_PROPERTY = "ctl.stop";
            final int SERVICE_CHECK_INTERVAL = 2000;
            String serviceName = "eapCopyWXlog";

            // The directory, with a trailing slash, is set before ctl.start so that it is in place
            // when the service starts.
            SystemProperties.set(WXLOG_FILE_PATH_PROPERTY, outputDir + "/");
            SystemProperties.set(WXLOG_CTL_START_PROPERTY, serviceName);
            // give the service time to copy before stopping it
            Thread.sleep(SERVICE_CHECK_INTERVAL);
            SystemProperties.set(WXLOG_CTL_STOP_PROPERTY, serviceName);

            // The limit is 83886080 B, which is 80 MB.
            if(FileUtils2.isDirSizeExceeded(outputDir + "/wxlog/", 83886080L)){
               // The whole subdirectory is deleted, not trimmed. The warning is logged only when
               // the deletion reports success.
               boolean wxresult = FileUtils2.deleteRecursively(new File(outputDir + "/wxlog/"));
               if(wxresult){
                   CrashLog.warn("WXlogRunnable", "WXlog is oversize(larger than 80MB) to be uploaded, discard it!");
               }
            }
        } catch (InterruptedException e) {
            CrashLog.warnWithException("WXlogRunnable", "failed to collect WXlog!", e);
        }
        CrashLog.debug("WXlogRunnable", "end collect WXlog to " + outputDir);
    }
}
