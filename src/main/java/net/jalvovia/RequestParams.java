/*
 * Mutable description of one request for HttpClient: a URL, a parameter map, a header map and a
 * type. OkHttpExecutor reads type 0 as GET and any other value as POST. The constructor sets type
 * 1, so a new instance is a POST, and records its wall-clock creation time.
 */
package net.jalvovia;

import java.util.Map;

public class RequestParams {
    private final long createdAt;

    private Map<String, String> params;
    private Map<String, String> headers;
    private int    type;
    private String url;

    public Map<String, String> getParams()  { return params;  }
    public Map<String, String> getHeaders() { return headers; }
    public int    getType()                 { return type;    }
    public String getUrl()                  { return url;     }

    public void setParams(Map<String, String> params)   { this.params  = params;  }
    public void setHeaders(Map<String, String> headers) { this.headers = headers; }

    public RequestParams(String url) {
        this.type      = 1;
        this.url       = url;
        this.createdAt = System.currentTimeMillis();
    }
}
