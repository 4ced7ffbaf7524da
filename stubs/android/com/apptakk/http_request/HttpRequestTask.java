/*
 * Stand-in for the small http-request library's HttpRequestTask (stubs/, not the real library,
 * which is not served): it sends the call with HttpURLConnection.
 */
package com.apptakk.http_request;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs an HttpRequest off the main thread with HttpURLConnection and calls the handler with the
 * answer on the main thread.
 */
public class HttpRequestTask extends AsyncTask<Void, Void, HttpResponse> {
    private final HttpRequest request;
    private final HttpRequest.Handler handler;

    public HttpRequestTask(HttpRequest request, HttpRequest.Handler handler) {
        this.request = request;
        this.handler = handler;
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            // A space in the url goes out percent-encoded, as a device's connection sends it.
            connection = (HttpURLConnection) new URL(request.url.replace(" ", "%20")).openConnection();
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (request.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Error answers (4xx, 5xx) carry their body in the error stream.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return new HttpResponse(code, body.toString("UTF-8"));
        } catch (IOException e) {
            return new HttpResponse(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        handler.response(response);
    }
}
