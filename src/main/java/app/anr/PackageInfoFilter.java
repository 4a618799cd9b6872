/*
 * Parses each "Package: " line into a Bundle holding packageName, versionName and versionCode,
 * then appends it to a list. Repeated lines therefore give repeated entries, in encounter order.
 */
package app.anr;

import android.os.Bundle;

import app.crash.util.CrashLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析包名和版本号
 */
public class PackageInfoFilter implements LineFilter {
    private List<Bundle> packages = new ArrayList<>();

    @Override
    public boolean consume(String line) {
        if (line.startsWith("Package: ")) {
            String packageName;
            long versionCode;
            String versionName;
            // For "Package: com.example.app v12 (1.2.0)" the name is "com.example.app",
            // versionCode is 12 and versionName is "1.2.0". A non-numeric code throws
            // NumberFormatException, and a missing " (" or ")" makes substring throw.
            if (line.contains(" v")) {
                //包含版本信息
                packageName = line.substring("Package: ".length(), line.indexOf(" v"));
                versionCode = Long.parseLong(line.substring(line.indexOf(" v") + " v".length(), line.indexOf(" (")));
                versionName = line.substring(line.indexOf(" (") + " (".length(), line.indexOf(")"));
            } else {
                //不含版本信息 eg：Package: com.android.providers.telephony
                packageName = line.substring("Package: ".length());
                // -1 and "unknown" mark absent version data.
                versionCode = -1L;
                versionName = "unknown";
            }
            Bundle bundle = new Bundle();
            bundle.putString("packageName", packageName);
            bundle.putString("versionName", versionName);
            bundle.putLong("versionCode", versionCode);
            packages.add(bundle);

            CrashLog.debug("IFilter", "packageName: " + packageName + "\nversionCode:" + versionCode + "\n versionName: " + versionName);
            return true;
        }
        return false;
    }

    public List<Bundle> getPackages() {
        return packages;
    }
}
