/*
 * Holds file helpers keyed by a directory and a name: write creates the directory first, and read
 * returns null when no regular file is there.
 */
package com.cloud.sdk.cloudstorage.utils

import java.io.File

object FileUtil {

    fun ensureDirExist(dir: String) {
        File(dir).mkdirs()
    }

    fun listRecord(dir: String): Array<File>? = File(dir).listFiles()

    fun read(dir: String, name: String): ByteArray? {
        val file = File(dir, name)
        return if (file.isFile) file.readBytes() else null
    }

    fun write(dir: String, name: String, bytes: ByteArray) {
        ensureDirExist(dir)
        File(dir, name).writeBytes(bytes)
    }

    fun delete(dir: String, name: String) {
        File(dir, name).delete()
    }

    /**
     * The file name with its middle masked, for logs.
     */
    fun mosaicEAPLogFileName(path: String): String {
        val name = File(path).name
        // Names of eight or fewer characters are masked entirely, so "log.txt" logs as "****",
        // while "crash_report.txt" keeps four characters at each end as "cras****.txt".
        return if (name.length <= 8) "****" else name.take(4) + "****" + name.takeLast(4)
    }
}
