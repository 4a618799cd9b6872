/*
 * Keeps the list of files queued for upload under one key, stored as a JSON string of FileInfo
 * entries so it can be persisted as text. Reads go through parseFileInfoList, which yields an
 * empty list on null or malformed JSON, and setFileInfoList and removeFilesById write the JSON
 * back. queryFileRecords turns each file into an UploadTask, taking the business id from the
 * stored task found under the same key. parseDirectFile separately checks a config whose direct
 * field holds nested JSON.
 */
package diagnostics.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import app.typetoken.TypeToken;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import app.crash.util.CrashLog;
import app.upload.UploadTask;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * File list to be uploaded
 *
 */
public class CalLogEntity {
    public final String key;
    /**
     * JSON array of FileInfo; an empty string stands for a null list.
     */
    public String fileInfoListJson;

    public CalLogEntity(String key, String fileInfoListJson) {
        this.key = key;
        this.fileInfoListJson = fileInfoListJson;
    }

    public CalLogEntity(String key, List<FileInfo> fileInfoList) {
        // A null list is stored as an empty string rather than the text "null".
        this(key, fileInfoList != null ? new Gson().toJson(fileInfoList) : "");
    }

    private List<FileInfo> parseFileInfoList() {
        List<FileInfo> fileInfoList;
        try {
            // JsonSyntaxException extends JsonParseException, so the catch below covers both
            // malformed JSON and type mismatches.
            fileInfoList = new Gson().fromJson(fileInfoListJson, new TypeToken<List<FileInfo>>() {}.getType());
            if (fileInfoList == null) {
                CrashLog.warn("FileCollectionEntity", "get fileInfoList is null");
                return Collections.emptyList();
            }
        } catch (JsonParseException exception) {
            CrashLog.warnWithException("FileCollectionEntity", "Failed to parse fileInfoList", exception);
            return Collections.emptyList();
        }
        return fileInfoList;
    }

    /**
     * Returns the direct string only when it itself parses to a non-null DumpStateProfile; a null
     * outer object, a null profile or malformed JSON at either level gives null.
     */
    public static String parseDirectFile(String json) {
        DirectConfig directConfig;
        try {
            directConfig = new Gson().fromJson(json, DirectConfig.class);
            if (directConfig == null) {
                return null;
            }
            DumpStateProfile profile = new Gson().fromJson(directConfig.direct, DumpStateProfile.class);
            return profile != null ? directConfig.direct : null;
        } catch (JsonSyntaxException e) {
            CrashLog.error("FileCollectionEntity", "json parser error! " + e);
            return null;
        }
    }

    private UploadTask toFileRecord(CalFileEntity task, FileInfo fileInfo) {
        File file = new File(fileInfo.filePath);
        UploadTask fileRecord = new UploadTask(file);
        fileRecord.fileId = fileInfo.fileId;
        // The file id fills both fileId and logId, and the entity key fills both taskId and key.
        fileRecord.logId = fileInfo.fileId;
        fileRecord.taskId = key;
        fileRecord.key = key;
        // With no stored task under this key the business id falls back to 0.
        fileRecord.businessId = task != null ? task.businessId : 0;
        return fileRecord;
    }

    /**
     * Each file becomes a task of the stored task with the same key, whose business id it takes.
     */
    public List<UploadTask> queryFileRecords(Context context) {
        List<FileInfo> fileInfoList = parseFileInfoList();
        // One database lookup by key serves every file in the list.
        CalFileEntity oldTask = JalmeNixDatabase.getInstance(context).taskDao().getTaskById(key);
        return fileInfoList.stream().map(fileInfo -> toFileRecord(oldTask, fileInfo)).collect(Collectors.toList());
    }

    public int removeFilesById(String fileId) {
        // Keeps every file whose id differs, so all duplicates of the id are dropped; for example
        // ids a, b, a with "a" leave [b] and return 1.
        List<FileInfo> otherFileList = parseFileInfoList().stream()
            .filter(fileInfo -> isOtherFile(fileId, fileInfo))
            .collect(Collectors.toList());
        setFileInfoList(otherFileList);
        return otherFileList.size();
    }

    public static class FileInfo {
        @SerializedName(value = "file_id")
        public String fileId;
        @SerializedName(value = "file_path")
        public String filePath;

        public FileInfo(String fileId, String filePath) {
            this.fileId = fileId;
            this.filePath = filePath;
        }
    }

    /**
     * Replaces the stored JSON; null clears it to an empty string.
     */
    public void setFileInfoList(List<FileInfo> fileInfoList) {
        if (fileInfoList == null) {
            this.fileInfoListJson = "";
            return;
        }
        this.fileInfoListJson = new Gson().toJson(fileInfoList);
    }

    private static boolean isOtherFile(final String fileId, FileInfo fileInfo) {
        // Through Objects.equals a null id matches only entries whose id is also null.
        return !Objects.equals(fileInfo.fileId, fileId);
    }
}
