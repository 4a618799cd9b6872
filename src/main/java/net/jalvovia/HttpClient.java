/*
 * Single-call contract turning RequestParams into an HttpResponse; OkHttpExecutor implements it.
 */
package net.jalvovia;

public interface HttpClient {
    HttpResponse execute(RequestParams params);
}
