/*
 * Stand-in for the small http-request library's HttpResponse (stubs/, not the real library,
 * which is not served).
 */
package com.apptakk.http_request;

/**
 * The status code and body of an answer. Error answers keep their code and body; a call that
 * never got an answer has code -1 and the failure's text as body.
 */
public class HttpResponse {
    public int code;
    public String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
