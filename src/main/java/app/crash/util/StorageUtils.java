/*
 * Reports total and available space for external storage and the data partition through StatFs, as
 * raw bytes or formatted by Formatter.formatFileSize. The external path is "" when storage is not
 * mounted, and an empty path gives 0 bytes. In that case the formatted result shows zero size
 * rather than an error.
 */
package app.crash.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

/**
 * 存储工具类。
 */
public final class StorageUtils {

    /**
     * Return available external storage space.
     */
    public static String getAvailableExternalStorage(Context context) {
        long availableBytes = getAvailableBytes(getExternalStoragePath());
        return Formatter.formatFileSize(context, availableBytes);
    }

    public static String getTotalExternalStorage(Context context) {
        long totalBytes = getTotalBytes(getExternalStoragePath());
        return Formatter.formatFileSize(context, totalBytes);
    }

    public static long getAvailableBytes(String path) {
        long bytes = 0;
        if (!TextUtils.isEmpty(path)) {
            StatFs statFs = new StatFs(path);
            // Counts blocks available to apps, which can be fewer than the free blocks. For
            // example, 4096-byte blocks times 250000 gives 1,024,000,000 bytes.
            bytes = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        }
        return bytes;
    }

    /**
     * @return The memory size in bytes of the filesystem
     */
    public static long getTotalBytes(String partPath) {
        // Capacity is block size times block count, whatever is in use.
        long bytes = 0;
        if (!TextUtils.isEmpty(partPath)) {
            final StatFs statFs = new StatFs(partPath);
            bytes = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
        }
        return bytes;
    }

    public static String getAvailableDataStorage(Context context) {
        long availableBytes = getAvailableBytes(Environment.getDataDirectory().getAbsolutePath());
        return Formatter.formatFileSize(context, availableBytes);
    }

    public static String getTotalDataStorage(Context context) {
        long totalBytes = getTotalBytes(Environment.getDataDirectory().getAbsolutePath());
        return Formatter.formatFileSize(context, totalBytes);
    }

    /**
     * An empty string means external storage is not mounted.
     */
    public static String getExternalStoragePath() {
        String path = "";
        if (isExternalStorageMounted()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
