/*
 * Stand-in for the small http-request library's HttpRequest (stubs/, not the real library,
 * which is not served): the url, method and body of one call, and the Handler that gets its
 * answer.
 */
package com.apptakk.http_request;

/**
 * One HTTP call: the full url with its query, the method ("GET", "POST" or "DELETE") and, for a
 * POST, the body. HttpRequestTask runs it and hands the answer to a Handler.
 */
public class HttpRequest {
    String url;
    String method;
    String body;

    public HttpRequest(String url, String method) {
        this(url, method, null);
    }

    public HttpRequest(String url, String method, String body) {
        this.url = url;
        this.method = method;
        this.body = body;
    }

    /**
     * Receives the answer on the main thread, so it may touch views.
     */
    public interface Handler {
        void response(HttpResponse response);
    }
}
