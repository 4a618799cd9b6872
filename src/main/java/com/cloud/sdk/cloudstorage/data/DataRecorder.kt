/*
 * Stores upload breakpoint records and the last server config as JSON files in the app's files
 * directory. Each upload record's name is a hash of the file's absolute path, so
 * saveUploadProgress, loadUploadProgress and deleteUploadRecord all reach the same file for the
 * same path. cleanExpiredRecord uses the token and server info kept in each old record to ask the
 * service to delete that upload's server-side file.
 */
package com.cloud.sdk.cloudstorage.data

import com.cloud.sdk.cloudstorage.api.AccessToken
import com.cloud.sdk.cloudstorage.api.DeleteCacheFileService
import com.cloud.sdk.cloudstorage.api.ServerFileInfo
import com.cloud.sdk.cloudstorage.api.ServerInfo
import com.cloud.sdk.cloudstorage.upload.CloudStorageManager
import com.cloud.sdk.cloudstorage.utils.FileUtil
import com.cloud.sdk.cloudstorage.utils.MD5Utils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.util.Date

/**
 * Object initialization reads CloudStorageManager.sdkOptions.context, so those options must be set
 * before this object is first touched.
 */
internal object DataRecorder {

    /**
     * 172800000 ms is 2 × 86400000, so a record expires two days after its last modification.
     */
    private const val RECORD_VALID_DAYS_IN_MILLIS = 172800000L
    private const val CONFIG_FILENAME = "server-config"

    private val gson = Gson()
    /**
     * The server config is written here directly, outside the recorders folder, so
     * cleanExpiredRecord never scans it.
     */
    private val cacheRootDir = CloudStorageManager.sdkOptions.context.filesDir.absolutePath
    private val recorderDir = "$cacheRootDir/recorders/"

    init {
        FileUtil.ensureDirExist(recorderDir)
    }

    // Record names are the MD5 of the type joined with the reversed name; null if hashing gave nothing.
    private fun getFileName(type: String, fileName: String): String? {
        val md5 = MD5Utils
            .computeMd5("${type}_._${StringBuffer(fileName).reverse()}")
        return md5.ifEmpty { null }
    }

    /**
     * Any exception aborts the whole scan, so records after a failing one wait for the next call.
     */
    fun cleanExpiredRecord(service: DeleteCacheFileService) {
        try {
            val recordFiles = FileUtil.listRecord(recorderDir) ?: return
            for (file in recordFiles) {
                if (file.isFile && outOfDate(file)) {
                    val size = file.length().toInt()
                    val buffer = ByteArray(size)
                    file.inputStream().use { inputStream ->
                        if (inputStream.read(buffer) != 0) {
                            val strText = String(buffer)
                            val breakPointInfo = gson
                                .fromJson(strText, BreakPointInfo::class.java)
                            val fileInfo = breakPointInfo.fileInfo
                            // Gson can leave these non-null Kotlin fields null when the JSON lacks
                            // them; such records are skipped and never deleted.
                            if (breakPointInfo.accessToken == null || breakPointInfo.serverInfo == null) {
                                return@use
                            }

                            val config = ServerConfig(
                                breakPointInfo.accessToken,
                                breakPointInfo.serverInfo
                            )
                            service.request(
                                fileInfo.fileNameInServer,
                                fileInfo.absolutePath,
                                config
                            )

                            // The record is removed only after request returns; if request throws,
                            // the record stays.
                            file.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteUploadRecord(absolutePath: String) {
        val recordFileName = getFileName("upload-v2", absolutePath)
        recordFileName?.let {
            FileUtil.delete(recorderDir, it)
        }
    }

    /**
     * Returns null when hashing fails, no config file exists, or its JSON cannot be parsed.
     */
    fun loadServerConfig(): ServerConfig? {
        val configName = getFileName("config", CONFIG_FILENAME)
        if (configName != null) {
            val content = FileUtil.read(cacheRootDir, configName)
            if (content != null) {
                try {
                    val strText = String(content)
                    return gson.fromJson(strText, ServerConfig::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return null
    }

    /**
     * Returns null when no record exists for this path or its JSON is unreadable.
     */
    fun loadUploadProgress(absolutePath: String): BreakPointInfo? {
        val recordFileName = getFileName("upload-v2", absolutePath)
        if (recordFileName != null) {
            val content = FileUtil.read(recorderDir, recordFileName)
            if (content != null) {
                val text = String(content)
                try {
                    return gson.fromJson(text, BreakPointInfo::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        return null
    }


    /**
     * A new save replaces the single config file, since its name never changes.
     */
    fun saveServerConfig(serverConfig: ServerConfig) {
        val jsonText = gson.toJson(serverConfig)
        if (jsonText != null) {
            val configName = getFileName("config", CONFIG_FILENAME)
            if (configName != null) {
                FileUtil.write(cacheRootDir, configName, jsonText.toByteArray())
            }
        }
    }

    /**
     * The record is keyed by fileInfo.absolutePath, matching the key loadUploadProgress uses.
     */
    fun saveUploadProgress(serverConfig: ServerConfig, fileInfo: FileInfo) {
        val breakPointInfo = BreakPointInfo(
            serverConfig.serverInfo,
            serverConfig.accessToken, fileInfo
        )

        val jsonText = gson.toJson(breakPointInfo)
        if (jsonText != null) {
            val fileName = getFileName("upload-v2", fileInfo.absolutePath)
            if (fileName != null) {
                FileUtil.write(recorderDir, fileName, jsonText.toByteArray())
            }
        }
    }

    /**
     * Example: a record last modified at t is out of date once the current time passes t +
     * 172800000.
     */
    private fun outOfDate(file: File): Boolean {
        return file.lastModified() + RECORD_VALID_DAYS_IN_MILLIS < Date().time
    }

    data class BreakPointInfo(
        @SerializedName("serverInfo")
        val serverInfo: ServerInfo,
        @SerializedName("accessToken")
        val accessToken: AccessToken,
        @SerializedName("fileInfo")
        val fileInfo: FileInfo
    )

    data class FileInfo(
        @SerializedName("fileNameInServer") val fileNameInServer: String,
        @SerializedName("uploadId") val uploadId: String,
        @SerializedName("absolutePath") val absolutePath: String,
        @SerializedName("fileSize") val fileSize: Long,
        @SerializedName("lastModify") val lastModify: Long,
        @SerializedName("progress") val uploadProgress: Long
    ) {
        companion object {
            /**
             * Size and last-modified time are read from the file when this is called.
             */
            fun builder(
                serverFileInfo: ServerFileInfo,
                file: File,
                uploadProgress: Long
            ): FileInfo {
                return FileInfo(
                    serverFileInfo.fileNameInServer,
                    serverFileInfo.uploadId,
                    file.absolutePath,
                    file.length(),
                    file.lastModified(),
                    uploadProgress
                )
            }
        }
    }
}
