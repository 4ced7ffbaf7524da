/*
 * Tests the login screen as the launcher opens it: the form itself, login by name and password or
 * by a saved token, an unticked box and a wrong password. It also covers the hidden switch between
 * the real and a test server, and servers that refuse connections or never answer. Each test
 * starts from the fresh install and process state that AppTest sets.
 */
package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import stubhost.AppHost;
import stubserver.StubServer;

public class LoginTest extends AppTest {

    @Test
    public void launcherShowsTheLoginFormOnceTheDeviceTokenArrived() {
        LoginActivity login = launchToForm();
        assertTrue(login.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_login).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_pws).getVisibility());
        // The server switch stays hidden until the developer password is typed.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.switchSite).getVisibility());
    }

    @Test
    public void withoutAMessagingTokenTheFormShowsAndLogsIn() {
        // The messaging token fetch is made to fail. The finally puts the static field back, so
        // the tests after this one get a token again.
        FirebaseMessaging.failure = new IOException("SERVICE_NOT_AVAILABLE");
        try {
            logIn("alice", "alice123");
            // The form still logs in, sending an empty device token.
            assertEquals("", calls("POST /mobile/login").get(0).get("deviceToken"));
        } finally {
            FirebaseMessaging.failure = null;
        }
    }

    @Test
    public void nameAndPasswordOpenHomeWithTheUsersPages() {
        MainActivity main = logIn("alice", "alice123");
        assertEquals("alice", calls("POST /mobile/login").get(0).get("login"));
        // The stub links the device token to the user who logged in.
        assertEquals("alice", stub.devices.get(STORAGE.deviceToken));
        ListView projects = main.findViewById(R.id.container);
        assertTrue(AppHost.idleUntil(() -> projects.getChildCount() == 4));
        assertEquals("alice", STORAGE.client_name);
    }

    @Test
    public void anUntickedBoxSendsNothing() {
        LoginActivity login = launchToForm();
        // false leaves the consent box unticked; the 500 ms wait shows that no login call goes
        // out.
        AppHost.submit(login, false, "alice", "alice123");
        idleFor(500);
        assertEquals(login.getString(R.string.login_checkbox_is_unchecked), toast());
        assertTrue(calls("POST /mobile/login").isEmpty());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aWrongPasswordIsToldAndTheFormStays() {
        LoginActivity login = launchToForm();
        AppHost.submit(login, true, "alice", "wrong");
        assertTrue(AppHost.idleUntil(() -> "Wrong login or password".equals(toast())));
        // Exactly one toast is shown for the wrong password, and the form stays usable.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.cardView).getVisibility());
        assertTrue(login.findViewById(R.id.btn_submit).isEnabled());
    }

    @Test
    public void aSecondStartLogsInByTheSavedToken() {
        logIn("alice", "alice123");
        String saved = STORAGE.getFromStorage("token", RuntimeEnvironment.getApplication());
        assertFalse(saved.isEmpty());
        // freshProcess resets only static fields, so the token saved in storage survives, and the
        // launch logs in by it without showing the form.
        freshProcess();
        LoginActivity login = (LoginActivity) AppHost.launch();
        assertTrue(AppHost.idleUntil(login::isFinishing));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.cardView).getVisibility());
        assertEquals(saved, calls("POST /mobile/login_by_token").get(0).get("token"));
        assertTrue(AppHost.next() instanceof MainActivity);
    }

    @Test
    public void anUnknownSavedTokenIsClearedAndTheFormShows() {
        // The stub does not know this token, so the launch must clear it and show the form.
        STORAGE.addToStorage("token", "forgotten", RuntimeEnvironment.getApplication());
        LoginActivity login = launchToForm();
        assertEquals("", STORAGE.getFromStorage("token", login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void developerPasswordShowsTheServerSwitchWhichMovesEveryUrl() throws Exception {
        // A second stub acts as the test server; the app is pointed at the first as real and at
        // this one as test.
        StubServer test = new StubServer(0);
        try {
            AppHost.pointAppAt(stub.url(), test.url());
            LoginActivity login = launchToForm();
            // With an empty name, the developer password only shows the switch, and no login call
            // goes out.
            AppHost.submit(login, true, "", "develop");
            CompoundButton site = login.findViewById(R.id.switchSite);
            assertEquals(View.VISIBLE, site.getVisibility());
            assertTrue(calls("POST /mobile/login").isEmpty());
            site.setChecked(true);
            assertEquals("Test", site.getText().toString());
            // Every public url_ field of STORAGE, except the url_server_ ones, must now start with
            // the test server's url.
            for (Field url : STORAGE.class.getFields()) {
                if (url.getName().startsWith("url_") && !url.getName().startsWith("url_server_")) {
                    assertTrue(url.getName(), ((String) url.get(null)).startsWith(test.url()));
                }
            }
            // Any other password hides the switch again.
            AppHost.submit(login, true, "", "user");
            assertEquals(View.INVISIBLE, site.getVisibility());

            // the next start keeps the test server, and logs in there
            freshProcess();
            // freshProcess pointed both servers at the main stub, so the test server's url is set
            // back here. The switch comes back checked, and bob's login goes only to the test
            // server.
            STORAGE.url_server_test = test.url();
            LoginActivity again = launchToForm();
            assertTrue(((CompoundButton) again.findViewById(R.id.switchSite)).isChecked());
            AppHost.submit(again, true, "bob", "bob123");
            assertTrue(AppHost.idleUntil(again::isFinishing));
            assertEquals(1, test.calls.size());
            assertTrue(calls("POST /mobile/login").isEmpty());
        } finally {
            test.stop();
        }
    }

    @Test
    public void anUnreachableServerIsRetriedWithACountdownThenTheFormShows() throws Exception {
        int closed;
        // A port is taken and freed at once, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AppHost.pointAppAt("http://127.0.0.1:" + closed, stub.url());
        // A saved token makes the launch try the unreachable server. A countdown toast runs from 5
        // to 0, six in all, and then the form stays.
        STORAGE.addToStorage("token", "saved", RuntimeEnvironment.getApplication());
        LoginActivity login = launchToForm();
        for (int count = 5; count >= 0; count--) {
            assertTrue(ShadowToast.showedToast(login.getString(R.string.time_out_error) + " (" + count + ")"));
        }
        assertEquals(6, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aServerThatNeverAnswersTimesOutAndTheFormCanBeSentAgain() throws Exception {
        // silentServer accepts connections and never answers.
        LoginActivity login = launchToForm();
        STORAGE.url_login_name = silentServer() + "/mobile/login";
        AppHost.submit(login, true, "alice", "alice123");
        // The submit button stays disabled while the call waits.
        assertFalse(login.findViewById(R.id.btn_submit).isEnabled());
        login.counter = 0; // this try is the last one
        // The button is enabled again once the call times out, after the toast ending in "(0)".
        assertTrue(AppHost.idleUntil(() -> login.findViewById(R.id.btn_submit).isEnabled()));
        assertEquals(login.getString(R.string.time_out_error) + " (0)", toast());
        assertFalse(login.isFinishing());
    }
}
