/*
 * Exercises the search screen against the stub. openSearch waits until the filter lists have
 * loaded, choose sets a filter by its shown label, and results waits for a row count with the
 * search button enabled again, which marks that a request has ended. Each test reads what was sent
 * from calls("POST /mobile/search") and what the rows show.
 */
package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.sytaria.ui.search.SearchFragment;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import stubhost.AppHost;

public class SearchTest extends AppTest {

    static View openSearch(MainActivity main) {
        main.findViewById(R.id.navigation_search).performClick();
        View search = shown(main, SearchFragment.class).getView();
        // The trade status list reaching four entries marks that the filter lists have arrived.
        assertTrue(AppHost.idleUntil(() -> ((Spinner) search.findViewById(R.id.spin_trade_status)).getCount() == 4));
        return search;
    }

    private static void choose(View screen, int spinner, String item) {
        Spinner choices = screen.findViewById(spinner);
        for (int i = 0; i < choices.getCount(); i++) {
            // Items are compared with equals directly, so only String items can match.
            if (choices.getItemAtPosition(i).equals(item)) {
                choices.setSelection(i);
            }
        }
    }

    private static ListView results(View search, int rows) {
        ListView list = search.findViewById(R.id.search_listView);
        // Waiting on the enabled button as well as the count keeps a test from reading rows while
        // a request is still running.
        assertTrue(AppHost.idleUntil(() -> list.getCount() == rows && search.findViewById(R.id.btn_search).isEnabled()));
        return list;
    }

    @Test
    public void filtersAreSentAsTheirValuesAndRowsShowTheMatches() {
        View search = openSearch(logIn("alice", "alice123"));
        // The first symbol item is the placeholder label, and with every filter on its placeholder
        // each filter is sent as an empty string.
        assertEquals(search.getContext().getString(R.string.select_symbol), ((Spinner) search.findViewById(R.id.spin_symbol)).getItemAtPosition(0));
        Set<Thread> before = volleyThreads();
        search.findViewById(R.id.btn_search).performClick();
        ListView list = results(search, 5);
        // Once the search has finished, no thread that was not already running before it remains.
        assertTrue(AppHost.idleUntil(() -> before.containsAll(volleyThreads())));
        Map<String, String> sent = calls("POST /mobile/search").get(0);
        for (String filter : new String[]{"symbol", "master", "timePeriod", "tradeStatus"}) {
            assertEquals("", sent.get(filter));
        }
        assertEquals("1", sent.get("page"));
        View row = list.getChildAt(0);
        assertEquals("EURUSD", CardsTest.text(row, R.id.tv_search_symbol));
        assertEquals("Alice Carter", CardsTest.text(row, R.id.tv_search_master));
        long seconds = Long.parseLong(stub.ideas.get("101").get("timestamp"));
        // The idea's timestamp is in seconds, so it is multiplied by 1000 for Date and shown as
        // MM/dd HH:mm in local time.
        assertEquals(new SimpleDateFormat("MM/dd HH:mm").format(new Date(seconds * 1000)), CardsTest.text(row, R.id.tv_search_date));
        assertEquals("Open", CardsTest.text(row, R.id.tv_search_status));

        choose(search, R.id.spin_symbol, "XAUUSD");
        choose(search, R.id.spin_master, "Bob Miller");
        choose(search, R.id.spin_period, "Last month");
        choose(search, R.id.spin_trade_status, "Open");
        search.findViewById(R.id.btn_search).performClick();
        assertTrue(AppHost.idleUntil(() -> calls("POST /mobile/search").size() == 2));
        list = results(search, 1);
        sent = calls("POST /mobile/search").get(1);
        // Filters are sent as their values, not the labels the spinners show.
        assertEquals("4", sent.get("symbol"));
        assertEquals("bob", sent.get("master"));
        assertEquals("30", sent.get("timePeriod"));
        assertEquals("1", sent.get("tradeStatus"));
        assertEquals("XAUUSD", CardsTest.text(list.getChildAt(0), R.id.tv_search_symbol));
        assertEquals("Bob Miller", CardsTest.text(list.getChildAt(0), R.id.tv_search_master));
    }

    @Test
    public void noMatchIsToldWithAToast() {
        View search = openSearch(logIn("alice", "alice123"));
        choose(search, R.id.spin_symbol, "BTCUSD");
        search.findViewById(R.id.btn_search).performClick();
        results(search, 0);
        assertTrue(AppHost.idleUntil(() -> search.getContext().getString(R.string.no_ideas_found).equals(toast())));
    }

    @Test
    public void scrollingToTheEndOfAFullPageLoadsTheNextOne() throws Exception {
        MainActivity main = logIn("alice", "alice123");
        // Twenty ideas with ids 200 to 219 are created straight on the stub, so with the five
        // starting ones there are 25 matches and the first page fills 20 rows.
        for (int i = 0; i < 20; i++) {
            HttpURLConnection create = (HttpURLConnection) new URL(stub.url() + "/mt4/master_idea?token=" + STORAGE.token
                    + "&id=" + (200 + i) + "&pair=EURUSD&page=forex&master_name=alice&trade_type=Buy&entry=1&stoploss=0.9").openConnection();
            assertEquals(200, create.getResponseCode());
        }
        View search = openSearch(main);
        search.findViewById(R.id.btn_search).performClick();
        ListView list = results(search, 20);

        // page 2 gets no answer in time, and is asked for again at the next arrival at the end
        String url = STORAGE.url_search;
        // With the silent server, reaching row 19 asks for page 2, which ends in a TimeoutError
        // toast and leaves the button enabled.
        STORAGE.url_search = silentServer();
        list.setSelection(19);
        assertTrue(AppHost.idleUntil(() -> "TimeoutError".equals(toast())));
        assertTrue(search.findViewById(R.id.btn_search).isEnabled());
        STORAGE.url_search = url;
        // Scrolling away and back to the end asks for page 2 again, which then adds the remaining
        // 5 rows for 25.
        list.setSelection(0);
        idleFor(100);
        list.setSelection(19);
        results(search, 25);
        // The timed-out request never reached the stub, so the second recorded call is the
        // repeated page 2.
        assertEquals("2", calls("POST /mobile/search").get(1).get("page"));
    }

    @Test
    public void aRowOpensTheIdeaAndASavedEditSearchesAgain() {
        MainActivity main = logIn("alice", "alice123");
        View search = openSearch(main);
        search.findViewById(R.id.btn_search).performClick();
        // The first row opens the card screen for idea 101.
        results(search, 5).getChildAt(0).performClick();
        CardInfo info = (CardInfo) AppHost.next();
        assertEquals("101", STORAGE.cardInfo.id);
        info.findViewById(R.id.idea_edit).performClick();
        MasterIdeaActivity form = (MasterIdeaActivity) AppHost.next();
        assertTrue(AppHost.idleUntil(() -> form.findViewById(R.id.linearLayoutContainer).getVisibility() == View.VISIBLE));
        ((EditText) form.findViewById(R.id.et_comment)).setText("Closed half");
        form.findViewById(R.id.btn_save).performClick();
        AppHost.returnResult(form, info);
        AppHost.returnResult(info, main);
        // Handing results back up to main makes the search run a second time.
        assertTrue(AppHost.idleUntil(() -> calls("POST /mobile/search").size() == 2));
        assertTrue(AppHost.idleUntil(() -> "Closed half".equals(stub.ideas.get("101").get("comment"))));
    }
}
