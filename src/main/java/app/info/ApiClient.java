/*
 * Builds and sends signed HTTP requests to one fixed URL. send hands a task to TaskDispatcher;
 * inside it buildRequest pairs the params map with headers from signedHeaders, the transport
 * executes the request and the Callback receives the response. signedHeaders reads static state
 * set elsewhere (AppPackage.packageName and the AnrExtEntry fields), so those must be set before
 * the first request or their headers carry null.
 */
package app.info;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import core.AnrExtEntry;
import com.cloud.sdk.cloudstorage.utils.RSAUtil;
import app.crash.util.TaskDispatcher;
import net.jalvovia.HttpClient;
import net.jalvovia.HttpResponse;
import net.jalvovia.OkHttpExecutor;
import net.jalvovia.RequestParams;

/**
 * api client
 */
public class ApiClient {
    private String path;
    private HttpClient transport;

    public interface Callback {
        void onResponse(HttpResponse response);
    }

    public ApiClient(String path) {
        this.path = path;
        transport = OkHttpExecutor.getInstance();
    }

    /**
     * The signed body is Gson's JSON of the same map that buildRequest passes to setParams, so the
     * signature covers exactly these parameters.
     */
    private Map<String, String> buildHeaders(Map<String, String> params) {
        return signedHeaders(new Gson().toJson(params));
    }

    /**
     * The signed headers over the given JSON body (also used by the upload calls).
     */
    public static Map<String, String> signedHeaders(String body) {
        Map<String, String> headers = new HashMap<>();
        String rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnWz8xMRTTVD1UZGIyMnRVvH7m6cLilOINL6Cq5A+aTSiWS5n/oKp008iIRYHI9epjIEl0LLXmLWZK9ihbQHmtbFwsBhuYMfLwJuVMHT5uWmm0k3u1QjT4HL6cKApMy0z+jdC2J1nqhqVpMDsWROOhF91VKvvJ31NCwaFUHOEloxee4HCh6FU9b1yxBTBBDlz+GtGkRtbiGdH2a4xVF9CYayAPZSWHUKk7vp4dv8Ah3eNFPA4StCI/QQl4iEJpgAETTeoo0cwhgO+uFy8pbxI2On2mru/TlvOxxsqBa7sQWnD3BcAkBdEg+z5C2z3n0ua5Nw+7Ac8Pbx0eTPftIw66QIDAQAB";
        // The device id is RSA-encrypted with the embedded public key, and this one ciphertext
        // feeds the imei and duid headers and the signature.
        String deviceId = RSAUtil.INSTANCE.encrypt(DumpStateProfile.getDeviceId(), rsa);
        String timestamp = String.valueOf(System.currentTimeMillis());

        headers.put("imei", deviceId);
        headers.put("duid", deviceId);
        headers.put("timestamp", timestamp);
        headers.put("model", Build.MODEL);
        headers.put("otaVersion", AnrExtEntry.otaVersion);
        headers.put("androidVersion", Build.VERSION.RELEASE);
        headers.put("osVersion", AnrExtEntry.osVersion);
        headers.put("pkgName", AppPackage.packageName);
        headers.put("sdkVersion", "2.0.12");
        // The signature reuses the deviceId and timestamp already placed in the headers; computing
        // either again here would make the signature disagree with its own headers.
        headers.put("sign", Signer.sign(body, deviceId, timestamp));
        headers.put("signVersion", "v2.0");
        headers.put("apiVersion", "V1");
        headers.put("region", AnrExtEntry.region);
        headers.put("Content-Type", "application/json; charset=UTF-8");
        return headers;
    }

    private RequestParams buildRequest(String url, Map<String, String> params) {
        RequestParams request = new RequestParams(url);
        request.setHeaders(buildHeaders(params));
        request.setParams(params);
        return request;
    }

    /**
     * The request and the callback run inside the task given to TaskDispatcher.execute. The
     * callback receives whatever execute returns.
     */
    public void send(Callback callback, Map<String, String> params) {
        // The params map is read only when the task runs, so changes made to it after send returns
        // but before the task starts are sent and signed.
        TaskDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(
                        transport.execute(buildRequest(path, params))
                );
            }
        });
    }
}
