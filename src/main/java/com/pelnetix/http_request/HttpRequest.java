package com.pelnetix.http_request;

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
