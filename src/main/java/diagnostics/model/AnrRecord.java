/*
 * Gson model of one log file record: its path, time, type, id and the apps it concerns. The apps
 * are held as a JSON array of ExceptionLogItem in pkgNameAndVersion. The list constructor
 * serializes items into that field, and parsePackageInfos turns it back into a list, giving an
 * empty list rather than null when the JSON is malformed or decodes to nothing.
 */
package diagnostics.model;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import app.typetoken.TypeToken;

import app.crash.util.CrashLog;

/**
 * Log file entry with the package infos it belongs to
 *
 */
public class AnrRecord {
    @SerializedName(value = "filePath")
    public String filePath;
    /**
     * The JSON key is "timeStampMills" while the field is timeStampMillis, so stored data must
     * keep that key.
     */
    @SerializedName(value = "timeStampMills")
    public long timeStampMillis;
    /**
     * Holds a JSON array of ExceptionLogItem, not a plain name and version.
     */
    @SerializedName(value = "pkgNameAndVersion")
    public String pkgNameAndVersion;
    @SerializedName(value = "logType")
    public String logType;
    @SerializedName(value = "fileId")
    public String fileId;

    public AnrRecord() {
    }

    public List<ExceptionLogItem> parsePackageInfos() {
        Type type = new TypeToken<List<ExceptionLogItem>>() {}.getType();
        List<ExceptionLogItem> packageInfoList;
        try {
            byte[] contentBuffer = pkgNameAndVersion.getBytes(StandardCharsets.UTF_8);
            String jsonString = new String(contentBuffer, StandardCharsets.UTF_8);
            packageInfoList = new Gson().fromJson(jsonString, type);
        } catch (JsonSyntaxException ex) {
            CrashLog.warn("LogFileEntity", "json transform error:" + pkgNameAndVersion);
            packageInfoList = null;
        }
        // Never returns null: a parse failure or a JSON null both become an immutable empty list.
        return packageInfoList == null ? Collections.emptyList() : packageInfoList;
    }

    public AnrRecord(String filePath, List<ExceptionLogItem> itemList, String logType, long timeStampMills,
        String fileId) {
        // Serializes the item list to JSON and delegates, so both constructors end in the same
        // stored string form.
        this(filePath, new Gson().toJson(itemList), logType, timeStampMills, fileId);
    }

    public AnrRecord(String filePath, String pkgNameAndVersions, String logType, long timeStampMills, String fileId) {
        this.filePath = filePath;
        this.pkgNameAndVersion = pkgNameAndVersions;
        this.logType = logType;
        this.timeStampMillis = timeStampMills;
        this.fileId = fileId;
    }

    public File getFile() {
        // Builds the File from the stored path only; it does not check that the file exists.
        return new File(filePath);
    }

    @Override
    public String toString() {
        return "LogFileEntity{" + "fileId='" + fileId + '\'' + ", filePath='" + filePath + '\''
            + ", pkgNameAndVersion='" + pkgNameAndVersion + '\'' + ", logType=" + logType + ", timeStampMills="
            + timeStampMillis + '}';
    }
}
