/*
 * Checks push messages in both directions. A message handed to the messaging service shows a
 * notification and stores its page, which the next home visit opens as cards and then clears.
 * Notification extras passed to logIn decide the first screen after login: a new idea opens its
 * project's cards and a deleted one stays at home.
 */
package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sytaria.notifications.MyFirebaseMessagingService;
import com.sytaria.ui.cards.CardsFragment;
import com.sytaria.ui.home.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubhost.AppHost;

public class PushTest extends AppTest {

    @Test
    public void aMessageIsNotifiedAndTheNextHomeOpensItsPage() {
        MainActivity main = logIn("alice", "alice123");
        shown(main, HomeFragment.class);
        // The service is created through Robolectric and onMessageReceived is called directly with
        // a data map, with no real push delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Map.of("title", "New idea", "message", "XAUUSD sell", "page", "gold")));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("12088", shown.get(0).getChannelId());
        assertEquals("New idea", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("XAUUSD sell", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The page stays in storage until home is opened.
        assertEquals("gold", STORAGE.getFromStorage("page", main));

        main.findViewById(R.id.navigation_home).performClick();
        shown(main, CardsFragment.class);
        assertEquals("gold", STORAGE.project_for_cards);
        assertTrue(AppHost.idleUntil(() -> calls("GET /mobile/master_ideas").size() == 1));
        // Opening home uses the stored page to show that project's cards and then empties it, so
        // later home clicks stay at home.
        assertEquals("", STORAGE.getFromStorage("page", main));
    }

    /** Starts the app as a tap on a notification with these extras does, and logs in. */
    private MainActivity logInFromNotification(String ideaType) {
        // These extras match what a tapped notification puts on the intent that starts the app.
        Bundle extras = new Bundle();
        extras.putString("idea_type", ideaType);
        extras.putString("page", "gold");
        return logIn("alice", "alice123", extras);
    }

    @Test
    public void aNotificationsPageOpensAfterLogin() {
        shown(logInFromNotification("new"), CardsFragment.class);
        assertEquals("gold", STORAGE.project_for_cards);
    }

    @Test
    public void aDeletedIdeasNotificationLeavesTheUserAtHome() {
        MainActivity main = logInFromNotification("delete");
        // After 300 ms of idling home is still shown, so a delete notification does not switch to
        // its page.
        idleFor(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof HomeFragment);
    }
}
