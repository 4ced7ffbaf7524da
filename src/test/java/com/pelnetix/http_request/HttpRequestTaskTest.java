package com.pelnetix.http_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sytaria.AppTest;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubhost.AppHost;

public class HttpRequestTaskTest extends AppTest {

    @Test
    public void answersKeepCodeAndBodyOnTheMainThreadAndAFailedCallIsNotA200() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Map<String, HttpResponse> answers = new ConcurrentHashMap<>();
        String[] urls = {stub.url() + "/mobile/faqs?token=none", stub.url() + "/img/symbols/none.png", "http://127.0.0.1:" + closed + "/"};
        for (String url : urls) {
            new HttpRequestTask(new HttpRequest(url, "GET"), response -> {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                answers.put(url, response);
            }).execute();
        }
        assertTrue(AppHost.idleUntil(() -> answers.size() == 3));
        assertEquals(200, answers.get(urls[0]).code);
        assertTrue(answers.get(urls[0]).body.contains("Token Error"));
        assertEquals(404, answers.get(urls[1]).code);
        assertNotEquals(200, answers.get(urls[2]).code);
    }
}
