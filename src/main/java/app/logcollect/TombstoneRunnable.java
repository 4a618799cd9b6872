/*
 * Has the olc_copy_logs service fill name.txt in the output directory. It creates the target,
 * writes content to log_path.txt, puts both paths in system properties and starts the service.
 * After a 2 s wait it deletes the config and stops the service. An I/O failure or interrupt is
 * logged and ends the sequence.
 */
package app.logcollect;

import android.os.FileUtils;
import android.os.SystemProperties;

import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;

import java.io.File;
import java.io.IOException;

public class TombstoneRunnable implements Runnable {

    /**
     * Text written as it is to log_path.txt, whose path goes to the service through the config
     * property.
     */
    private final String content;
    private final String name;

    private final String outputDir;

    public TombstoneRunnable(String content, String fileDir, String fileName) {
        this.content = content;
        this.outputDir = fileDir;
        this.name = fileName;
    }


    @Override
    public void run() {
        CrashLog.debug("TombstoneRunnable", "start collect tombstone log to " + outputDir);

        try {
            final String OLC_FILE_PROPERTY = "sys.olc.copy.log_path";
            final String OLC_CONFIG_PROPERTY = "sys.olc.copy.log_config";
            final String OLC_CTL_START_PROPERTY = "ctl.start";

            final String OLC_CTL_STOP_PROPERTY = "ctl.stop";
            final int SERVICE_CHECK_INTERVAL = 2000;
            String serviceName = "olc_copy_logs";

            File tombstoneFile = new File(outputDir + File.separator + name + ".txt");
            // The target is created and made owner and group writable (0660) so that the service
            // can write into it.
            if (!tombstoneFile.exists()) {
                boolean result = tombstoneFile.createNewFile();
                if (!result) {
                    CrashLog.warn("TombstoneRunnable", "create tombstone.txt file failed!");
                }
                FileUtils.setPermissions(tombstoneFile, 0660, -1, -1);
            }

            // The config file is written with the content and made 0660, like the target.
            File cfgFile = new File(outputDir + File.separator + "log_path.txt");
            FileUtils2.writeStringToFile(this.content, cfgFile);
            FileUtils.setPermissions(cfgFile, 0660, -1, -1);

            // Both paths are set before ctl.start so that they are in place when the service
            // starts.
            SystemProperties.set(OLC_FILE_PROPERTY, tombstoneFile.getPath());
            SystemProperties.set(OLC_CONFIG_PROPERTY, cfgFile.getPath());

            SystemProperties.set(OLC_CTL_START_PROPERTY, serviceName);
            Thread.sleep(SERVICE_CHECK_INTERVAL);
            // The config is deleted after the 2 s wait and before ctl.stop, so it exists only
            // while the service runs.
            FileUtils2.deleteFile(cfgFile);
            SystemProperties.set(OLC_CTL_STOP_PROPERTY, serviceName);
        } catch (IOException | InterruptedException e) {
            CrashLog.warnWithException("TombstoneRunnable", "failed to collect tombstone log!", e);
        }

        CrashLog.debug("TombstoneRunnable", "end collect tombstone log!");
    }
}
