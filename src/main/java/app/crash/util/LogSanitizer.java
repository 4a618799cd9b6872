/*
 * Strips details that vary between otherwise similar log texts: timestamps, "x" repeat counts, hex
 * addresses and build IDs. filterBacktrace keeps a few sanitized lines after the first
 * "backtrace:" marker plus the last lines. If there is no marker, it sanitizes the whole text with
 * the broader ignore pattern.
 */
package app.crash.util;

import java.util.regex.Pattern;

public class LogSanitizer {
    private static final Pattern ignorePattern;
    private static final Pattern backtracePattern;

    static {
        // Matches a timestamp with fractional seconds and a +offset, an "x" followed by digits, or
        // any run of 8 to 16 hex digits.
        ignorePattern = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2}\\s[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]+\\+[0-9]+)|" + // date & time
        "(x[0-9]+)|" + // repeated times
        "[0-9a-fA-F]{8,16}");
        // The whole match is removed, not just the address. "#01 pc 0000abcd  /system/lib/libc.so"
        // becomes "/system/lib/libc.so" after trimming. A BuildId match removes from the character
        // before "BuildId:" to the end of the line.
        backtracePattern = Pattern.compile("(.[0-9]+\\spc\\s)[0-9a-fA-F]{8,16}|" + // frame address
        "(.BuildId:.+)");
    }

    public static String replaceMatches(Pattern pattern, String text,
                                        String replacement) {
        // A null pattern yields an empty string, not the input text.
        String str = "";
        if (pattern != null) {
            str = pattern.matcher(text).replaceAll(replacement);
        }
        return str;
    }

    public static String filterBacktrace(String text) {
        String[] res = text.split("\n");
        StringBuffer filtered = new StringBuffer();
        boolean startTag = false;
        // after caps the lines kept after the marker at three.
        int startIndex = 3;
        int after = startIndex;

        for (int i = 0; i < res.length; i++) {
            // Only the first marker counts, and a marker on the final line is treated as an
            // ordinary line.
            if (!startTag && res[i].contains("backtrace:") && i != res.length - 1) {
                startTag = true;
                startIndex = i;
            } else {
                if (i > startIndex + 3 && i >= res.length - 2) { // last backtrace
                    filtered.append(sanitize(backtracePattern, res[i]).trim());
                    filtered.append("\n");
                }
                if (startTag) {
                    if (after-- > 0) {
                        filtered.append(sanitize(backtracePattern, res[i]).trim());
                        filtered.append("\n");
                    }
                }
            }
        }
        // Without a marker, the collected lines are discarded.
        if (!startTag) {
            return replaceMatches(ignorePattern, text, "");
        }
        return filtered.toString();
    }

    public static String sanitize(Pattern pattern, String text) {
        return replaceMatches(pattern, text, "");
    }
}
