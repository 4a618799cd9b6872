package app.upload;

/**
 * A package that an uploaded log belongs to.
 */
public class UploadTaskItem {
    public String packageName;
    public String versionName;
    public long versionCode;

    /**
     * A long, so version codes with a major part in the high 32 bits fit.
     */
    public UploadTaskItem(String packageName, String versionName, long versionCode) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }
}
