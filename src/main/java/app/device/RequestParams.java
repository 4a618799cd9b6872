package app.device;

import android.content.Context;

import app.info.ApiClient;

import java.util.Map;

/**
 * The signed EAP headers of an upload call.
 */
public class RequestParams {
    /**
     * The headers are built from the body text, so pass the exact JSON that is sent.
     */
    public static Map<String, String> getParams(Context context, String bodyJson) {
        return ApiClient.signedHeaders(bodyJson);
    }
}
