/*
 * Runs one of three parsers over a crash log and returns the filled ExceptionInfoEntity, or null
 * when the statistics switch is off or no reader could be opened. The event type picks
 * ExitInfoJavaCrashTask, ExitInfoAnrTask or ExitInfoNativeCrashTask. Each one reads the shared
 * reader and writes into the same entity. The entity's id is then set to a digest of its content.
 */
package app.crash;

import android.content.Context;

import diagnostics.model.ExceptionInfoEntity;
import app.crash.parser.ExitInfoAnrTask;
import app.crash.parser.ExitInfoJavaCrashTask;
import app.crash.parser.ExitInfoNativeCrashTask;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.FeatureSwitchHelper;
import app.crash.util.TimeZoneUtils;

import app.crypto.StringCrypto;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

/**
 * Builds one ExceptionInfoEntity from a crash log given either as a file (plain or gzip) or as
 * in-memory text. The reader is opened in the constructor, and call() closes it on the success
 * path and when the statistics switch is off.
 */
public class ExitInfoParseTask implements Callable<ExceptionInfoEntity> {
    private static final String TAG = "ExceptionInfoCollector";

    private final Context context;
    private final String processName;
    private final String eventType;
    private final long timestamp;
    /**
     * Opened once in the constructor and consumed by a single call. It is null when the file could
     * not be opened.
     */
    private final BufferedReader reader;

    public ExitInfoParseTask(Context context, String processName, File file, String eventType, long timestamp) {
        this.context = context;
        this.processName = processName;
        this.eventType = eventType;
        this.timestamp = timestamp;
        reader = createReader(file, null);
    }

    public ExitInfoParseTask(Context context, String processName, String content, String eventType, long timestamp) {
        this.context = context;
        this.processName = processName;
        this.eventType = eventType;
        this.timestamp = timestamp;
        reader = createReader(null, content);
    }

    @Override
    public ExceptionInfoEntity call() {
        // The statistics switch is checked before the reader. When the switch is off, a reader
        // that was already opened is closed unread.
        if (!FeatureSwitchHelper.getInstance().isStatisticsOpen()) {
            CrashLog.debug(TAG, "The anr crash statistics switch is not open.");
            CrashLog.debug(TAG, "The region mark is " + CommonUtils.getRegion());
            CommonUtils.closeQuietly(reader);
            return null;
        } else if (reader == null) {
            CrashLog.debug(TAG, "The Parse reader is null.");
            return null;
        }

        CrashLog.debug(TAG, "Begin collect exception info!");
        ExceptionInfoEntity info = new ExceptionInfoEntity(eventType);

        // The processName argument is stored as the entity's fileId.
        info.fileId = processName;
        info.time = timestamp;
        info.timeZone = TimeZoneUtils.getTimeZoneName();

        // eventType must be "java_crash", "anr" or "native_crash"; any other value makes call
        // throw IllegalArgumentException.
        switch (info.eventType) {
            case "java_crash":
                collectJavaCrash(info);
                break;
            case "anr":
                collectAnr(info);
                break;
            case "native_crash":
                collectNativeCrash(info);
                break;
            default:
                throw new IllegalArgumentException("Illegal argument eventType:" + info.eventType);
        }

        // Calculate the crash info eventId
        info.id = StringCrypto.digest(info.buildContent());

        CommonUtils.closeQuietly(reader);
        return info;
    }

    private void collectAnr(ExceptionInfoEntity info) {
        ExitInfoAnrTask task = new ExitInfoAnrTask(context, reader, info);
        task.parse();
    }

    private void collectJavaCrash(ExceptionInfoEntity info) {
        ExitInfoJavaCrashTask task = new ExitInfoJavaCrashTask(context, reader, info);
        task.parse();
    }

    private void collectNativeCrash(ExceptionInfoEntity info) {
        ExitInfoNativeCrashTask task = new ExitInfoNativeCrashTask(context, reader, info);
        task.parse();
    }

    /**
     * Only one source is used, and a non-null file wins. A name ending in ".gz" is read through
     * GZIPInputStream and any other file directly, both as UTF-8. An IOException, including a
     * missing file, is logged and gives null. Content is encoded to UTF-8 bytes and read back; an
     * empty string is accepted.
     */
    private static BufferedReader createReader(File file, String content) {
        if (file != null) {
            String fileName = file.getName();
            try {
                if (fileName.endsWith(".gz")) {
                    FileInputStream fileIn = new FileInputStream(file);
                    try {
                        // GZIPInputStream reads the gzip header in its constructor and throws
                        // IOException for a non-gzip file. The file stream is closed before
                        // rethrowing so it is not left open.
                        GZIPInputStream in = new GZIPInputStream(fileIn);
                        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        CommonUtils.closeQuietly(fileIn);
                        throw e;
                    }
                } else {
                    FileInputStream in = new FileInputStream(file);
                    return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                CrashLog.warnWithException(TAG, "Failed to create parser reader, ", e);
                return null;
            }
        } else if (content != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } else {
            // This is thrown from the constructor, since createReader runs there.
            throw new IllegalArgumentException("File and content couldn't be all empty!");
        }
    }
}
