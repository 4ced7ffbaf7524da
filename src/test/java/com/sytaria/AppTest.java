package com.sytaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    @Before
    public void freshInstall() throws Exception {
        stub = new StubServer(0);
        freshProcess();
    }

    @After
    public void stopServer() {
        stub.stop();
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
