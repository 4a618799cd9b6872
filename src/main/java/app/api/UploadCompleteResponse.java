package app.api;

/**
 * Reply of the upload-complete report.
 */
public class UploadCompleteResponse {
    /**
     * Filled from the reply; a reply without a code leaves it 0.
     */
    public int code;

    @Override
    public String toString() {
        return "UploadCompleteResponse{code=" + code + "}";
    }
}
