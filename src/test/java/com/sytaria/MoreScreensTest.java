/*
 * Checks two screens reached from the main menu, the FAQ list and the video list, each filled from
 * the stub server after logging in.
 */
package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.sytaria.ui.faq.FaqFragment;
import com.sytaria.ui.videos.VideosFragment;

import org.junit.Test;

import stubhost.AppHost;

public class MoreScreensTest extends AppTest {

    @Test
    public void faqShowsEachAnswerUnderItsQuestionAndOneAtATime() {
        MainActivity main = logIn("alice", "alice123");
        fromMore(main, R.id.navigation_faq);
        View faq = shown(main, FaqFragment.class).getView();
        ExpandableListView questions = faq.findViewById(R.id.lvExp);
        // Three question rows come first, and expanding group 0 inserts its answer row, making
        // four children.
        assertTrue(AppHost.idleUntil(() -> questions.getChildCount() == 3));
        assertEquals("What is an idea?", CardsTest.text(questions.getChildAt(0), R.id.tv_title));
        questions.performItemClick(questions.getChildAt(0), 0, 0);
        assertTrue(questions.isGroupExpanded(0));
        assertTrue(AppHost.idleUntil(() -> questions.getChildCount() == 4));
        assertTrue(CardsTest.text(questions.getChildAt(1), R.id.tv_answer).startsWith("A trade suggestion by a master"));
        // With group 0's answer at row 1, row 2 is group 1; opening it collapses group 0, so only
        // one answer is open at a time.
        questions.performItemClick(questions.getChildAt(2), 2, 1);
        assertTrue(questions.isGroupExpanded(1));
        assertFalse(questions.isGroupExpanded(0));
    }

    @Test
    public void videosLoadOneWebPageARow() {
        MainActivity main = logIn("alice", "alice123");
        main.findViewById(R.id.navigation_video).performClick();
        ListView videos = shown(main, VideosFragment.class).getView().findViewById(R.id.listView);
        assertTrue(AppHost.idleUntil(() -> videos.getChildCount() == 2));
        for (int i = 0; i < 2; i++) {
            WebView page = videos.getChildAt(i).findViewById(R.id.webView);
            // Each row's WebView loads the stub page named by its row index, with JavaScript
            // turned on.
            assertEquals(stub.url() + "/videos/" + i + ".html", shadowOf(page).getLastLoadedUrl());
            assertTrue(page.getSettings().getJavaScriptEnabled());
        }
    }
}
