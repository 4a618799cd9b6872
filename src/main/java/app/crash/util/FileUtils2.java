/*
 * Static helpers for the crash-log pipeline: naming, copying, reading, writing, zipping and
 * deleting files in app storage and under /data/persist_log/jalmenix. Archive names join their
 * fields with "@" and end in ".zip". createTempDir rotates through numbered scratch directories
 * using a shared static counter, so it holds the class lock. zipFiles walks each input with
 * zipFileRecursively into one ZipOutputStream, while zipLogFiles names the archive and passes the
 * sources to JalmeNixFileUtils.writeFiles. Most failures are logged through CrashLog and become
 * false or null; readJsonFile, writeJsonFile, zipFiles and zipFilesWithComment let IOException
 * propagate.
 */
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

public class FileUtils2 {
    /**
     * Suffix for the next createTempDir result, kept in 1..15 and only read or changed inside that
     * synchronized method.
     */
    private static int TEMP_FILE_INDEX = 1;

    public static String createArchiveName(String category, String fileId, String suffix) {
        return category + "@" + fileId + "@" + SystemProperties2.get("ro.build.version.ota") + "@"
                + suffix + ".zip";
    }

    /**
     * Each file becomes a top-level entry named only by its file name, so folder structure is
     * lost. Two inputs with the same name make putNextEntry throw a ZipException, and a directory
     * input fails to open; both are caught as IOException and return false, leaving a partial
     * archive at outPath.
     */
    public static boolean compressFiles(List<File> files, String outPath) {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(new File(outPath)))) {
            byte[] buffer = new byte[4096];
            for (File file : files) {
                ZipEntry zipEntry = new ZipEntry(file.getName());
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    zipOutputStream.putNextEntry(zipEntry);
                    while (true) {
                        int read = fileInputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        zipOutputStream.write(buffer, 0, read);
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
     * Copies every entry of the "anr_crash" directory from AppDirUtil into "logfiles" under the
     * external files directory, and prints each source path to printWriter. It returns false only
     * when that directory is missing or cannot be created; copyFile failures are logged there but
     * still give true.
     */
    public static boolean dumpLogFiles(Context context, PrintWriter printWriter) {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            printWriter.println("External doc dir is null!");
            return false;
        }
        File logDir = new File(externalFilesDir, "logfiles");
        if (!logDir.exists() && !logDir.mkdirs()) {
            CrashLog.debug("FileUtils", "Failed to create external log file dir!");
            return false;
        }
        printWriter.println("LogFileRootDir: " + logDir.getAbsolutePath() + "\n");
        // listFiles returns null for a missing or unreadable directory, which is treated as
        // nothing to copy.
        File[] logFiles = AppDirUtil.getDir(context, "anr_crash").listFiles();
        if (logFiles != null) {
            for (File logFile : logFiles) {
                printWriter.println("SingleLogFilePath: " + logFile.getAbsolutePath());
                copyFile(logFile, logDir);
            }
        }
        return true;
    }

    /**
     * FileOutputStream truncates target first. An IOException is logged and swallowed, leaving
     * whatever was already written in target.
     */
    public static void copyFileStream(File source, File target) {
        try (FileInputStream fileInputStream = new FileInputStream(source)) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(target)) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                    fileOutputStream.flush();
                }
            }
        } catch (IOException e) {
            CrashLog.warnWithException("FileUtils", "failed to copy file " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), e);
        }
    }

    /**
     * The copy keeps the source file name inside targetDir. An IOException is logged without its
     * stack trace and returned as false.
     */
    public static boolean copyFile(File source, File targetDir) {
        String name = source.getName();
        try {
            CrashLog.debug("FileUtils", "start copy file" + source.getAbsolutePath() + " to " + targetDir.getAbsolutePath());
            android.os.FileUtils.copy(source, new File(targetDir, name));
            return true;
        } catch (IOException e) {
            CrashLog.error("FileUtils", "Failed to copy file " + source.getAbsolutePath() + " to " + targetDir.getAbsolutePath());
            return false;
        }
    }

    /**
     * Returns the path of the scratch directory tempfile_N, or null when the root or that
     * directory cannot be created. An existing directory is reused as it is, with any files left
     * from an earlier use.
     */
    public static synchronized String createTempDir() {
        File rootDir = new File("/data/persist_log/jalmenix/");
        if (!rootDir.exists()) {
            if (!rootDir.mkdirs()) {
                CrashLog.debug("FileUtils", "Failed to create dir: /data/persist_log/jalmenix/");
                return null;
            }
            // 504 == 0770
            FileUtils.setPermissions(rootDir, 504, -1, -1);
        }
        String tempDirPath = "/data/persist_log/jalmenix/tempfile_" + TEMP_FILE_INDEX;
        File tempDir = new File(tempDirPath);
        if (tempDir.exists()) {
            CrashLog.warn("FileUtils", "tempDir exist, reused this path");
        } else if (!tempDir.mkdirs()) {
            CrashLog.warn("FileUtils", "failed to create cache temp dir!");
            return null;
        }
        // the index cycles through 1..15
        if (TEMP_FILE_INDEX++ > 14) {
            TEMP_FILE_INDEX = 1;
        }
        FileUtils.setPermissions(tempDir, 504, -1, -1);
        return tempDirPath;
    }

    /**
     * Deletes a directory tree bottom-up and returns true only if everything is removed; a missing
     * path counts as already deleted. A path that exists but is not a directory is left alone and
     * returns false. Child failures are logged but do not stop the loop, so the final delete of
     * the directory itself fails if any child remains.
     */
    public static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        if (!file.isDirectory()) {
            return false;
        }
        boolean allDeleted = true;
        File[] children = file.listFiles();
        if (children != null && children.length > 0) {
            for (File child : children) {
                if (child.isFile()) {
                    if (!child.delete()) {
                        CrashLog.warn("FileUtils", "failed to delete the file: " + child.getAbsolutePath());
                        allDeleted = false;
                    }
                } else if (child.isDirectory() && !deleteRecursively(child)) {
                    CrashLog.warn("FileUtils", "failed to delete the file: " + child.getAbsolutePath());
                    allDeleted = false;
                }
            }
        }
        if (file.delete()) {
            return allDeleted;
        }
        CrashLog.warn("FileUtils", "failed to delete the dir: " + file.getAbsolutePath());
        return false;
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            CrashLog.error("FileUtils", "failed to delete file: " + file.getName());
        }
    }

    /**
     * Produces "v2_" followed by the 36-character form of a random UUID.
     */
    public static String generateRandomId() {
        return "v2_" + UUID.randomUUID();
    }

    /**
     * Reads the whole file as UTF-8 and deserializes it with a new Gson into type. Empty content
     * gives null, malformed JSON throws Gson's unchecked JsonSyntaxException, and a missing or
     * unreadable file is logged and gives null.
     */
    public static Object readJsonFile(File file, Type type) throws IOException {
        if (file.exists() && file.canRead()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    bytes.write(buffer, 0, read);
                }
                return new Gson().fromJson(bytes.toString("UTF-8"), type);
            }
        } else {
            CrashLog.warn("FileUtils", "failed to get Info: exists=" + file.exists() + ", canRead=" + file.canRead());
            return null;
        }
    }

    /**
     * Uses the same layout as createArchiveName, with the local time to the second as the last
     * field. Two calls with the same category and fileId in the same second produce the same name.
     */
    public static String createTimestampedZipName(String category, String fileId) {
        return category + "@" + fileId + "@" + SystemProperties2.get("ro.build.version.ota") + "@"
                        + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
                .format(Long.valueOf(System.currentTimeMillis())) + ".zip";
    }

    /**
     * Returns true when the total length of all non-directory files under path, at any depth, is
     * strictly above limit. For example, files of 600 and 500 bytes give true with limit 1000 and
     * false with limit 1100. A root that is not a readable directory gives false.
     */
    public static boolean isDirSizeExceeded(String path, long limit) {
        File root = new File(path);
        if (root.listFiles() == null) {
            CrashLog.warn("FileUtils", "path is null!" + path);
            return false;
        }
        // Breadth-first walk: dirs queues the directories still to list and files collects
        // everything else. Subdirectories that cannot be listed add nothing.
        LinkedList dirs = new LinkedList();
        dirs.offer(root);
        LinkedList files = new LinkedList();
        while (!dirs.isEmpty()) {
            File dir = (File) dirs.poll();
            if (dir == null) {
                CrashLog.warn("FileUtils", "get null file in directory traversal!");
                return false;
            }
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    if (child.isDirectory()) {
                        dirs.offer(child);
                    } else {
                        files.offer(child);
                    }
                }
            }
        }
        long totalSize = 0;
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            totalSize += ((File) iterator.next()).length();
        }
        if (totalSize > limit) {
            return true;
        }
        return false;
    }

    /** Lists regular files down to the given directory depth. */
    public static File[] listFilesRecursively(File dir, long depth) {
        // depth counts levels starting at dir: 1 gives dir's own files, and 2 adds the files of
        // its subdirectories. A negative depth never reaches 0, so the walk goes to the bottom. A
        // file argument, depth 0 or a missing dir gives an empty array.
        if (dir.isFile() || depth == 0) {
            return new File[0];
        }
        File[] files = dir.listFiles(File::isFile);
        ArrayList result = new ArrayList();
        if (files != null) {
            result.addAll(Arrays.asList(files));
        }
        File[] subDirs = dir.listFiles(File::isDirectory);
        if (subDirs != null) {
            for (File subDir : subDirs) {
                result.addAll(Arrays.asList(listFilesRecursively(subDir, depth - 1)));
            }
        }
        return (File[]) result.toArray(new File[0]);
    }

    /**
     * Returns null only for a missing or unreadable file. An IOException during the read is
     * logged, and the bytes read so far are still decoded, so partial content can be returned.
     */
    public static String readFileToString(File file) {
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    bytes.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            CrashLog.warnWithException("FileUtils", "Failed to read file to String!", e);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Creates the file if needed, then overwrites it with Gson's UTF-8 JSON; a null value is
     * written as "null". A failed create or an unwritable file is only logged. IOException from
     * createNewFile or the write propagates.
     */
    public static void writeJsonFile(File file, Object value) throws IOException {
        if (file.exists() || file.createNewFile()) {
            if (!file.canWrite()) {
                CrashLog.warn("FileUtils", "failed to write json file.");
                return;
            }
            String json = new Gson().toJson(value);
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(json.getBytes("UTF-8"));
            }
        } else {
            CrashLog.warn("FileUtils", "failed to create json file: " + file);
        }
    }

    public static void writeStringToFile(String content, File file) {
        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            bufferedWriter.write(content);
        } catch (IOException e) {
            CrashLog.warnWithException("FileUtils", "Failed to write String to file!", e);
        }
    }

    /**
     * Adds file as the entry prefix+name and recurses into directories with the prefix extended by
     * the name and File.separator. A directory with children gets no entry of its own. An empty or
     * unlistable directory gets an explicit "name/" entry so it still appears in the archive.
     * Every entry carries comment.
     */
    private static boolean zipFileRecursively(File file, String prefix, ZipOutputStream zipOutputStream, String comment) throws IOException {
        String entryName = String.format("%s%s", prefix, file.getName());
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null && children.length > 0) {
                boolean allZipped = true;
                for (File child : children) {
                    // A child's false result is logged and remembered, and the remaining siblings
                    // are still added.
                    if (!zipFileRecursively(child, entryName + File.separator, zipOutputStream, comment)) {
                        CrashLog.warn("FileUtils", "failed to zip the file: " + child.getAbsolutePath());
                        allZipped = false;
                    }
                }
                return allZipped;
            }
            ZipEntry zipEntry = new ZipEntry(entryName + "/");
            zipEntry.setComment(comment);
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.closeEntry();
        } else {
            // The stream is opened before the try, so a missing file throws FileNotFoundException
            // before any entry is started.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            Throwable thrown = null;
            try{
                ZipEntry fileEntry = new ZipEntry(entryName);
                fileEntry.setComment(comment);
                zipOutputStream.putNextEntry(fileEntry);
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = bufferedInputStream.read(buffer, 0, 4096);
                    if (read == -1) {
                        break;
                    }
                    zipOutputStream.write(buffer, 0, read);
                }
                zipOutputStream.closeEntry();
            }catch (Throwable e){
                thrown = e;
                throw e;
            }finally {
                if(bufferedInputStream != null){
                    if(thrown != null){
                        try{
                            bufferedInputStream.close();
                        }catch (Throwable closeError){
                            thrown.addSuppressed(closeError);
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
     * Writes each input, file or whole tree, as a top-level item of a new archive, truncating any
     * existing zipFile. For example, a.txt plus a folder logs holding b.txt give the entries
     * "a.txt" and "logs/b.txt". An exception stops the writing and propagates after the stream is
     * closed, leaving a partial archive.
     */
    public static boolean zipFilesWithComment(Collection<File> files, File zipFile, String comment) throws IOException {
        ZipOutputStream zipOutputStream;
        Throwable throwable = null;
        int allZipped = 1;
        zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                if (!zipFileRecursively(file, "", zipOutputStream, comment)) {
                    allZipped = 0;
                }
            }
        } catch (Throwable e) {
            throwable = e;
            throw e;
        }finally {
            if(zipOutputStream != null){
                if(throwable != null){
                    try{
                        zipOutputStream.close();
                    }catch (Throwable closeError){
                        throwable.addSuppressed(closeError);
                    }
                }else {
                    zipOutputStream.close();
                }
            }
        }
        return allZipped != 0;
    }

    /**
     * Returns the new archive in targetDir, or null when the folder or file cannot be created, the
     * source folder cannot be listed, or an IOException occurs. After a failure past
     * createNewFile, the created file stays in targetDir. For a directory source, only its direct
     * children are passed on.
     */
    public static File zipLogFiles(String category, File targetDir, String fileId, File source) {
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            CrashLog.warn("FileUtils", "mkdirs storage log files path failed!");
            return null;
        }
        File zipFile = new File(targetDir, createTimestampedZipName(category, fileId));
        try {
            // createNewFile returns false when the name already exists, such as a second call for
            // the same category and fileId in the same second.
            if (!zipFile.createNewFile()) {
                CrashLog.debug("FileUtils", "failed to create targetZipFile!");
                return null;
            }
            if (source.isDirectory()) {
                File[] listFiles = source.listFiles();
                if (listFiles == null) {
                    CrashLog.debug("FileUtils", "srcFile is empty!");
                    return null;
                }
                JalmeNixFileUtils.writeFiles(Arrays.asList(source.listFiles()), zipFile);
            } else {
                JalmeNixFileUtils.writeFiles(Collections.singletonList(source), zipFile);
            }
            return zipFile;
        } catch (IOException e) {
            CrashLog.errorWithException("FileUtils", "failed to zip log File: ", e);
            return null;
        }
    }

    /**
     * Passes a null comment, so the entries carry no comment.
     */
    public static boolean zipFiles(Collection<File> files, File zipFile) throws IOException {
        return zipFilesWithComment(files, zipFile, null);
    }

}
