/*
 * Extracts a Java exception header and its "\tat " frames from the block after the first blank
 * line. blankLineCount tracks the position: every empty line is consumed and counted. The first
 * non-empty line after exactly one blank becomes the header, and frame lines are kept only while
 * the count is still one.
 */
package app.anr;

import android.text.TextUtils;

import app.crash.util.CrashLog;

/**
 * 解析java异常
 * java.lang.ArithmeticException: divide by zero
 * 	at com.example.myapplication.MainActivityKt.getNumber(MainActivity.kt:83)
 * 	at com.example.myapplication.MainActivityKt.access$getNumber(MainActivity.kt:1)
 * 	at com.example.myapplication.MainActivity$initEvent$6.invoke(MainActivity.kt:27)
 */
public class JavaExceptionFilter implements LineFilter {
    private String exceptionClassName;
    private String message;
    private StringBuilder stackTrace = new StringBuilder();
    private int blankLineCount = 0;
    private String header = null;

    private void parseHeader(String line) {
        // Splits at the first ": ", so "java.lang.ArithmeticException: divide by zero" gives class
        // "java.lang.ArithmeticException" and message "divide by zero". With no separator, the
        // message stays null.
        if (line.contains(": ")) {
            int index = line.indexOf(": ");
            exceptionClassName = line.substring(0, index);
            message = line.substring(index + ": ".length());
        } else {
            exceptionClassName = line;
        }
        CrashLog.debug("IFilter", "exceptionClassName: " + exceptionClassName + "\nmessage: " + message);
    }

    @Override
    public boolean consume(String line) {
        if (TextUtils.isEmpty(line)) {
            blankLineCount++;
            return true;
        } else if (blankLineCount == 1 && TextUtils.isEmpty(header)) {
            header = line;
            parseHeader(header);
            CrashLog.debug("IFilter", line);
            return true;
        } else if ((blankLineCount == 1 && line.startsWith("\tat "))) {
            // Trimming drops the leading tab, and each frame is stored on its own line.
            stackTrace.append(line.trim()).append("\n");
            CrashLog.debug("IFilter", line);
            return true;
        }

        return false;
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace.toString();
    }
}
