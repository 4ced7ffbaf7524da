/*
 * Tests the screen of one idea, opened from the top card of a project: its fields and copy
 * buttons, the screenshot viewer, the calculator shortcut and deleting. Delete is tried with yes,
 * with no, with an expired token, with a revoked token and against a server that answers with an
 * HTML page. Views are drawn in Robolectric's native graphics mode, which is set on the class.
 */
package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.sytaria.ui.calculator.CalculatorFragment;
import com.sytaria.ui.cards.CardsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubhost.AppHost;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdeaDetailsTest extends AppTest {

    /** Opens the top idea of one of alice's projects by its card's button. */
    private CardInfo openTopIdea(String project) {
        // Logs in afresh through CardsTest.openProject, then opens the idea of the top card.
        return openTopIdea(CardsTest.openProject(this, project));
    }

    /** Opens the top idea of these cards by its card's button. */
    private static CardInfo openTopIdea(CardsFragment cards) {
        CardsTest.topCard(cards).findViewById(R.id.btn_idea).performClick();
        // The card's button starts the idea screen, and AppHost.next is taken as that started
        // activity.
        return (CardInfo) AppHost.next();
    }

    private static String clipboard(Context context) {
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void everyFieldIsShownAndEachPriceCopies() {
        // Without this move the top idea's time is whatever the stub holds; with it, the date ends
        // in 15:30:00.
        CardsTest.atHalfPastThreePm(stub);
        CardInfo info = openTopIdea("Forex Majors");
        View screen = info.getWindow().getDecorView();
        assertTrue(CardsTest.text(screen, R.id.tv_date).endsWith(" 15:30:00"));
        assertEquals("EURUSD", CardsTest.text(screen, R.id.tv_symbol));
        assertEquals("Market order", CardsTest.text(screen, R.id.btn_idea));
        assertEquals("Alice Carter", CardsTest.text(screen, R.id.tv_by_value));
        assertEquals("Forex Majors", CardsTest.text(screen, R.id.tv_strategy_value));
        assertEquals("Buy", CardsTest.text(screen, R.id.tv_orderType_value));
        assertEquals("H1", CardsTest.text(screen, R.id.tv_period_value));
        assertEquals("Open", CardsTest.text(screen, R.id.tv_status_value));
        assertEquals("Breakout above the Asian range", CardsTest.text(screen, R.id.tv_comments_value));
        // The three arrays are read by the same index. Each pair is a copy button and the text
        // view it copies, matched to the price shown there and the toast that follows the copy.
        int[][] copies = {{R.id.img_copy_entry, R.id.tv_entry_value}, {R.id.img_copy_stoploss, R.id.tv_stopLoss_value},
                {R.id.img_copy_takeprofit, R.id.tv_takeprofit_value}, {R.id.img_copy_takeprofit2, R.id.tv_takeprofit2_value},
                {R.id.img_copy_takeprofit3, R.id.tv_takeprofit3_value}};
        String[] values = {"1.08400", "1.08000", "1.08800", "1.09200", "1.09600"};
        String[] toasts = {"Entry price copied", "Stop Loss price copied", "Take Profit price copied",
                "Take Profit2 price copied", "Take Profit3 price copied"};
        // Each price is checked on screen, then copied, and must reach the clipboard with its own
        // toast.
        for (int i = 0; i < copies.length; i++) {
            assertEquals(values[i], CardsTest.text(screen, copies[i][1]));
            info.findViewById(copies[i][0]).performClick();
            assertEquals(values[i], clipboard(info));
            assertEquals(toasts[i], toast());
        }
        // Alice's own idea shows edit and delete, and its first screenshot slot is disabled.
        assertEquals(View.VISIBLE, info.findViewById(R.id.idea_edit).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.idea_delete).getVisibility());
        assertFalse(info.findViewById(R.id.img_screenshot1).isEnabled());
    }

    @Test
    public void anotherMastersIdeaCanNotBeChangedAndItsScreenshotOpensZoomable() throws Exception {
        // The top idea of Gold Room is 104, which is not alice's own, so edit and delete stay
        // hidden, though still laid out.
        CardInfo info = openTopIdea("Gold Room");
        assertEquals("104", STORAGE.cardInfo.id);
        assertEquals(View.INVISIBLE, info.findViewById(R.id.idea_edit).getVisibility());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.idea_delete).getVisibility());
        // The screenshot slot opens the viewer and passes the image url, under the stub's uploads
        // path, as an extra.
        info.findViewById(R.id.img_screenshot1).performClick();
        ScreenshotActivity screenshot = (ScreenshotActivity) AppHost.next();
        assertEquals(stub.url() + "/img/uploads/chart.png", screenshot.getIntent().getStringExtra("screenshot"));
        ImageView image = screenshot.findViewById(R.id.img_screenshot);
        // The image arrives asynchronously; MATRIX scaling is what lets the viewer zoom and move
        // it.
        assertTrue(AppHost.idleUntil(() -> image.getDrawable() != null));
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        AppHost.png(screenshot, "screenshot");
        // Both the back arrow and the system back must finish the viewer.
        screenshot.findViewById(R.id.img_arrow).performClick();
        assertTrue(screenshot.isFinishing());

        info.findViewById(R.id.img_screenshot1).performClick();
        ScreenshotActivity again = (ScreenshotActivity) AppHost.next();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void theCalculatorIconOpensTheCalculatorWithTheIdeasPrices() {
        CardInfo info = openTopIdea("Forex Majors");
        // The icon starts MainActivity by intent, which Robolectric only records, so the test
        // builds and sets up the activity from that intent itself.
        info.findViewById(R.id.img_calc).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, opened).setup();
        MainActivity main = controller.get();
        CalculatorFragment calculator = shown(main, CalculatorFragment.class);
        Spinner pair = calculator.getView().findViewById(R.id.spin_symbol);
        // The calculator selects the idea's symbol and takes entry and stop loss from the idea. No
        // current price call is made, so the fields keep the idea's prices.
        assertTrue(AppHost.idleUntil(() -> "EURUSD".equals(String.valueOf(pair.getSelectedItem()))));
        idleFor(300);
        assertTrue(calls("GET /mt4/current_price").isEmpty());
        assertEquals("1.08400", ((EditText) calculator.getView().findViewById(R.id.et_entry)).getText().toString());
        assertEquals("1.08000", ((EditText) calculator.getView().findViewById(R.id.et_stoploss)).getText().toString());

        // a rotation keeps the one calculator on the back stack
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        // Recreating the activity, as a rotation does, must leave one back stack entry rather than
        // add a second calculator.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void deleteAsksAndYesDeletesTheIdeaEvenWithAnExpiredToken() throws Exception {
        CardInfo info = openTopIdea("Forex Majors");
        info.findViewById(R.id.idea_delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(info.isFinishing());
        // The stub's tokens now last 300 ms, and sleeping 400 ms lets the current one expire
        // before yes is pressed.
        stub.tokenLifetimeMillis = 300;
        Thread.sleep(400);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(info::isFinishing));
        // Two DELETE calls are expected: the first goes out with the expired token, and a second
        // follows carrying id 101, while idea 102 is untouched.
        assertTrue(AppHost.idleUntil(() -> !stub.ideas.containsKey("101")));
        assertEquals(2, calls("DELETE /mt4/master_idea").size());
        assertEquals("101", calls("DELETE /mt4/master_idea").get(1).get("id"));
        assertNotNull(stub.ideas.get("102"));
    }

    /** Opens the top idea of the cards and answers its delete question with yes. */
    private static CardInfo deleteTopIdea(CardsFragment cards) {
        // The dialog is answered yes, and the idea screen must finish whatever the server answers.
        CardInfo info = openTopIdea(cards);
        info.findViewById(R.id.idea_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(info::isFinishing));
        return info;
    }

    @Test
    public void aDeleteAnsweredByAPortalPageOrARevokedSessionCrashesNothing() throws Exception {
        CardsFragment cards = CardsTest.openProject(this, "Forex Majors");
        String ideas = STORAGE.url_master_idea;
        // The idea url points at a server that answers 200 with an HTML page. awaitPageCalls waits
        // for that call and a further 300 ms, so the app has handled the page before the next
        // step.
        STORAGE.url_master_idea = pageServer(200);
        deleteTopIdea(cards);
        awaitPageCalls(1);

        // With the real url back and a token the stub rejects, the delete must clear the token and
        // open login, and idea 101 stays.
        STORAGE.url_master_idea = ideas;
        STORAGE.token = "revoked";
        deleteTopIdea(cards);
        assertTrue(AppHost.idleUntil(() -> STORAGE.token.isEmpty()));
        assertTrue(AppHost.next() instanceof LoginActivity);
        assertTrue(stub.ideas.containsKey("101"));
    }

    @Test
    public void noKeepsTheIdea() {
        CardInfo info = openTopIdea("Forex Majors");
        info.findViewById(R.id.idea_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No also closes the idea screen; the 300 ms pause lets a DELETE arrive if one were sent.
        assertTrue(AppHost.idleUntil(info::isFinishing));
        idleFor(300);
        assertTrue(calls("DELETE /mt4/master_idea").isEmpty());
        assertTrue(stub.ideas.containsKey("101"));
    }
}
