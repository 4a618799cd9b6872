/*
 * Plain holder for one HTTP result: a status or internal error code, a message, a body and the
 * request that produced it. OkHttpExecutor fills it in. toString pretty-prints the whole object as
 * JSON through Gson, nested request included, building a new Gson on each call.
 */
package net.jalvovia;

import com.google.gson.GsonBuilder;

public class HttpResponse {
    private String body;
    private int code;
    private String message;
    private RequestParams request;

    public String getBody() {
        return this.body;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public RequestParams getRequest() {
        return this.request;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRequest(RequestParams request) {
        this.request = request;
    }

    @Override
    public String toString() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }
}
