/*
 * LogFileUploader.init passes the cloud-storage host to the SDK options, and enqueue starts
 * nothing unless enabled is true.
 */
package uploader;

/**
 * Settings of the log uploader.
 */
public class UploaderConfig {
    private String cloudStorageHost;
    private String eapHost;
    /**
     * False by default, so enqueue refuses every request until setEnabled(true) is called.
     */
    private boolean enabled;
    private String region;

    public String getCloudStorageHost() {
        return cloudStorageHost;
    }

    public void setCloudStorageHost(String cloudStorageHost) {
        this.cloudStorageHost = cloudStorageHost;
    }

    public void setEapHost(String eapHost) {
        this.eapHost = eapHost;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
