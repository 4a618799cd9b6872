/*
 * Runs each shell command from a list and sends its output into a file named by that command under
 * the output directory. Commands whose type is 1 are format templates, and the quoted format
 * argument is put into them first. Every command then runs through sh -c with a quoted target
 * path. An empty list only logs and returns. An I/O failure or interrupt ends the loop, so later
 * commands are not run.
 */
package app.logcollect;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import diagnostics.model.LogCommand;

import java.io.IOException;
import java.util.List;

public class AnrLogRunnable implements Runnable {
    private final String outputDir;
    private final String formatArg;
    private final List<LogCommand> commands;

    public AnrLogRunnable(String outputDir, List<LogCommand> commands, String formatArg) {
        this.outputDir = outputDir;
        this.formatArg = formatArg;
        this.commands = commands;
    }

    @Override
    public void run() {
        if (commands.isEmpty()) {
            CrashLog.info("AnrExtRunnable", "No entities needs to handle. ");
            return;
        }

        CrashLog.debug("AnrExtRunnable", "start collect logcat to " + outputDir);
        try {
            for (LogCommand e : commands) {
                String outputLogFile = outputDir + "/" + e.fileName;
                String command = e.command;

                if (e.type == 1) {
                    // String.format fills the template with the already quoted argument, so spaces
                    // or quotes in it stay one shell word.
                    command = String.format(command, shellQuote(formatArg));
                }

                CrashLog.debug("AnrExtRunnable", "start collect command: "+command);
                CommonUtils.execCommand(new String[]{"sh", "-c",command + " > " + shellQuote(outputLogFile)});
            }
            // The 2 s pause happens once, after all commands.
            Thread.sleep(2000);
        } catch (IOException | InterruptedException e) {
            CrashLog.warnWithException("AnrExtRunnable", "failed to collect logcat!", e);
        }
        CrashLog.debug("AnrExtRunnable", "end collect logcat to " + outputDir);
    }

    /**
     * Each embedded quote closes the quote, adds an escaped quote and reopens, so it's becomes
     * 'it'\''s'. Null becomes ''.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
