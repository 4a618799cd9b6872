/*
 * Writes a short text summary of one exception event to fileName.txt in the given directory. The
 * summary holds the process names, then the ANR or crash reason, message and stack trace, chosen
 * by the event type. Nothing is written when the entity is null or the name is empty.
 */
package app.logcollect;

import android.text.TextUtils;

import app.crash.util.CrashLog;
import app.crash.util.FileUtils2;

import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.ProcessInfo;

import java.io.File;
import java.io.IOException;

public class ExceptionInfoRunnable implements Runnable{

    private final String fileName;
    private final String outputDir;
    private final ExceptionInfoEntity exceptionInfo;

    public ExceptionInfoRunnable(String fileDir, String fileName, ExceptionInfoEntity exceptionInfo){
        this.outputDir = fileDir;
        this.fileName = fileName;
        this.exceptionInfo = exceptionInfo;
    }
    @Override
    public void run() {
        CrashLog.debug("ExceptionInfoRunnable", "start collect exception information log to " + outputDir);
            if (exceptionInfo != null && !TextUtils.isEmpty(fileName)) {
                File file = new File(outputDir, fileName + ".txt");
                try {
                    // When createNewFile returns false, the method returns early. An IOException
                    // is only logged, and the write is still tried.
                    if(!file.exists()){
                        boolean result = file.createNewFile();
                        if (!result) {
                            CrashLog.debug("ExceptionInfoRunnable", "failed to create exception info file!");
                            return;
                        }
                    }
                } catch (IOException e) {
                    CrashLog.warnWithException("ExceptionInfoRunnable", "failed to create exception info file!", e);
                }

                // Example: processes a and b with a crash give "Process: a b " and two newlines,
                // then "Cls: msg", a newline and the stack trace. Each name is followed by a
                // space, so that line ends with one.
                StringBuilder content = new StringBuilder();
                content.append("Process: ");
                for(ProcessInfo info : exceptionInfo.appInfoList){
                    content.append(info.processName);
                    content.append(" ");
                }
                content.append("\n\n");
                // Only the types anr and app_anr_start read anrInfo. Every other type reads
                // crashInfo, so that object has to be set for them.
                if("anr".equals(exceptionInfo.eventType) || "app_anr_start".equals(exceptionInfo.eventType)) {
                    content.append(exceptionInfo.anrInfo.reason)
                           .append(": ")
                           .append(exceptionInfo.anrInfo.message)
                           .append("\n")
                           .append(exceptionInfo.anrInfo.stackTrace);
                } else {
                    content.append(exceptionInfo.crashInfo.exceptionClassName)
                           .append(": ")
                           .append(exceptionInfo.crashInfo.message)
                           .append("\n")
                           .append(exceptionInfo.crashInfo.stackTrace);
                }
                FileUtils2.writeStringToFile(content.toString(), file);
            }
            CrashLog.debug("ExceptionInfoRunnable","end collect exception information log!");
    }
}
