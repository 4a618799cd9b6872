/*
 * Picks the dump files whose embedded time stamp lies nearest a target time and copies them into
 * the output directory. selectDumpDir takes the first of two vendor directories that lists files
 * and sets logType, which tells parseDumpTime where the stamp sits in each name. parseDumpTime
 * keeps the nearest stamp in matchKey and minDiff. run then copies every file that carries that
 * stamp. If the match is empty or goes over the size or count limit, a note goes to fwDump.txt
 * instead. matchKey and minDiff live on the instance, so a second run starts from the first run's
 * match.
 */
package app.logcollect;

import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;
import app.crash.util.SystemProperties2;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;

public class BtFwLogRunnable implements Runnable{

    private final String outputDir;
    private File outFile;
    private File[] dumpFiles;
    // 0: not selected 1: /data/vendor/ssrdump 2:/data/vendor/connsyslog/bt
    private int logType;
    private final long targetTime;
    /**
     * Stamp text of the nearest file; it stays null until a name parses.
     */
    private String matchKey;
    private final SimpleDateFormat dashFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault(Locale.Category.FORMAT));
    private final SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault(Locale.Category.FORMAT));
    /**
     * Smallest absolute distance, in ms, seen so far between a stamp and targetTime.
     */
    private long minDiff = Long.MAX_VALUE;
    /**
     * Both limits are read once at class load from properties, with defaults of 10485760 B (10 MB)
     * and 10 files.
     */
    private static final long sizeLimit = SystemProperties2.getLong("jalmeNixFwDumpSize", 10485760L);
    private static final int numLimit = SystemProperties2.getInt("jalmeNixFwDumpNum", 10);

    public BtFwLogRunnable(String outputDir, Long targetTime) {
        this.outputDir = outputDir;
        this.targetTime = targetTime;
    }

    /**
     * For logType 1 the stamp is the 19 characters right before the first dot, in
     * yyyy-MM-dd_HH-mm-ss form; the dot must sit past index 19 so the start index is positive. For
     * logType 2 it is the 14 characters right after the first t32_, in yyyyMMddHHmmss form. A name
     * with no usable stamp leaves the state alone. A stamp replaces matchKey only when it is
     * strictly nearer, so on a tie the earlier file in listing order wins.
     */
    private void parseDumpTime(String fileName) throws ParseException {
        int prefixIdx = fileName.indexOf("t32_");
        int prefixLength = 14;
        int offsetLength = 5 + prefixLength;
        String mTimeStr = null;
        long mTime = 0, diff;

        int afterTime = fileName.indexOf(".");

        if (logType == 1 && afterTime > offsetLength) {
            int suffixIdx = afterTime - offsetLength;
            mTimeStr = fileName.substring(suffixIdx, suffixIdx + 19);
            mTime = dashFormat.parse(mTimeStr).getTime();
        } else if (logType == 2 && fileName.contains("t32_")) {
            mTimeStr = fileName.substring(prefixIdx + 4, prefixIdx + 4 + prefixLength );
            mTime = compactFormat.parse(mTimeStr).getTime();
        }
        if (mTimeStr == null) {
            return;
        }
        diff = Math.abs(mTime - targetTime);
        if (diff >= minDiff) {
            return;
        }

        minDiff = diff;
        matchKey = mTimeStr;
    }

    private boolean loadDumpFiles(String path) {
        // Only names longer than 19 characters are listed. listFiles gives null when the path is
        // not a readable directory, and that counts as empty.
        dumpFiles = new File(path).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.length() > 19;
            }
        });
        return dumpFiles != null && dumpFiles.length != 0;
    }

    private boolean selectDumpDir() {
        String path= null;
        // The connsyslog directory is tried first, so ssrdump is used only when the first one
        // lists nothing.
        if (loadDumpFiles("/data/vendor/connsyslog/bt/")) {
            path = "/data/vendor/connsyslog/bt/";
            logType = 2;
        } else if (loadDumpFiles("/data/vendor/ssrdump/")) {
            path = "/data/vendor/ssrdump/";
            logType = 1;
        } else {
            outFile = new File(outputDir,"fwDump.txt");
            FileUtils2.writeStringToFile("There is no BtFw" + path, outFile);
            CrashLog.warn("FwlogRunnable", "There is no BtFw");
        }
        return path != null;
    }

    @Override
    public void run() {
        if (!selectDumpDir()) {
            return;
        }

        try {
            CrashLog.debug("FwlogRunnable", "start collect BtFw to " + outputDir);
            LinkedList<File> targets = new LinkedList<>();
            long size = 0L;
            int count = 0;

            for (File f : dumpFiles) {
                String name = f.getName();
                if (name.length() >= 19) {
                    // A name whose stamp does not parse is skipped. If no name matches a stamp,
                    // matchKey stays null, nothing is taken and the note below is written.
                    try {
                        parseDumpTime(name);
                    } catch (ParseException | IndexOutOfBoundsException ignored) {
                    }
                }
            }

            // A second pass is needed because the nearest stamp is known only after every name is
            // parsed. Several files can share one stamp, and all of them are taken.
            for (File f : dumpFiles) {
                if (matchKey != null && f.getName().contains(matchKey)) {
                    targets.add(f);
                    size += f.length();
                    count++;
                }
            }

            // Example: three matches of 4 MB each give 12582912 B, which is over the 10485760 B
            // default, so none is copied and only the note is written. An empty match writes the
            // same note.
            if (targets.isEmpty() || size > sizeLimit || count > numLimit) {
                outFile = new File(outputDir,"fwDump.txt");
                FileUtils2.writeStringToFile("The file size or number of files exceeds the limit:" + "\nFile num: "+ count + "\nFile Size :" + size, outFile);
                CrashLog.warn("FwlogRunnable", "The file size or number of files exceeds the limit");
            } else {
                for (File f : targets) {
                    // Each file is copied into the output directory itself.
                    FileUtils2.copyFile(f, new File(outputDir));
                }
            }
            CrashLog.debug("FwlogRunnable", "end collect BtFw to " + outputDir);
        } catch (Exception e) {
            CrashLog.error("FwlogRunnable", "copy file error");
        }
    }
}
