package app.api;

import app.upload.UploadTask;

import java.util.List;

/**
 * Body of the check: the network now and the one the upload asks for, and the files.
 */
public class CheckRequest {
    public int currentNetwork;
    public int requestedNetwork;
    public List<UploadTask> files;

    /**
     * The caller's list is stored as is, so changes made to it before the call is sent show in the
     * body.
     */
    public CheckRequest(int currentNetwork, int requestedNetwork, List<UploadTask> files) {
        this.currentNetwork = currentNetwork;
        this.requestedNetwork = requestedNetwork;
        this.files = files;
    }
}
