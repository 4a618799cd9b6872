package app.crash.util;

import android.content.Context;
import android.os.FileUtils;

import app.crash.util.AppDirUtil;
import com.oplus.jalmenix.JalmeNixFileUtils;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for building crash archives, copying, zipping, reading and writing files; all
 * failures are logged, and most are reported as a false or null result rather than thrown.
 */
public class FileUtils2 {
    private static int TEMP_FILE_INDEX = 1;

    /**
     * Builds "<a>@<b>@<ota version>@<c>.zip"; the OTA property is read on every call, so two names
     * built across an update differ.
     */
    public static String createArchiveName(String str, String str2, String str3) {
        return str + "@" + str2 + "@" + SystemProperties2.get("ro.build.version.ota") + "@"
                + str3 + ".zip";
    }

    /**
     * Every file is stored flat under its bare name, so two inputs with the same name in different
     * directories give a duplicate entry and an IOException, which returns false with a partial
     * zip left at the output path.
     */
    public static boolean compressFiles(List<File> list, String str) {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(new File(str)))) {
            byte[] bArr = new byte[4096];
            for (File file : list) {
                ZipEntry zipEntry = new ZipEntry(file.getName());
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    zipOutputStream.putNextEntry(zipEntry);
                    while (true) {
                        int read = fileInputStream.read(bArr);
                        if (read == -1) {
                            break;
                        }
                        zipOutputStream.write(bArr, 0, read);
                    }
                    zipOutputStream.closeEntry();
                }
            }
            return true;
        } catch (IOException e) {
            CrashLog.warnWithException("FileUtils", "Compress files to out path error!", e);
            return false;
        }
    }

    /**
     * Copies every file from the "anr_crash" app dir into external "logfiles" and prints each
     * path; copy failures are only logged, so true means the directory existed, not that all
     * copies succeeded.
     */
    public static boolean dumpLogFiles(Context context, PrintWriter printWriter) {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            printWriter.println("External doc dir is null!");
            return false;
        }
        File file = new File(externalFilesDir, "logfiles");
        // mkdirs() returns false if another thread created the dir first, so the exists() check is
        // made before it to avoid a false failure.
        if (!file.exists() && !file.mkdirs()) {
            CrashLog.debug("FileUtils", "Failed to create external log file dir!");
            return false;
        }
        printWriter.println("LogFileRootDir: " + file.getAbsolutePath() + "\n");
        File[] logFiles = AppDirUtil.getDir(context, "anr_crash").listFiles();
        if (logFiles != null) {
            for (File file2 : logFiles) {
                printWriter.println("SingleLogFilePath: " + file2.getAbsolutePath());
                copyFile(file2, file);
            }
        }
        return true;
    }

    /**
     * Overwrites the target; on any IOException the target may be left partly written and the
     * error is only logged.
     */
    public static void copyFileStream(File file, File file2) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(file2)) {
                byte[] bArr = new byte[4096];
                while (true) {
                    int read = fileInputStream.read(bArr);
                    // Stopping at <= 0 rather than -1 is equivalent here, since read into a
                    // non-empty buffer returns at least one byte or -1.
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(bArr, 0, read);
                    fileOutputStream.flush();
                }
            }
        } catch (IOException e) {
            CrashLog.warnWithException("FileUtils", "failed to copy file " + file.getAbsolutePath() + " to " + file2.getAbsolutePath(), e);
        }
    }

    /**
     * The second argument is a directory; the copy keeps the source file name inside it.
     */
    public static boolean copyFile(File file, File file2) {
        String name = file.getName();
        try {
            CrashLog.debug("FileUtils", "start copy file" + file.getAbsolutePath() + " to " + file2.getAbsolutePath());
            android.os.FileUtils.copy(file, new File(file2, name));
            return true;
        } catch (IOException e) {
            CrashLog.error("FileUtils", "Failed to copy file " + file.getAbsolutePath() + " to " + file2.getAbsolutePath());
            return false;
        }
    }

    /**
     * Synchronized because the shared index is read and advanced here; returns null when a
     * directory cannot be created.
     */
    public static synchronized String createTempDir() {
        File file = new File("/data/persist_log/jalmenix/");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                CrashLog.debug("FileUtils", "Failed to create dir: /data/persist_log/jalmenix/");
                return null;
            }
            // 504 == 0770
            FileUtils.setPermissions(file, 504, -1, -1);
        }
        String str = "/data/persist_log/jalmenix/tempfile_" + TEMP_FILE_INDEX;
        File file2 = new File(str);
        // An existing slot is reused as is, and its old contents are not cleared, so callers may
        // find leftover files.
        if (file2.exists()) {
            CrashLog.warn("FileUtils", "tempDir exist, reused this path");
        } else if (!file2.mkdirs()) {
            CrashLog.warn("FileUtils", "failed to create cache temp dir!");
            return null;
        }
        // the index cycles through 1..15
        if (TEMP_FILE_INDEX++ > 14) {
            TEMP_FILE_INDEX = 1;
        }
        FileUtils.setPermissions(file2, 504, -1, -1);
        return str;
    }

    /**
     * Returns true for a path that does not exist, and false for a plain file, which is never
     * deleted here.
     */
    public static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        if (!file.isDirectory()) {
            return false;
        }
        boolean z = true;
        File[] listFiles = file.listFiles();
        if (listFiles != null && listFiles.length > 0) {
            for (File file2 : listFiles) {
                if (file2.isFile()) {
                    if (!file2.delete()) {
                        CrashLog.warn("FileUtils", "failed to delete the file: " + file2.getAbsolutePath());
                        z = false;
                    }
                } else if (file2.isDirectory() && !deleteRecursively(file2)) {
                    CrashLog.warn("FileUtils", "failed to delete the file: " + file2.getAbsolutePath());
                    z = false;
                }
            }
        }
        // The directory itself is still attempted when a child failed; that attempt fails if
        // anything remains, and the result stays false.
        if (file.delete()) {
            return z;
        }
        CrashLog.warn("FileUtils", "failed to delete the dir: " + file.getAbsolutePath());
        return false;
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            CrashLog.error("FileUtils", "failed to delete file: " + file.getName());
        }
    }

    public static String generateRandomId() {
        return "v2_" + UUID.randomUUID();
    }

    /**
     * Returns null without throwing when the file is missing or unreadable; read errors propagate
     * as IOException.
     */
    public static Object readJsonFile(File file, Type type) throws IOException {
        if (file.exists() && file.canRead()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] bArr = new byte[1024];
                while (true) {
                    int read = fileInputStream.read(bArr);
                    if (read == -1) {
                        break;
                    }
                    bytes.write(bArr, 0, read);
                }
                return new Gson().fromJson(bytes.toString("UTF-8"), type);
            }
        } else {
            CrashLog.warn("FileUtils", "failed to get Info: exists=" + file.exists() + ", canRead=" + file.canRead());
            return null;
        }
    }

    /**
     * Same layout as createArchiveName, but with the local time to the second, so two calls in one
     * second give the same name.
     */
    public static String createTimestampedZipName(String str, String str2) {
        return str + "@" + str2 + "@" + SystemProperties2.get("ro.build.version.ota") + "@"
                        + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
                .format(Long.valueOf(System.currentTimeMillis())) + ".zip";
    }

    /**
     * Walks the tree breadth-first and sums regular file sizes; a path that is not a listable
     * directory returns false, as if within the limit.
     */
    public static boolean isDirSizeExceeded(String str, long j) {
        File file = new File(str);
        if (file.listFiles() == null) {
            CrashLog.warn("FileUtils", "path is null!" + str);
            return false;
        }
        LinkedList linkedList = new LinkedList();
        linkedList.offer(file);
        LinkedList linkedList2 = new LinkedList();
        while (!linkedList.isEmpty()) {
            File file2 = (File) linkedList.poll();
            if (file2 == null) {
                CrashLog.warn("FileUtils", "get null file in directory traversal!");
                return false;
            }
            File[] listFiles = file2.listFiles();
            if (listFiles != null) {
                for (File file3 : listFiles) {
                    if (file3.isDirectory()) {
                        linkedList.offer(file3);
                    } else {
                        linkedList2.offer(file3);
                    }
                }
            }
        }
        long j2 = 0;
        Iterator it = linkedList2.iterator();
        while (it.hasNext()) {
            j2 += ((File) it.next()).length();
        }
        // Strictly greater: a total exactly equal to the limit is not exceeded.
        if (j2 > j) {
            return true;
        }
        return false;
    }

    /** Lists regular files down to the given directory depth. */
    public static File[] listFilesRecursively(File file, long j) {
        // Depth 1 returns only the direct files; 0 or a file path returns empty, and a negative
        // depth never reaches 0, so the whole tree is walked.
        if (file.isFile() || j == 0) {
            return new File[0];
        }
        File[] listFiles = file.listFiles(File::isFile);
        ArrayList arrayList = new ArrayList();
        if (listFiles != null) {
            arrayList.addAll(Arrays.asList(listFiles));
        }
        File[] listFiles2 = file.listFiles(File::isDirectory);
        if (listFiles2 != null) {
            for (File file2 : listFiles2) {
                arrayList.addAll(Arrays.asList(listFilesRecursively(file2, j - 1)));
            }
        }
        return (File[]) arrayList.toArray(new File[0]);
    }

    /**
     * Returns null if the file is missing or unreadable, but on a read error returns whatever was
     * read so far.
     */
    public static String readFileToString(File file) {
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                byte[] bArr = new byte[1024];
                while (true) {
                    int read = fileInputStream.read(bArr);
                    if (read == -1) {
                        break;
                    }
                    bytes.write(bArr, 0, read);
                }
            }
        } catch (IOException e2) {
            CrashLog.warnWithException("FileUtils", "Failed to read file to String!", e2);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void writeJsonFile(File file, Object obj) throws IOException {
        // Creates the file if absent; if creation fails only a warning is logged and nothing is
        // thrown.
        if (file.exists() || file.createNewFile()) {
            if (!file.canWrite()) {
                CrashLog.warn("FileUtils", "failed to write json file.");
                return;
            }
            String t = new Gson().toJson(obj);
            // FileOutputStream truncates first, so an exception in this write leaves the file
            // empty or partial.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(t.getBytes("UTF-8"));
            }
        } else {
            CrashLog.warn("FileUtils", "failed to create json file: " + file);
        }
    }

    public static void writeStringToFile(String str, File file) {
        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            bufferedWriter.write(str);
        } catch (IOException e2) {
            CrashLog.warnWithException("FileUtils", "Failed to write String to file!", e2);
        }
    }

    /**
     * Entry names are built from the parent prefix plus the file name, e.g. "logs/" then "a.txt"
     * gives "logs/a.txt"; an empty directory becomes its own entry so it survives in the archive.
     */
    private static boolean zipFileRecursively(File file, String format, ZipOutputStream zipOutputStream, String str) throws IOException {
        String format2 = String.format("%s%s", format, file.getName());
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                boolean z = true;
                for (File file2 : listFiles) {
                    // The child prefix ends in a separator so the entry paths nest under the
                    // directory.
                    if (!zipFileRecursively(file2, format2 + File.separator, zipOutputStream, str)) {
                        CrashLog.warn("FileUtils", "failed to zip the file: " + file2.getAbsolutePath());
                        z = false;
                    }
                }
                return z;
            }
            ZipEntry zipEntry = new ZipEntry(format2 + "/");
            zipEntry.setComment(str);
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.closeEntry();
        } else {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            Throwable var8 = null;
            try{
                ZipEntry zipEntry2 = new ZipEntry(format2);
                zipEntry2.setComment(str);
                zipOutputStream.putNextEntry(zipEntry2);
                byte[] bArr = new byte[4096];
                while (true) {
                    int read = bufferedInputStream.read(bArr, 0, 4096);
                    if (read == -1) {
                        break;
                    }
                    zipOutputStream.write(bArr, 0, read);
                }
                zipOutputStream.closeEntry();
            }catch (Throwable th2){
                var8 = th2;
                throw th2;
            }finally {
                if(bufferedInputStream != null){
                    if(var8 != null){
                        try{
                            bufferedInputStream.close();
                        }catch (Throwable var12){
                            var8.addSuppressed(var12);
                        }
                    }else {
                        bufferedInputStream.close();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Each collection item is zipped as a top-level entry; returns false if any nested child
     * reported failure, while I/O errors are thrown.
     */
    public static boolean zipFilesWithComment(Collection<File> collection, File file, String str) throws IOException {
        ZipOutputStream zipOutputStream;
        Throwable throwable = null;
        int i = 1;
        zipOutputStream = new ZipOutputStream(new FileOutputStream(file));
        try {
            for (File file2 : collection) {
                if (!zipFileRecursively(file2, "", zipOutputStream, str)) {
                    i = 0;
                }
            }
        } catch (Throwable th2) {
            throwable = th2;
            throw th2;
        }finally {
            // Closing finishes the zip central directory; a close error during an earlier failure
            // is kept as suppressed.
            if(zipOutputStream != null){
                if(throwable != null){
                    try{
                        zipOutputStream.close();
                    }catch (Throwable var10){
                        throwable.addSuppressed(var10);
                    }
                }else {
                    zipOutputStream.close();
                }
            }
        }
        return i != 0;
    }

    /**
     * Writes into a new timestamped file under the given dir; returns null if a file with that
     * name already exists, which happens on two calls within one second.
     */
    public static File zipLogFiles(String str, File file, String str2, File file2) {
        if (!file.exists() && !file.mkdirs()) {
            CrashLog.warn("FileUtils", "mkdirs storage log files path failed!");
            return null;
        }
        File file3 = new File(file, createTimestampedZipName(str, str2));
        try {
            if (!file3.createNewFile()) {
                CrashLog.debug("FileUtils", "failed to create targetZipFile!");
                return null;
            }
            if (file2.isDirectory()) {
                // The null check applies to this first listing, but the second call below lists
                // again, so the two can differ if the directory changes between them.
                File[] listFiles = file2.listFiles();
                if (listFiles == null) {
                    CrashLog.debug("FileUtils", "srcFile is empty!");
                    return null;
                }
                JalmeNixFileUtils.writeFiles(Arrays.asList(file2.listFiles()), file3);
            } else {
                JalmeNixFileUtils.writeFiles(Collections.singletonList(file2), file3);
            }
            return file3;
        } catch (IOException e) {
            CrashLog.errorWithException("FileUtils", "failed to zip log File: ", e);
            return null;
        }
    }

    public static boolean zipFiles(Collection<File> list, File file) throws IOException {
        return zipFilesWithComment(list, file, null);
    }

}
