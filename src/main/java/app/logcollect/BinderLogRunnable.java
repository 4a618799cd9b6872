package app.logcollect;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.FileUtils;

import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;
import app.crash.util.SystemProperties2;

import com.oplus.jalmenix.JalmeNixApplication;

import java.io.File;
import java.io.IOException;

/**
 * Writes the binder state to binder_state.txt in outputDir. It either starts a native copy service
 * or reads debugfs directly.
 */
public class BinderLogRunnable implements Runnable {

    private final String outputDir;

    public BinderLogRunnable(String outputDir) {
        this.outputDir = outputDir;
    }
    @Override
    public void run() {
        CrashLog.debug("BinderRunnable", "start collect binder log to " + outputDir);

        final String BINDERINFO_FILE_PATH_PROPERTY = "sys.eap.binderinfo.path";
        final String BINDERINFO_CTL_START_PROPERTY = "ctl.start";
        final String BINDERINFO_CTL_STOP_PROPERTY = "ctl.stop";
        final int SERVICE_CHECK_INTERVAL = 2000;
        String serviceName = "copyEapBinderInfo";

        String fileName = "binder_state.txt";
        String filePath = outputDir + "/" + fileName;
        File binderStateFile = new File(filePath);
        // The file is created and made owner and group writable (0660) ahead of time so that the
        // service can write into it. A failed create is only logged, and collection
        // still goes on.
        if (!binderStateFile.exists()) {
            try {
                boolean result = binderStateFile.createNewFile();
                if (!result) {
                    CrashLog.warn("BinderRunnable", "Create binder file failed!");
                }
                FileUtils.setPermissions(binderStateFile, 0660, -1, -1);
            } catch (IOException e) {
                CrashLog.warnWithException("BinderRunnable", "failed to collect binder log!", e);
            }
        }

        // On R and later, on qcom devices running Q and on TV devices the binder state
        // is copied by a native service; otherwise it is read from debugfs directly.
        UiModeManager uiModeManager = (UiModeManager) JalmeNixApplication.getAppContext().getSystemService(Context.UI_MODE_SERVICE);
        boolean isSdkBeyondR_Normal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        boolean isSdkBeyondR_Q = "qcom".equals(SystemProperties2.get("ro.hardware")) && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
        boolean isSdnBeyondR_Tv = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        // The service reads the target path from the property, so the property has to be set
        // before ctl.start. The sleep gives the service 2 s to copy before it is stopped. If the
        // sleep is interrupted, the service is stopped at once.
        if (isSdkBeyondR_Normal || isSdkBeyondR_Q || isSdnBeyondR_Tv) {
            SystemProperties2.set(BINDERINFO_FILE_PATH_PROPERTY, filePath);
            SystemProperties2.set(BINDERINFO_CTL_START_PROPERTY, serviceName);
            try {
                Thread.sleep(SERVICE_CHECK_INTERVAL);
            } catch (InterruptedException e) {
                CrashLog.warnWithException("BinderRunnable","execution interrupted!",e);
                Thread.currentThread().interrupt();
            }
            SystemProperties2.set(BINDERINFO_CTL_STOP_PROPERTY, serviceName);
        } else {
            File f = new File("/sys/kernel/debug/binder/state");
            File f2 = new File(filePath);
            FileUtils2.copyFileStream(f, f2);
        }
        CrashLog.debug("BinderRunnable", "end collect binder log!");
    }
}
