/*
 * Writes a device summary, plus one status block for each listed package, to extras.txt in the
 * output directory. run builds lines for locale, orientation, memory, internal and external
 * storage and debug properties. It then calls appendAppStatus for each package, which queries the
 * activity manager wrapper and falls back to unknown for any value whose call fails. The
 * application context is captured at construction and used for every query.
 */
package app.logcollect;

import android.content.Context;
import android.os.SharedMemory;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.DeviceInfo;
import app.crash.util.FileUtils2;
import app.crash.util.PackageUtils;
import app.crash.util.StorageUtils;

import com.oplus.jalmenix.JalmeNixApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ExtraInfoRunnable implements Runnable {

    private final String outputDir;
    private final Context context;
    private final List<String> extras;

    /**
     * Without packages, the report holds only the device lines.
     */
    public ExtraInfoRunnable(String outputDir){
        this(outputDir, new ArrayList<>());
    }

    /**
     * The list is stored as passed, so the caller's later changes show up in run. Null is allowed
     * and skipped.
     */
    public ExtraInfoRunnable(String outputDir, List<String> extraPkgs){
        this.outputDir = outputDir;
        this.context = JalmeNixApplication.getAppContext();
        this.extras = extraPkgs;
    }

    @Override
    public void run() {
        CrashLog.debug("ExtraRunnable", "start collect extra info log to " + outputDir);
        try {
            StringBuilder builder = new StringBuilder();
            // Total and available storage are joined with a slash, and each value is inserted as
            // its helper returns it.
            builder.append("Country/Language : ").append(DeviceInfo.getLocaleTag())
                    .append("\nScreenOrientation : ").append(DeviceInfo.getOrientationName(this.context))
                    .append("\nTotal/Available Memory : ").append(DeviceInfo.getMemorySummary(this.context))
                    .append("\nTotal/Available Internal Storage : ").append(StorageUtils.getTotalDataStorage(this.context))
                    .append("/").append(StorageUtils.getAvailableDataStorage(this.context))
                    .append("\nTotal/Available External Storage : ").append(StorageUtils.getTotalExternalStorage(this.context))
                    .append("/").append(StorageUtils.getAvailableExternalStorage(this.context))
                    .append("\nDevice root info : ").append(DeviceInfo.getDebugProperties());
            // Blocks are appended in list order, so a duplicate package gets a second block.
            if (extras != null) {
                for (String pkg : extras) {
                    builder = appendAppStatus(pkg, builder, context);
                }
            }
                File file = new File(outputDir, "extras.txt");
                // A failed create is only logged, and the write is still tried.
                if(!file.exists()){
                    boolean result = file.createNewFile();
                    if(!result) {
                        CrashLog.warn("ExtraRunnable", "create extras.txt file failed!");
                    }
                }
                FileUtils2.writeStringToFile(builder.toString(), file);
        } catch (IOException e) {
            // Reached when createNewFile throws; the write is then skipped.
            CrashLog.warnWithException("ExtraRunnable", "failed to collect extra info log!", e);
        }
        CrashLog.debug("ExtraRunnable","end collect kernel extra info log!");
    }

    /**
     * Each of the three lookups is tried on its own, so one failure turns only that value into
     * unknown. Reflection errors are caught; other exceptions are not.
     */
    private static StringBuilder appendAppStatus(String pkg, StringBuilder builder, Context context) {
        String cpulimitInfos = "unknown";

        String preload = "unknown";
        try {
            preload = String.valueOf(com.oplus.jalmenix.compat.OplusActivityManagerWrapper.getInstance().getPreloadStatus(pkg));
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            CrashLog.warn("ExtraRunnable", "SynchronousData statusPreload failed! "+e);
        }

        String isFrozen = "unknown";
        try {
            isFrozen = String.valueOf(com.oplus.jalmenix.compat.OplusActivityManagerWrapper.getInstance().isFrozenByHans(pkg, PackageUtils.getPackageUid(context, pkg)));
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            CrashLog.warn("ExtraRunnable", "SynchronousData statusFrozen failed! "+e);
        }

        try {
            // A null SharedMemory keeps cpulimitInfos as unknown. Otherwise its contents are read
            // as text.
            SharedMemory dataMem = com.oplus.jalmenix.compat.OplusActivityManagerWrapper.getInstance().getCpuLimitLatestInfos(pkg);
            if (dataMem != null) {
                cpulimitInfos = CommonUtils.readSharedMemory(dataMem);
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            CrashLog.warn("ExtraRunnable", "SynchronousData dataMem failed! "+e);
        }

        // The block is a line "pkg:" followed by tab-indented lines for installPackageName,
        // preloaded, frozen and cpulimitInfos. The installer name is queried directly, outside any
        // try.
        builder.append("\n").append(pkg).append(": ")
            .append("\n\tinstallPackageName=").append(PackageUtils.getInstallerPackageName(context, pkg))
            .append("\n\tpreloaded=").append(preload)
            .append("\n\tfrozen=").append(isFrozen)
            .append("\n\tcpulimitInfos=").append(cpulimitInfos);
        // The same builder is returned, so the caller's reassignment keeps one shared builder.
        return builder;
    }
}
