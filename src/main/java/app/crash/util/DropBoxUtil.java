/*
 * Parses file names and entry strings whose fields are separated by '@'. formatTime uses the same
 * yyyy-MM-dd-HH-mm-ss pattern that getTimeFromFile reads, so its output can be parsed back.
 */
package app.crash.util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DropBoxUtil {

    /**
     * Returns the second '@' field, e.g. "tag@proc@x" gives "proc"; returns null when the name has
     * no '@'.
     */
    public static String getProcessNameFromFile(File file) {
        String fileName = file.getName();
        String[] split = fileName.split("@");
        if (split != null && split.length > 1) {
            return split[1];
        }
        return null;
    }

    /**
     * Drops the last four characters, such as a ".txt" suffix, then needs at least four '@' fields
     * and parses the fourth. Any other shape, or a parse failure, falls back to the file's
     * last-modified time.
     */
    public static long getTimeFromFile(File file) {
        String fileName = file.getName();
        String[] split = fileName.
                substring(0, fileName.length() - 4).
                split("@");
        if (split != null && split.length > 3) {
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat(
                            "yyyy-MM-dd-HH-mm-ss",
                            Locale.getDefault());
            try {
                return simpleDateFormat.parse(split[3]).getTime();
            } catch (ParseException e) {
                CrashLog.warn("DropBoxUtil",
                        "Failed to parse time from file name : " +
                                fileName);
                return file.lastModified();
            }
        } else {
            return file.lastModified();
        }
    }

    /**
     * Parses the time in millis that follows the first '@' of {@code entry}.
     */
    public static long parseTimeFromEntry(String entry) {
        // Example: "entry@12345" gives 12345, while no '@' or non-numeric text after it gives 0.
        int at = entry.indexOf('@');
        if (at < 0) return 0;

        try {
            return Long.parseLong(entry.substring(at + 1));
        } catch (NumberFormatException e) {
            CrashLog.warnWithException("DropBoxUtil",
                    "Failed to parse timeMillis from drop box entry file:" +
                            entry,
                    e);
            return 0;
        }
    }

    public static String formatTime(Long time) {
        // Uses the default locale and time zone. A fresh formatter per call avoids sharing
        // SimpleDateFormat, which is not thread-safe, across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return format.format(time);
    }

}
