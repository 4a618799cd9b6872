/*
 * Stores one drop box entry as fileName.txt in the output directory, either from text held in
 * memory or by streaming an existing file. Nothing is written when both are absent.
 */
package app.logcollect;

import android.text.TextUtils;

import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;

import java.io.File;
import java.io.IOException;

/**
 * Writes dropBoxContent as text when it is non-empty. Otherwise it copies sourceFile. Both go to
 * fileName.txt.
 */
public class DropBoxLogRunnable implements Runnable{

    private final String content;
    private final String fileName;
    private final String outputDir;
    private final File sourceFile;

    public DropBoxLogRunnable(String outputDir, File sourceFile, String dropBoxContent, String dropBoxFileName){
        this.outputDir = outputDir;
        this.sourceFile = sourceFile;
        this.content =dropBoxContent;
        this.fileName = dropBoxFileName;
    }

    @Override
    public void run() {
        CrashLog.debug("DropBoxRunnable", "start collect drop box log to " + this.outputDir);
        // The text wins over the file when both are given.
        if (!TextUtils.isEmpty(content)) {
            File file = new File(this.outputDir, fileName + ".txt");
            try {
                // If createNewFile returns false, the method returns without writing. An
                // IOException is logged, but the write below is still tried.
                if (!file.exists()) {
                    boolean result = file.createNewFile();
                    if (!result) {
                        CrashLog.debug("DropBoxRunnable", "failed to create drop box file!");
                        return;
                    }
                }
            } catch (IOException e) {
                CrashLog.warnWithException("DropBoxRunnable", "failed to create drop box file!", e);
            }
            FileUtils2.writeStringToFile(content, file);
        } else if(sourceFile != null){
            String filePath = outputDir + "/" + fileName + ".txt";
            File srcFile = new File(sourceFile.getAbsolutePath());
            File localFile = new File(filePath);
            FileUtils2.copyFileStream(srcFile, localFile);
        }
        CrashLog.debug("DropBoxRunnable", "end collect drop box log!");
    }
}
