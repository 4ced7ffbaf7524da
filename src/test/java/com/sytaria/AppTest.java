package com.sytaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubhost.AppHost;
import stubserver.StubServer;

/**
 * Each test starts with a fresh install pointed at the stub server; the app's static state is
 * set back to what a new process has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer stub;
    /** The calls that the servers of pageServer got. */
    protected final AtomicInteger pageCalls = new AtomicInteger();
    private final List<Closeable> servers = new ArrayList<>();

    @Before
    public void freshInstall() throws Exception {
        stub = new StubServer(0);
        freshProcess();
    }

    @After
    public void stopServer() throws IOException {
        stub.stop();
        for (Closeable server : servers) {
            server.close();
        }
    }

    /** A server that takes connections and never answers, as a hung one does; its url. */
    protected String silentServer() throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.add(socket);
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** A server that answers every call with this status and an HTML page, as a captive portal does; its url. */
    protected String pageServer(int status) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign in to the network</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            pageCalls.incrementAndGet();
        });
        server.start();
        servers.add(() -> server.stop(0));
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the servers of pageServer got this many calls, and a while on for the answers. */
    protected void awaitPageCalls(int count) {
        assertTrue(AppHost.idleUntil(() -> pageCalls.get() >= count));
        idleFor(300);
    }

    /** The live threads of Volley's request queues. */
    protected static Set<Thread> volleyThreads() {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getClass().getName().startsWith("com.android.volley."))
                .forEach(found::add);
        return found;
    }

    /** The app's static state as a new process has it; what the app stored stays. */
    protected void freshProcess() {
        STORAGE.json_login = "";
        STORAGE.token = "";
        STORAGE.deviceToken = null;
        STORAGE.notificationProject = "";
        STORAGE.client_name = "";
        STORAGE.site = "Real";
        AppHost.pointAppAt(stub.url(), stub.url());
    }

    /** Launches the app and waits for its login form. */
    protected LoginActivity launchToForm() {
        return launchToForm(new Bundle());
    }

    /** Launches the app with these extras, as a tap on a notification does, and waits for its login form. */
    protected LoginActivity launchToForm(Bundle extras) {
        LoginActivity login = (LoginActivity) AppHost.launch(extras);
        assertTrue(AppHost.idleUntil(() -> login.findViewById(R.id.cardView).isShown()));
        return login;
    }

    /** Logs in from the launcher and returns the main screen that opens. */
    protected MainActivity logIn(String name, String password) {
        return logIn(name, password, new Bundle());
    }

    /** Logs in after a launch with these extras and returns the main screen that opens. */
    protected MainActivity logIn(String name, String password, Bundle extras) {
        LoginActivity login = launchToForm(extras);
        AppHost.submit(login, true, name, password);
        assertTrue(AppHost.idleUntil(login::isFinishing));
        return (MainActivity) AppHost.next();
    }

    /** The fragment shown in the main screen's container, once it is of the given type. */
    protected static <T extends Fragment> T shown(FragmentActivity main, Class<T> type) {
        assertTrue(AppHost.idleUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment));
    }

    /** Picks Settings or FAQ in the More popup of the main screen. */
    protected static void fromMore(MainActivity main, int item) {
        main.findViewById(R.id.navigation_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /** The parameters of each call of the given kind, e.g. "POST /mobile/login", that the stub got. */
    protected List<Map<String, String>> calls(String call) {
        List<Map<String, String>> found = new ArrayList<>();
        stub.calls.stream().filter(c -> c.get("call").equals(call)).forEach(found::add);
        return found;
    }

    /** Runs the main looper for a while, for checks that nothing happens. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
