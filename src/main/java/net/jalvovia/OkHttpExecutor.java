/*
 * Singleton HttpClient built on one shared OkHttpClient. execute picks GET for type 0 and POST for
 * any other type. GET adds the params as query parameters, and POST sends them as a JSON body.
 * Both paths end in executeRequest, which runs the call synchronously on the caller's thread. GET
 * and POST turn exceptions into code 1000 with the exception text, or 1001 for an unparsable GET
 * URL.
 */
package net.jalvovia;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.crash.util.CrashLog;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpExecutor implements HttpClient {
    private static OkHttpExecutor instance = new OkHttpExecutor();
    /**
     * Shared so every request reuses one pool and dispatcher. ConnectionPool(5, 5, SECONDS) keeps
     * at most 5 idle connections, each evicted after 5 idle seconds.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().connectionPool(new ConnectionPool(5, 5, TimeUnit.SECONDS)).build();

    private OkHttpExecutor() {}

    /**
     * Returns the URL text unchanged when map is null. Otherwise each entry is appended as an
     * encoded query parameter, e.g. a URL with query a=1 plus entry b=2 ends in ?a=1&b=2.
     */
    private String buildUrl(Map<String, String> map, HttpUrl httpUrl) {
        String strMainUrl =
                httpUrl.toString();
        HttpUrl.Builder urlBuilder =
                httpUrl.newBuilder();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            strMainUrl =
                    urlBuilder.build().
                            toString();
        }
        return strMainUrl;
    }

    private HttpResponse doGet(RequestParams requestParams) {
        String url = requestParams.getUrl();
        Map<String, String> headers = requestParams.getHeaders();
        Map<String, String> reqParams = requestParams.getParams();
        HttpResponse httpResponse = new HttpResponse();
        try {
            // HttpUrl.parse returns null for malformed or non-http(s) URLs, which are reported as
            // code 1001.
            HttpUrl httpUrl =
                    HttpUrl.parse(url);
            if (httpUrl != null) {
                String strMainUrl = buildUrl(reqParams, httpUrl);
                Request.Builder newBuilder = new Request.Builder();
                if (headers != null) {
                    // Headers.of throws on null or invalid names and values, and the catch below
                    // turns that into code 1000.
                    newBuilder.headers(Headers.of(
                                    headers));
                }
                return executeRequest(newBuilder.url(strMainUrl).get().build());
            }
            httpResponse.setCode(1001);
            httpResponse.setMessage("Parse url failed");
            return httpResponse;
        } catch (Exception e) {
            httpResponse.setCode(1000);
            httpResponse.setMessage(e.toString());
            return httpResponse;
        }
    }

    private HttpResponse doPost(RequestParams requestParams) {
        String url = requestParams.getUrl();
        Map<String, String> headers = requestParams.getHeaders();
        // A null params map serialises as the JSON text null. The body is created with no media
        // type, so any Content-Type must come from the headers.
        String postData = new Gson().toJson(requestParams.getParams());
        CrashLog.debug("OkHttpUtil", "doPost content=" + postData);
        HttpResponse httpResponse = new HttpResponse();
        try {
            Request.Builder newBuilder = new Request.Builder();
            RequestBody requestBody = RequestBody.create(
                    null,
                    postData.getBytes(
                        Charset.defaultCharset()));
            if (headers != null) {
                newBuilder.headers(Headers.of(
                                headers));
            }
            // A malformed url makes Request.Builder.url throw IllegalArgumentException, caught
            // below as code 1000.
            return executeRequest(newBuilder.url(url).post(requestBody).build());
        } catch (Exception e) {
            httpResponse.setCode(1000);
            httpResponse.setMessage(e.toString());
            return httpResponse;
        }
    }

    private HttpResponse executeRequest(Request request) {
        Response response = null;
        HttpResponse httpResponse = new HttpResponse();
        try {
            CrashLog.info("OkHttpUtil", "execute() end: request = " + request.toString());
            // Blocking call, so it must not run on the Android main thread.
            response = this.client.newCall(request).execute();
            CrashLog.info("OkHttpUtil", "execute() end: res = " + response);
            // Only 2xx responses get a body, and a missing body is stored as the text NULL. Other
            // statuses leave the body null but still record code and message.
            if (response.isSuccessful()) {
                ResponseBody entity = response.body();
                String responseBody;
                if (entity == null) {
                    responseBody = "NULL";
                } else {
                    // string() reads the whole body into memory and can be consumed only once.
                    responseBody = entity.string();
                }
                CrashLog.info("OkHttpUtil", "execute() end: responseBody = " + responseBody);
                httpResponse.setBody(responseBody);
            }
            httpResponse.setCode(response.code());
            httpResponse.setMessage(response.message());
            // Closing returns the connection to the pool. A close failure overrides the result
            // with code 1000 and an empty body.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    httpResponse.setCode(1000);
                    httpResponse.setMessage(e.toString());
                    httpResponse.setBody("");
                }
            }
        } catch (IOException e) {
            httpResponse.setCode(1000);
            httpResponse.setMessage(e.toString());
            if (response != null) {
                try {
                    response.close();
                } catch (Exception closeException) {
                    httpResponse.setCode(1000);
                    httpResponse.setMessage(closeException.toString());
                    httpResponse.setBody("");
                }
            }
        } catch (Throwable th) {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception closeException) {
                    httpResponse.setCode(1000);
                    httpResponse.setMessage(closeException.toString());
                    httpResponse.setBody("");
                }
            }
            throw th;
        }
        return httpResponse;
    }

    @Override
    public HttpResponse execute(RequestParams requestParams) {
        // Type 0 is GET. The RequestParams constructor sets type 1, so POST is what a new instance
        // gets.
        HttpResponse httpResponse = requestParams.getType() == 0
                    ? doGet(requestParams)
                    : doPost(requestParams);
        // Attaches the original request so callers and toString can see what produced this
        // response.
        httpResponse.setRequest(requestParams);
        return httpResponse;
    }

    public static OkHttpExecutor getInstance() {
        return instance;
    }
}
