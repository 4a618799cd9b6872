package app.api;

import com.oplus.fileuploader.api.CrashAnrResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The same calls as CheckApi, for upload mode "m1" (Retrofit interfaces cannot extend each other).
 */
public interface CloudApi {
    /**
     * The paths come from CheckApi, so changing one there changes it for both modes.
     */
    @POST(CheckApi.CHECK_PATH)
    Call<CrashAnrResponse> check(@HeaderMap Map<String, String> headers, @Body CheckRequest request);

    /**
     * Same body and reply types as CheckApi, so callers can treat both modes alike.
     */
    @POST(CheckApi.COMPLETE_PATH)
    Call<UploadCompleteResponse> reportUploadComplete(@HeaderMap Map<String, String> headers, @Body ReportRequest request);
}
