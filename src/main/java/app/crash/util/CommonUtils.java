/*
 * Static helpers for the crash-reporting code. They gate network use on a stored flag, a system
 * setting, uptime, a saved connection counter and Wi-Fi state. They pack and unpack one UTF-8
 * string behind an int length in shared memory, and answer storage, region and network queries.
 * They also open two private preference files. isCtaAllowed reads the flag that setCtaEnabledState
 * writes and the counter that increaseConnectionTimes bumps, both kept in the common_config
 * preferences. createSharedMemory and readSharedMemory use one layout, and readSharedMemory closes
 * the region it is given.
 */
package app.crash.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.SharedMemory;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.OsConstants;
import android.text.TextUtils;

import com.oplus.jalmenix.compat.OplusWhiteListManagerWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class CommonUtils {

    /**
     * Gate based on the common_config flag, which defaults to true. It returns false only while
     * that flag is still true and the permission or network conditions below fail.
     */
    public static boolean isCtaAllowed(Context context) {
        if (!isCtaEnabled(context)) {
            return true;
        }
        // Needs the permission plus one day of uptime, enough connections or Wi-Fi
        if (!isNetPermissionEnabled(context) || SystemClock.elapsedRealtime() <= 86400000L && !isConnectionTimesExceeded(context) && !isWifiConnected(context)) {
            return false;
        } else {
            // Storing false makes the next call return true from the first check, so once the gate
            // opens it stays open without re-checking.
            setCtaEnabledState(context, false);
            return true;
        }
    }

    private static boolean isNetPermissionEnabled(Context context) {
        if (context == null) {
            CrashLog.warn("CommonUtils", "checkNetPermissionStatus context is null.");
            return false;
        } else {
            // A missing setting reads as 0, so the permission counts as off until the setting
            // holds a non-zero value.
            boolean enabled = Settings.System.getInt(context.getContentResolver(), "oplus_customize_cta_update_service", 0) != 0;
            CrashLog.debug("CommonUtils", "checkNetPermissionStatus: enable=" + enabled);
            return enabled;
        }
    }

    /**
     * start must be a SystemClock.uptimeMillis() reading, since the elapsed time is measured on
     * that clock. Example: start 1000, now 1600 and threshold 500 give delta 600, so a warning is
     * logged and then the debug timing line. Nothing is logged when CrashLog is disabled.
     */
    public static void logSlowOperation(long start, long threshold, String message) {
        if (!CrashLog.isEnabled()) {
            return;
        }
        long delta = SystemClock.uptimeMillis() - start;
        if (delta > threshold) {
            CrashLog.warn("CommonUtils", "slow operation: " + message);
        }
        CrashLog.debug("CommonUtils", "It take " + delta + " millis to " + message);
    }

    /**
     * Null is ignored and a close failure is logged rather than thrown, so callers can use this in
     * finally blocks.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                CrashLog.error("CommonUtils", "Failed to close Quietly");
            }
        }

    }

    /**
     * Returns null if creation, mapping or writing fails; the region is then closed.
     */
    public static SharedMemory createSharedMemory(String info) {
        CrashLog.info("CommonUtils", "createSharedMemory with info:" + info);
        SharedMemory memory = null;
        // The wall-clock time in millis is used only as the region's name.
        long currentTimeMillis = System.currentTimeMillis();
        byte[] bytes = info.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;

        try {
            // Layout: int length followed by the UTF-8 bytes
            memory = SharedMemory.create(String.valueOf(currentTimeMillis), length + 8);
            // The region is writable only while the string is copied in, and is dropped to
            // read-only before it is returned.
            memory.setProtect(OsConstants.PROT_WRITE | OsConstants.PROT_READ);
            ByteBuffer buffer = memory.mapReadWrite();
            buffer.putInt(length);
            buffer.put(bytes);
            // The writable mapping is released before protection is narrowed; readers map the
            // region again read-only.
            SharedMemory.unmap(buffer);
            memory.setProtect(OsConstants.PROT_READ);
        } catch (Exception e) {
            CrashLog.errorWithException("CommonUtils", "createSharedMemory exception!", e);
            if (memory != null) {
                memory.close();
                memory = null;
            }
        }

        return memory;
    }

    public static long getAvailableStorageBytes() {
        // Free space on the data partition is available blocks times block size, e.g. 1000 blocks
        // of 4096 bytes give 4096000.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Prefers the pipeline region property. When that is null or empty it falls back to the vendor
     * region mark, with "unknown" as that lookup's default.
     */
    public static String getRegion() {
        String region = SystemProperties2.getWithDefault("ro.oplus.pipeline.region", null);
        if (TextUtils.isEmpty(region)) {
            return SystemProperties2.getWithDefault("ro.vendor.oplus.regionmark", "unknown");
        } else {
            return region;
        }
    }

    /**
     * Reads the layout written by createSharedMemory: an int count followed by that many UTF-8
     * bytes. Returns null below API 27 or on any read failure, including a negative count, which
     * makes the array allocation throw. The finally block unmaps the buffer and always closes
     * memory, so the caller must not use the region afterwards.
     */
    public static String readSharedMemory(SharedMemory memory) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return null;
        } else {
            String data = null;
            ByteBuffer buffer = null;

            String result;
            try {
                try {
                    buffer = memory.mapReadOnly();
                    int length = buffer.getInt();
                    byte[] bytes = new byte[length];
                    buffer.get(bytes);
                    data = new String(bytes, StandardCharsets.UTF_8);
                    return data;
                } catch (Exception e) {
                    CrashLog.errorWithException("CommonUtils", "Failed to get data from shared memory, ", e);
                    result = null;
                }
            } finally {
                if (buffer != null) {
                    SharedMemory.unmap(buffer);
                }

                memory.close();
            }

            return result;
        }
    }

    /**
     * Adds one to the stored connection count; from zero, the 25th call makes
     * isConnectionTimesExceeded true. apply() writes asynchronously.
     */
    public static void increaseConnectionTimes(Context context) {
        int times = getCommonPrefs(context).getInt("net_connection_times", 0);
        getCommonPrefs(context).
                edit().
                putInt("net_connection_times", times + 1).
                apply();
    }

    private static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        if (connectivityManager == null) {
            CrashLog.warn("CommonUtils", "ConnectivityManager is null.");
            return false;
        } else {
            boolean wifiConnected = false;
            // Android 11 and later inspect only the active network's transports.
            if (isAndroid11OrLater()) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork == null) {
                    CrashLog.debug("CommonUtils", "Network is null.");
                    return false;
                }

                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (capabilities == null) {
                    CrashLog.debug("CommonUtils", "NetworkCapabilities is null");
                    return false;
                }

                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            } else {
                // Older releases look only at the first network returned and compare its legacy
                // type with 1, ConnectivityManager.TYPE_WIFI.
                Network[] allNetworks = connectivityManager.getAllNetworks();
                if (allNetworks.length > 0 && connectivityManager.getNetworkInfo(allNetworks[0]).getType() == 1) {
                    wifiConnected = true;
                }
            }

            return wifiConnected;
        }
    }

    /**
     * The current network class: 0 none, 1 Wi-Fi, 2 cellular, 3 any other transport.
     */
    public static int getNetworkType(Context context) {
        // A missing manager, active network or capability set all collapse to 0. Wi-Fi is tested
        // before cellular, so a network reporting both transports returns 1.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        Network activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = activeNetwork == null ? null : connectivityManager.getNetworkCapabilities(activeNetwork);
        if (capabilities == null) {
            return 0;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return 1;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 2 : 3;
    }

    /**
     * isCtaAllowed writes false here once the gate opens; isCtaEnabled reads the value with
     * default true.
     */
    public static void setCtaEnabledState(Context context, boolean enabled) {
        getCommonPrefs(context).edit().putBoolean("CTA_enable_state", enabled).apply();
    }

    public static void resetWhiteList() {
        OplusWhiteListManagerWrapper.getInstance().removeStageProtect();
    }

    /**
     * Requests stage protection with 5 * 60 * 1000 = 300000; resetWhiteList removes it again.
     */
    public static void addWhiteListTemporarily() {
        OplusWhiteListManagerWrapper.getInstance().addStageProtect(5 * 60 * 1000);
    }

    /**
     * Starts the command as a separate process without waiting; the caller owns the returned
     * Process and its streams.
     */
    public static Process execCommand(String[] cmd) throws IOException {
        return Runtime.getRuntime().exec(cmd);
    }

    public static boolean isCtaEnabled(Context context) {
        return getCommonPrefs(context).getBoolean("CTA_enable_state", true);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. This file holds the CTA flag and the connection counter.
     */
    public static SharedPreferences getCommonPrefs(Context context) {
        return context.getSharedPreferences("common_config", 0);
    }

    /**
     * A separate private preference file that nothing else in this class reads.
     */
    public static SharedPreferences getAnrPrefs(Context context) {
        return context.getSharedPreferences("anr_log_enhance_profile_sp", 0);
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * SDK_INT above Q (29) means API 30, Android 11, or newer.
     */
    public static boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    /**
     * Strictly greater than 24, so true for 25 or more recorded connections.
     */
    private static boolean isConnectionTimesExceeded(Context context) {
        return getCommonPrefs(context).getInt("net_connection_times", 0) > 24;
    }

    /**
     * The comparison is strict: exactly bytes available does not count as below.
     */
    public static boolean isStorageBelow(long bytes) {
        return getAvailableStorageBytes() < bytes;
    }

    /**
     * Null-safe: two nulls are equal, while one null and one string are not.
     */
    public static boolean isStringEqual(String first, String second) {
        return Objects.equals(first, second);
    }

}
