/*
 * Gson model of a command with a numeric flag, an integer type and an output file name. Equality
 * and hashing cover all four fields, so two commands match only when flag, command text, type and
 * file name all agree.
 */
package diagnostics.model;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class LogCommand {
    @SerializedName(value = "flag")
    public long flag;
    @SerializedName(value = "command")
    public String command;
    @SerializedName(value = "type")
    public int type;
    @SerializedName(value = "fileName")
    public String fileName;

    public LogCommand(long flag, String command, int type, String fileName) {
        this.flag = flag;
        this.command = command;
        this.type = type;
        this.fileName = fileName;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        LogCommand that = (LogCommand) object;
        // A null command or file name matches only another null.
        return Objects.equals(command, that.command) && Objects.equals(fileName, that.fileName)
            && (type == that.type) && (flag == that.flag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(command, type, flag, fileName);
    }

    @Override
    public String toString() {
        return "AnrExtEntity{" + "flag=" + flag + ", command='" + command + '\'' + ", type=" + type + ", fileName='"
            + fileName + '\'' + '}';
    }
}
