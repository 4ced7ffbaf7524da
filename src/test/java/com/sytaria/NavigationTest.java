/*
 * Covers how the main screen switches screens and how failed, expired or late server answers are
 * handled. Tests log in and click bottom navigation items or go through the More popup with
 * fromMore, then check the fragment in nav_host_fragment with shown. Sessions are exercised by
 * changing STORAGE.token or the stub's tokenLifetimeMillis. Odd answers are produced by pointing
 * STORAGE URLs at pageServer, whose calls awaitPageCalls waits for. openAndLeave opens a screen
 * and returns home at once, so the answer arrives after its screen is gone.
 */
package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;

import com.sytaria.ui.calculator.CalculatorFragment;
import com.sytaria.ui.cards.CardsFragment;
import com.sytaria.ui.faq.FaqFragment;
import com.sytaria.ui.home.HomeFragment;
import com.sytaria.ui.search.SearchFragment;
import com.sytaria.ui.settings.SettingsFragment;
import com.sytaria.ui.videos.VideosFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubhost.AppHost;

public class NavigationTest extends AppTest {

    @Test
    public void bottomNavigationAndTheMorePopupReplaceTheScreen() {
        MainActivity main = logIn("alice", "alice123");
        shown(main, HomeFragment.class);
        main.findViewById(R.id.navigation_search).performClick();
        shown(main, SearchFragment.class);
        main.findViewById(R.id.navigation_video).performClick();
        shown(main, VideosFragment.class);
        main.findViewById(R.id.navigation_calc).performClick();
        shown(main, CalculatorFragment.class);
        main.findViewById(R.id.navigation_home).performClick();
        shown(main, HomeFragment.class);

        main.findViewById(R.id.navigation_more).performClick();
        // The More menu is a popup window reached through the application shadow, and choosing an
        // item in it closes it.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(more.isShowing());
        more.getContentView().findViewById(R.id.navigation_settings).performClick();
        shown(main, SettingsFragment.class);
        assertFalse(more.isShowing());
        fromMore(main, R.id.navigation_faq);
        shown(main, FaqFragment.class);
    }

    @Test
    public void withoutALoginTheMainScreenSendsTheUserToLogin() {
        // Built without going through logIn, the main activity finishes itself and the login
        // screen starts next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertTrue(AppHost.next() instanceof LoginActivity);
    }

