/*
 * Tests the cards page of a project: its ideas shown as a stack of cards, swipes that drop or open
 * them, the empty label, refresh and the way home. Its static helpers are also used by
 * IdeaDetailsTest. openProject logs in and opens a project, atHalfPastThreePm makes idea 101 the
 * newest at a known time, topCard picks the top card and text reads a TextView.
 */
package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytaria.ui.cards.CardsFragment;
import com.sytaria.ui.home.HomeFragment;
import com.wenchao.cardstack.CardStack;

import org.junit.Test;

import java.util.Calendar;

import stubhost.AppHost;
import stubserver.StubServer;

public class CardsTest extends AppTest {

    /** Logs in as alice and opens the cards of one of her projects. */
    static CardsFragment openProject(AppTest test, String project) {
        // Waits for alice's four project rows, then clicks each row whose button text matches. If
        // none matches, nothing is clicked and the wait for CardsFragment in shown is left to
        // fail.
        MainActivity main = test.logIn("alice", "alice123");
        ListView projects = main.findViewById(R.id.container);
        assertTrue(AppHost.idleUntil(() -> projects.getChildCount() == 4));
        for (int i = 0; i < projects.getChildCount(); i++) {
            Button button = projects.getChildAt(i).findViewById(R.id.btn_project);
            if (button.getText().toString().equals(project)) {
                button.performClick();
            }
        }
        CardsFragment cards = shown(main, CardsFragment.class);
        // The page counts as ready only once the stub got the ideas call; the 300 ms after it let
        // the answer be shown as cards.
        assertTrue(AppHost.idleUntil(() -> test.stub.calls.stream().anyMatch(c -> c.get("call").equals("GET /mobile/master_ideas"))));
        idleFor(300);
        return cards;
    }

    /** Moves idea 101 to the latest 15:30 that has been, so that it stays the newest idea. */
    static void atHalfPastThreePm(StubServer stub) {
        // Example: at 10:00, today's 15:30 lies ahead, so the day moves back to yesterday's 15:30;
        // at 16:00, today's is kept. Milliseconds stay as they are now, and the division by 1000
        // drops them, so the stored timestamp is in whole seconds and shows as 15:30:00.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 15);
        time.set(Calendar.MINUTE, 30);
        time.set(Calendar.SECOND, 0);
        if (time.getTimeInMillis() > System.currentTimeMillis()) {
            time.add(Calendar.DATE, -1);
        }
        stub.ideas.get("101").put("timestamp", Long.toString(time.getTimeInMillis() / 1000));
    }

    static View topCard(CardsFragment cards) {
        CardStack stack = cards.getView().findViewById(R.id.container);
        // The last child of the CardStack is taken as the top card, the one the user sees and
        // swipes.
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void swipe(View stack, float dx, float dy) {
        // Touches start at the stack's centre and move in two equal steps 10 ms apart before
        // lifting. For example, dx -300 goes through x-150 to x-300.
        float x = stack.getWidth() / 2f, y = stack.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void aPageShowsItsIdeasAsCardsNewestFirst() {
        atHalfPastThreePm(stub);
        CardsFragment cards = openProject(this, "Forex Majors");
        CardStack stack = cards.getView().findViewById(R.id.container);
        // Three ideas give three cards, with idea 101, made newest, on top.
        assertEquals(3, stack.getChildCount());
        View top = topCard(cards);
        assertEquals("EURUSD", text(top, R.id.tv_symbol));
        assertEquals("Buy", text(top, R.id.tv_type));
        assertEquals("Market order", text(top, R.id.btn_idea));
        assertEquals("Breakout above the Asian range", text(top, R.id.tv_comment));
        assertTrue(text(top, R.id.tv_date), text(top, R.id.tv_date).endsWith(" 15:30:00"));
        ImageView arrow = top.findViewById(R.id.img_arrow_type);
        assertEquals(R.drawable.ic_arrow_buy, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        // The page title shows the project name in lower case.
        assertEquals("forex majors", text(cards.getView(), R.id.tv_project));
        assertEquals(View.VISIBLE, cards.getView().findViewById(R.id.img_add_idea).getVisibility());
        assertEquals(View.INVISIBLE, cards.getView().findViewById(R.id.tv_no_ideas).getVisibility());
    }

    @Test
    public void aPageWithoutIdeasShowsTheLabelAndNoAddButtonForOthers() {
        CardsFragment cards = openProject(this, "Crypto Desk");
        assertEquals(View.VISIBLE, cards.getView().findViewById(R.id.tv_no_ideas).getVisibility());
        // GONE rather than INVISIBLE: the add button takes no space on this page.
        assertEquals(View.GONE, cards.getView().findViewById(R.id.img_add_idea).getVisibility());
    }

    @Test
    public void aLeftSwipeDiscardsARightSwipeAndTheButtonsOpenTheIdea() {
        CardsFragment cards = openProject(this, "Forex Majors");
        CardStack stack = cards.getView().findViewById(R.id.container);
        // A left swipe moves the stack to index 1 and starts no activity; GBPUSD, a sell idea,
        // comes on top.
        swipe(stack, -300, 40);
        assertEquals(1, stack.getCurrIndex());
        assertNull(AppHost.next());
        assertEquals(View.INVISIBLE, cards.getView().findViewById(R.id.tv_no_ideas).getVisibility());
        assertEquals("GBPUSD", text(topCard(cards), R.id.tv_symbol));
        assertEquals(R.drawable.ic_arrow_sell,
                shadowOf(((ImageView) topCard(cards).findViewById(R.id.img_arrow_type)).getDrawable()).getCreatedFromResId());

        // A right swipe opens the idea screen and puts the swiped idea, 102, in STORAGE.cardInfo.
        swipe(stack, 300, -40);
        assertTrue(AppHost.next() instanceof CardInfo);
        assertEquals("102", STORAGE.cardInfo.id);

        // The button on the last card opens idea 103 and leaves the stack empty, so the empty
        // label shows; the OK button then starts nothing.
        topCard(cards).findViewById(R.id.btn_idea).performClick();
        assertTrue(AppHost.next() instanceof CardInfo);
        assertEquals("103", STORAGE.cardInfo.id);
        assertEquals(0, stack.getChildCount());
        assertEquals(View.VISIBLE, cards.getView().findViewById(R.id.tv_no_ideas).getVisibility());
        cards.getView().findViewById(R.id.img_ok).performClick();
        assertNull(AppHost.next());
    }

    @Test
    public void refreshLoadsTheCardsAgainAndTheArrowGoesHome() {
        CardsFragment cards = openProject(this, "Forex Majors");
        MainActivity main = (MainActivity) cards.requireActivity();
        cards.getView().findViewById(R.id.img_refresh).performClick();
        // Refresh replaces the fragment, so the test waits for a different instance, then a second
        // ideas call, then its three cards.
        assertTrue(AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) != cards));
        CardsFragment again = shown(main, CardsFragment.class);
        assertTrue(AppHost.idleUntil(() -> calls("GET /mobile/master_ideas").size() == 2));
        assertTrue(AppHost.idleUntil(() -> ((CardStack) again.getView().findViewById(R.id.container)).getChildCount() == 3));
        // The home arrow leads back to HomeFragment.
        again.getView().findViewById(R.id.img_arrow_home).performClick();
        shown(main, HomeFragment.class);
    }
}
