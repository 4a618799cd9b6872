package net.jalvovia;

import g2.e_2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import log.LogUtil;
import y5.b0_2;
import y5.c0_2;
import y5.d0_2;
import y5.e0_2;
import y5.k_2;
import y5.u_2;
import y5.v_2;
import y5.z_2;

/**
 * Shared singleton so all requests reuse one client and its connection pool.
 */
public class OkHttpExecutor implements HttpClient {
    private static OkHttpExecutor instance = new OkHttpExecutor();
    /**
     * Pool keeps up to 5 idle connections, each for 5 seconds.
     */
    private final z_2 client = new z_2.a_2().d(new k_2(5, 5, TimeUnit.SECONDS)).b();

    private OkHttpExecutor() {}

    /**
     * Returns the URL unchanged when map is null; otherwise each entry is appended as a query
     * parameter.
     */
    private String buildUrl(Map<String, String> map, v_2 httpUrl) {
        String strMainUrl =
                httpUrl.toString();
        v_2.a_2 urlBuilder =
                httpUrl.k();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                urlBuilder.b(entry.getKey(), entry.getValue());
            }
            strMainUrl =
                    urlBuilder.c().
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
            v_2 httpUrl =
                    v_2.m(url);
            // A null parse result means the URL could not be parsed, which is reported as code
            // 1001 without sending anything.
            if (httpUrl != null) {
                String strMainUrl = buildUrl(reqParams, httpUrl);
                b0_2.a_2 newBuilder = new b0_2.a_2();
                if (headers != null) {
                    newBuilder.f(
                            u_2.d(
                                    headers));
                }
                return executeRequest(newBuilder.q(strMainUrl).b().a());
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
        // Params are serialised into the body and sent with no media type, encoded with the
        // platform default charset.
        String postData = new e_2().t(requestParams.getParams());
        LogUtil.debug("OkHttpUtil", "doPost content=" + postData);
        HttpResponse httpResponse = new HttpResponse();
        try {
            b0_2.a_2 newBuilder = new b0_2.a_2();
            c0_2 requestBody = c0_2.create(
                    null,
                    postData.getBytes(
                        Charset.defaultCharset()));
            if (headers != null) {
                newBuilder.f(
                        u_2.d(
                                headers));
            }
            b0_2 request = newBuilder.q(url).h(requestBody).a();
            return executeRequest(request);
        } catch (Exception e) {
            httpResponse.setCode(1000);
            httpResponse.setMessage(e.toString());
            return httpResponse;
        }
    }

    /**
     * Never returns null; an IOException becomes code 1000 while other throwables are rethrown
     * after closing the response.
     */
    private HttpResponse executeRequest(b0_2 request) {
        d0_2 response = null;
        HttpResponse httpResponse = new HttpResponse();
        try {
            LogUtil.info("OkHttpUtil", "execute() end: request = " + request.toString());
            response = this.client.c(request).b();
            LogUtil.info("OkHttpUtil", "execute() end: res = " + response);
            // The body is only read for successful statuses; a missing body is recorded as the
            // text "NULL".
            if (response.l0()) {
                e0_2 entity = response.a();
                String responseBody;
                if (entity == null) {
                    responseBody = "NULL";
                } else {
                    responseBody = entity.x();
                }
                LogUtil.info("OkHttpUtil", "execute() end: responseBody = " + responseBody);
                httpResponse.setBody(responseBody);
            }
            // For non-success replies the code and message are still filled in from the server.
            httpResponse.setCode(response.k());
            httpResponse.setMessage(response.m0());
            // A failure to close overwrites the server status with 1000 and clears the body.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    httpResponse.setCode(1000);
                    httpResponse.setMessage(e.toString());
                    httpResponse.setBody("");
                }
            }
        } catch (IOException e2) {
            httpResponse.setCode(1000);
            httpResponse.setMessage(e2.toString());
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e3) {
                    httpResponse.setCode(1000);
                    httpResponse.setMessage(e3.toString());
                    httpResponse.setBody("");
                }
            }
        } catch (Throwable th) {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e4) {
                    httpResponse.setCode(1000);
                    httpResponse.setMessage(e4.toString());
                    httpResponse.setBody("");
                }
            }
            throw th;
        }
        return httpResponse;
    }

    @Override
    public HttpResponse execute2(RequestParams requestParams) {
        // Any type other than 0 is sent as POST.
        HttpResponse httpResponse = requestParams.getType() == 0
                    ? doGet(requestParams)
                    : doPost(requestParams);
        // The request is attached to every response, including local failures.
        httpResponse.setRequest(requestParams);
        return httpResponse;
    }

    public static OkHttpExecutor getInstance() {
        return instance;
    }
}
