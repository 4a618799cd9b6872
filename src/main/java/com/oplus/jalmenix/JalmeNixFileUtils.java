/*
 * Zips the given files into the archive at zippath through FileUtils2.zipFiles, letting any
 * IOException reach the caller.
 */
package com.oplus.jalmenix;

import app.crash.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public final class JalmeNixFileUtils {
    public static void writeFiles(Collection<File> files, File zippath) throws IOException {
        FileUtils2.zipFiles(files, zippath);
    }
}
