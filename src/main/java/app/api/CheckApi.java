package app.api;

import com.oplus.fileuploader.api.CrashAnrResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The EAP server's upload calls: which files it wants, and the key of each finished upload.
 */
public interface CheckApi {
    /**
     * Shared with CloudApi, so both upload modes post to the same paths on the EAP host.
     */
    String CHECK_PATH = "/v1/upload/check";
    String COMPLETE_PATH = "/v1/upload/complete";

    /**
     * Asks the server which files of the request it wants uploaded.
     */
    @POST(CHECK_PATH)
    Call<CrashAnrResponse> check(@HeaderMap Map<String, String> headers, @Body CheckRequest request);

    @POST(COMPLETE_PATH)
    Call<UploadCompleteResponse> reportUploadComplete(@HeaderMap Map<String, String> headers, @Body ReportRequest request);
}
