/*
 * Resolves a package name for a process. getPackageName uses the uid's package list when the uid
 * maps to exactly one package. Otherwise it falls back to getProcessName, which searches the
 * running processes for the pid. An empty string comes back when nothing matches.
 */
package app.platform;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;

public class ProcessUtils {
    public static String getProcessName(Context context, int pid) {
        ActivityManager activityManager;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        String processName = "";
        List runningApps = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (runningApps != null) {
            Iterator iterator = runningApps.iterator();
            while (iterator.hasNext()) {
                // The loop does not break on a match, so if several entries had this pid, the last
                // one would win.
                ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo) iterator.next();
                try {
                    if (processInfo.pid == pid) {
                        if (processInfo.pkgList != null && processInfo.pkgList.length != 0) {
                            // The process's first package is preferred. Only without one does the
                            // code use the process name, cut at the first ':'. For example,
                            // "com.app:remote" becomes "com.app".
                            processName = processInfo.pkgList[0];
                        } else {
                            processName = processInfo.processName;
                            if (processName.contains(":")) {
                                processName = processName.substring(0, processName.indexOf(":"));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one entry, such as a null processName, is logged and the search
                    // continues with the next entry.
                    ShieldLog.logError("get exception " + e.getMessage());
                }
            }
        }
        return processName;
    }


    public static String getPackageName(Context context, int uid, int pid) {
        PackageManager manager = context.getPackageManager();
        // This can be null for an unknown uid. That case, like a uid shared by several packages,
        // falls back to the pid search.
        String[] predictPackage = manager.getPackagesForUid(uid);
        String predictPackageName;
        // 1、如果 uid 只被一个 package 使用，直接使用 uid 来获取 packageName，其它情况则通过同步 pid 来获取 processName
        if (predictPackage == null || predictPackage.length != 1) {
            predictPackageName = getProcessName(context, pid);
        } else {
            predictPackageName = predictPackage[0];
        }
        return predictPackageName;
    }
}
