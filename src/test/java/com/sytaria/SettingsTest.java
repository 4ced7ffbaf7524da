/*
 * Checks the settings screen. openSettings opens it through the More popup and waits for the
 * e-mail list, and row reads the switch in a list row. Each of the e-mail and phone tabs lists
 * projects as group titles with one switch per master, set from the stub's switches keyed as
 * user|kind|master, and a click posts the change. The language tests pick a flag in a popup and
 * check the stored language, the translated titles and that a fresh process applies it again.
 * Logout checks that the token and the device registration are removed.
 */
package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.sytaria.ui.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import stubhost.AppHost;

public class SettingsTest extends AppTest {

    private View openSettings(MainActivity main) {
        fromMore(main, R.id.navigation_settings);
        View settings = shown(main, SettingsFragment.class).getView();
        ExpandableListView email = settings.findViewById(R.id.lvExp1);
        // Four rows mean both project groups and their master switches are shown: titles at rows 0
        // and 2, switches at rows 1 and 3.
        assertTrue(AppHost.idleUntil(() -> email.getChildCount() == 4));
        return settings;
    }

    /**
     * Position is the child index among visible rows, so it counts group title rows too.
     */
    private static Switch row(ExpandableListView list, int position) {
        return list.getChildAt(position).findViewById(R.id.switch1);
    }

    @Test
    public void eachTabListsTheMastersSwitchesAsTheServerHoldsThemAndKeepsAChange() {
        MainActivity main = logIn("alice", "alice123");
        View settings = openSettings(main);
        assertEquals("alice", ((TextView) settings.findViewById(R.id.logged)).getText().toString());
        ExpandableListView email = settings.findViewById(R.id.lvExp1);
        assertEquals("Forex Majors", CardsTest.text(email.getChildAt(0), R.id.tv_title));
        assertEquals("Alice Carter", row(email, 1).getText().toString());
        assertTrue(row(email, 1).isChecked());
        assertEquals("Gold Room", CardsTest.text(email.getChildAt(2), R.id.tv_title));
        assertFalse(row(email, 3).isChecked());

        Set<Thread> before = volleyThreads();
        row(email, 3).performClick();
        // Turning the switch on stores "true" under the user, "mails" and master key, and the post
        // carries "1" for it.
        assertTrue(AppHost.idleUntil(() -> "true".equals(stub.switches.get("alice|mails|bob"))));
        // After the settings post has finished, no thread that was not already running before it
        // remains.
        assertTrue(AppHost.idleUntil(() -> before.containsAll(volleyThreads())));
        assertEquals("1", calls("POST /mobile/settings").get(0).get("immediate_mails_bob"));

        TabHost tabs = settings.findViewById(R.id.tabHost);
        // The phone tab changes the heading and shows the second list, whose switches are loaded
        // separately.
        tabs.setCurrentTab(1);
        assertEquals(main.getString(R.string.settings_phone_notifications), CardsTest.text(settings, R.id.tv_settings));
        ExpandableListView phone = settings.findViewById(R.id.lvExp2);
        assertTrue(AppHost.idleUntil(() -> phone.getChildCount() == 4));
        assertFalse(row(phone, 1).isChecked());
        assertTrue(row(phone, 3).isChecked());
        row(phone, 3).performClick();
        // Turning a phone switch off stores "false" and posts "0".
        assertTrue(AppHost.idleUntil(() -> "false".equals(stub.switches.get("alice|notifications|bob"))));
        assertEquals("0", calls("POST /mobile/settings").get(1).get("immediate_notifications_bob"));
    }

    @Test
    public void aFlagSetsStoresAndShowsTheLanguage() {
        MainActivity main = logIn("alice", "alice123");
        View settings = openSettings(main);
        assertTrue(settings.findViewById(R.id.image_language).isShown());
        settings.findViewById(R.id.image_language).performClick();
        View flags = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(flags.isShown());
        flags.findViewById(R.id.language_fr).performClick();
        assertEquals("fr", STORAGE.getFromStorage("language", main));
        // The language icon switches to the French flag drawable as well as the language being
        // stored.
        assertEquals(R.drawable.lng_fr, shadowOf(((ImageView) settings.findViewById(R.id.image_language)).getDrawable()).getCreatedFromResId());
        TabHost tabs = settings.findViewById(R.id.tabHost);
        assertEquals("E-mail", ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Téléphone", ((TextView) tabs.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Notifications par e-mail", CardsTest.text(settings, R.id.tv_settings));
        assertEquals("Paramètres", CardsTest.text(settings, R.id.tv_title));
        // Switching tabs away and back keeps the French heading and leaves settings_type at
        // "mails".
        tabs.setCurrentTab(1);
        tabs.setCurrentTab(0);
        assertEquals("Notifications par e-mail", CardsTest.text(settings, R.id.tv_settings));
        assertEquals("mails", STORAGE.settings_type);
        // The bottom navigation menu titles are translated too.
        assertEquals("Accueil", STORAGE.navView.getMenu().getItem(0).getTitle().toString());
        assertEquals("Calculatrice", STORAGE.navView.getMenu().getItem(3).getTitle().toString());

        // a new process starts in the device's English, and the stored language is applied again
        RuntimeEnvironment.setQualifiers("+en-rUS");
        freshProcess();
        LoginActivity login = (LoginActivity) AppHost.launch();
        assertTrue(AppHost.idleUntil(login::isFinishing));
        AppHost.next();
        assertEquals("Accueil", STORAGE.navView.getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void aLanguageChosenBeforeTheSettingsCameTitlesTheirTabs() {
        MainActivity main = logIn("alice", "alice123");
        fromMore(main, R.id.navigation_settings);
        main.getSupportFragmentManager().executePendingTransactions();
        View settings = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getView();
        settings.findViewById(R.id.image_language).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.language_fr).performClick();
        assertEquals("Accueil", STORAGE.navView.getMenu().getItem(0).getTitle().toString());
        TabHost tabs = settings.findViewById(R.id.tabHost);
        // Tabs built after the language change, once the settings answer arrives, still get French
        // titles.
        assertTrue(AppHost.idleUntil(() -> tabs.getTabWidget() != null && tabs.getTabWidget().getTabCount() == 2));
        assertEquals("E-mail", ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    public void logoutForgetsTheTokenUnregistersTheDeviceAndOpensLogin() {
        MainActivity main = logIn("alice", "alice123");
        // Logging in registered this device with the stub.
        assertTrue(stub.devices.containsKey(STORAGE.deviceToken));
        View settings = openSettings(main);
        // Quit finishes main at once with an empty stored token and opens login, while the
        // unsubscribe request removes the device afterwards.
        settings.findViewById(R.id.img_quit).performClick();
        assertTrue(main.isFinishing());
        assertEquals("", STORAGE.getFromStorage("token", main));
        assertTrue(AppHost.next() instanceof LoginActivity);
        assertTrue(AppHost.idleUntil(() -> !stub.devices.containsKey(STORAGE.deviceToken)));
        assertEquals("alice", calls("DELETE /mt4/unsubscribe_device").get(0).get("login"));
        assertTrue(AppHost.idleUntil(() -> STORAGE.token.isEmpty()));
    }
}
