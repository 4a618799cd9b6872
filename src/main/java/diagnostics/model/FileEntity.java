/*
 * Gson model describing one file: name, size, parent directory, whether it is readable and its
 * modification time. The time is kept as a string and written under the lowercase JSON key
 * "modifytime".
 */
package diagnostics.model;

import com.google.gson.annotations.SerializedName;

public class FileEntity {

    @SerializedName(value = "name")
    public String name;
    @SerializedName(value = "size")
    public long size;
    @SerializedName(value = "parentDir")
    public String parentDir;
    @SerializedName(value = "readable")
    public boolean readable;
    @SerializedName(value = "modifytime")
    public String modifyTime;

    public FileEntity(String name, long size, String parentDir, boolean readable, String modifyTime) {
        this.name = name;
        this.size = size;
        this.parentDir = parentDir;
        this.readable = readable;
        this.modifyTime = modifyTime;
    }
}