    @Test
    public void anOpenProjectOpensItsCardsAndALockedOneIsDisabled() {
        MainActivity main = logIn("alice", "alice123");
        ListView projects = main.findViewById(R.id.container);
        // Four projects are listed; the fourth is locked and its button disabled.
        assertTrue(AppHost.idleUntil(() -> projects.getChildCount() == 4));
        Button locked = projects.getChildAt(3).findViewById(R.id.btn_project);
        assertEquals("VIP Signals", locked.getText().toString());
        assertFalse(locked.isEnabled());
        Button gold = projects.getChildAt(1).findViewById(R.id.btn_project);
        assertEquals("Gold Room", gold.getText().toString());
        gold.performClick();
        shown(main, CardsFragment.class);
        // Opening a project stores its page key and sends that key as the page parameter of the
        // ideas request.
        assertEquals("gold", STORAGE.project_for_cards);
        assertEquals("gold", calls("GET /mobile/master_ideas").get(0).get("page"));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallRepeatedOnce() throws Exception {
        MainActivity main = logIn("alice", "alice123");
        String old = STORAGE.token;
        // A 300 ms token lifetime followed by a 400 ms sleep leaves the current token expired
        // before the videos request is made.
        stub.tokenLifetimeMillis = 300;
        Thread.sleep(400);
        main.findViewById(R.id.navigation_video).performClick();
        ListView videos = shown(main, VideosFragment.class).getView().findViewById(R.id.listView);
        assertTrue(AppHost.idleUntil(() -> videos.getCount() == 2));
        // Two calls are recorded: the first carries the expired token, then the token is renewed
        // and the same request is sent once more with the new one.
        assertEquals(2, calls("GET /mobile/videos").size());
        assertEquals(old, calls("GET /mobile/videos").get(0).get("token"));
        assertEquals(STORAGE.token, calls("GET /mobile/videos").get(1).get("token"));
        assertFalse(old.equals(STORAGE.token));
    }

    @Test
    public void aBadTokenIsClearedAndLoginOpens() {
        MainActivity main = logIn("alice", "alice123");
        // An invalid token is not renewed like an expired one: the stored token is emptied, main
        // finishes and login opens.
        STORAGE.token = "bad";
        main.findViewById(R.id.navigation_search).performClick();
        assertTrue(AppHost.idleUntil(main::isFinishing));
        assertEquals("", STORAGE.token);
        assertTrue(AppHost.next() instanceof LoginActivity);
    }

    /** Opens a screen by its menu item or project button, and goes home before anything it asked for came back. */
    private static void openAndLeave(MainActivity main, int item) {
        // The FAQ item only exists in the More popup, so it cannot be clicked on the main view.
        if (item == R.id.navigation_faq) {
            fromMore(main, item);
        } else {
            main.findViewById(item).performClick();
        }
        FragmentManager fragments = main.getSupportFragmentManager();
        // Running pending transactions here makes the screen switch happen at once, so home
        // replaces the screen before its request can answer.
        fragments.executePendingTransactions();
        main.findViewById(R.id.navigation_home).performClick();
        fragments.executePendingTransactions();
    }

    @Test
    public void anAnswerThatComesAfterTheUserLeftAScreenIsDropped() throws Exception {
        MainActivity main = logIn("alice", "alice123");
        String token = STORAGE.token;
        ListView projects = main.findViewById(R.id.container);
        assertTrue(AppHost.idleUntil(() -> projects.getChildCount() == 4));
        // R.id.btn_project is found in the home list, so main.findViewById returns the first
        // project's button.
        int[] screens = {R.id.navigation_video, R.id.navigation_search, R.id.navigation_calc, R.id.navigation_faq, R.id.btn_project};
        for (int screen : screens) {
            // A revoked token makes each left screen's late request fail; the token still gets
            // cleared, and the 300 ms idle lets any leftover work run before the next round.
            STORAGE.token = "revoked";
            openAndLeave(main, screen);
            assertTrue(AppHost.idleUntil(() -> STORAGE.token.isEmpty()));
            idleFor(300);
        }
        STORAGE.token = token;
        // Projects and FAQ are both pointed at a page server, so the answers that arrive after
        // those screens are left are pages instead of data.
        STORAGE.url_masters_ideas = STORAGE.url_get_faq = pageServer(500);
        openAndLeave(main, R.id.btn_project);
        awaitPageCalls(1);
        openAndLeave(main, R.id.navigation_faq);
        awaitPageCalls(2);

        View search = SearchTest.openSearch(main);
        STORAGE.url_search = STORAGE.url_masters_ideas;
        search.findViewById(R.id.btn_search).performClick();
        main.findViewById(R.id.navigation_home).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The late search failure still shows the unknown error toast, yet main stays open and no
        // new activity starts.
        assertTrue(AppHost.idleUntil(() -> main.getString(R.string.unknown_error).equals(toast())));
        assertFalse(main.isFinishing());
        assertNull(AppHost.next());
    }

    @Test
    public void aPortalPageInsteadOfAnAnswerLeavesEachScreenStanding() throws Exception {
        MainActivity main = logIn("alice", "alice123");
        String portal = pageServer(200);
        View search = SearchTest.openSearch(main);
        STORAGE.url_search = portal;
        search.findViewById(R.id.btn_search).performClick();
        awaitPageCalls(1);
        // After the page came back in place of search results, the search button is enabled again.
        assertTrue(search.findViewById(R.id.btn_search).isEnabled());
        View calculator = CalculatorTest.openCalculator(main);
        STORAGE.url_current_price = portal;
        ((Spinner) calculator.findViewById(R.id.spin_symbol)).setSelection(1);
        awaitPageCalls(2);

        // screens whose first call gets the page
        STORAGE.setSite(portal);
        main.findViewById(R.id.navigation_search).performClick();
        awaitPageCalls(3);
        main.findViewById(R.id.navigation_calc).performClick();
        awaitPageCalls(4);
        fromMore(main, R.id.navigation_faq);
        awaitPageCalls(5);
        main.findViewById(R.id.navigation_home).performClick();
        ListView projects = shown(main, HomeFragment.class).getView().findViewById(R.id.container);
        assertTrue(AppHost.idleUntil(() -> projects.getChildCount() == 4));
        projects.getChildAt(0).findViewById(R.id.btn_project).performClick();
        awaitPageCalls(6);
        // No screen closed main or started login because of the page answers.
        assertFalse(main.isFinishing());
        assertNull(AppHost.next());
    }
}
