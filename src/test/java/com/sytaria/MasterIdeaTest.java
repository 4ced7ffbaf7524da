/*
 * Drives the idea form end to end against the stub server. A test opens a project's cards through
 * CardsTest.openProject and taps the add or edit control, then waits for the form's lists and
 * price to arrive. It fills the spinners and text boxes and finally checks the record the stub
 * holds in stub.ideas. The static helpers read and set widgets by id, newIdeaForm fixes the state
 * every new-idea test starts from, and pickImage feeds a PNG through the Robolectric content
 * resolver so the gallery result can be returned. Failure paths are provoked by overwriting
 * STORAGE.token or STORAGE.url_image_upload just before the action they should break.
 */
package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.sytaria.ui.cards.CardsFragment;
import com.wenchao.cardstack.CardStack;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import stubhost.AppHost;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MasterIdeaTest extends AppTest {

    /**
     * Returns the text as a String so it can be compared with equals inside an idle condition.
     */
    private static String field(Activity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /**
     * Walks every position and selects each one whose toString equals item, so with no match the
     * selection is left as it was and with duplicates the last match wins.
     */
    private static void choose(Activity form, int spinner, String item) {
        Spinner choices = form.findViewById(spinner);
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getItemAtPosition(i).toString().equals(item)) {
                choices.setSelection(i);
            }
        }
    }

    /** Opens the form for a new idea from these cards, once its lists and the first pair's price came. */
    private static MasterIdeaActivity newIdeaForm(CardsFragment cards) {
        cards.getView().findViewById(R.id.img_add_idea).performClick();
        MasterIdeaActivity form = (MasterIdeaActivity) AppHost.next();
        // A visible container means the pair, period and type lists have been filled, which the
        // price check on the next line depends on.
        assertTrue(AppHost.idleUntil(() -> form.findViewById(R.id.linearLayoutContainer).getVisibility() == View.VISIBLE));
        // 1.08500 is the price the stub answers for the pair first in the list, which the form
        // writes into the entry field.
        assertTrue(AppHost.idleUntil(() -> field(form, R.id.et_entry).equals("1.08500")));
        return form;
    }

    /** Picks a picture in the gallery, which hands back a content:// image. */
    private static void pickImage(Activity form) {
        // The source is a 40x30 red bitmap saved losslessly as PNG, while the test later finds
        // JPEG start bytes in the uploaded file, so what is uploaded is not the picked bytes as
        // they are.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The supplier builds a new stream over the same bytes on each open, so the form can read
        // the image more than once.
        shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        form.findViewById(R.id.btn_add_img).performClick();
        // The add-image button has to start an activity for result with ACTION_GET_CONTENT, and
        // the test answers it with RESULT_OK and the content uri as data, as a gallery would.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void aNewIdeaTakesThePairsPriceAndAnUploadedScreenshot() throws Exception {
        CardsFragment cards = CardsTest.openProject(this, "Forex Majors");
        MasterIdeaActivity form = newIdeaForm(cards);
        // This project's symbol list holds five pairs.
        assertEquals(5, ((Spinner) form.findViewById(R.id.spin_symbol)).getCount());
        choose(form, R.id.spin_symbol, "XAUUSD");
        // Changing the pair asks for its price again and writes the same value into entry, stop
        // loss and take profit, here 2350.00 for XAUUSD.
        assertTrue(AppHost.idleUntil(() -> field(form, R.id.et_entry).equals("2350.00")));
        assertEquals("2350.00", field(form, R.id.et_stoploss));
        assertEquals("2350.00", field(form, R.id.et_takeprofit));
        choose(form, R.id.spin_period, "H4");
        choose(form, R.id.spin_type, "Sell Limit");
        ((EditText) form.findViewById(R.id.et_stoploss)).setText("2360.00");
        ((EditText) form.findViewById(R.id.et_comment)).setText("Gold short & sweet");
        pickImage(form);

        form.findViewById(R.id.btn_save).performClick();
        assertTrue(AppHost.idleUntil(form::isFinishing));
        // Saving finishes the form with a result intent whose action extra is "save".
        assertEquals("save", shadowOf(form).getResultIntent().getStringExtra("action"));
        // The stub starts with five ideas, so six means exactly one was created; it is then found
        // by pair and page rather than by id.
        assertTrue(AppHost.idleUntil(() -> stub.ideas.size() == 6));
        Map<String, String> idea = stub.ideas.values().stream().filter(i -> i.get("pair").equals("XAUUSD") && i.get("page").equals("forex"))
                .findFirst().get();
        assertEquals("H4", idea.get("timeframe"));
        assertEquals("Sell Limit", idea.get("trade_type"));
        assertEquals("2360.00", idea.get("stoploss"));
        assertEquals("alice", idea.get("master_name"));
        assertEquals("Gold short & sweet", idea.get("comment"));
        // The image field holds a URL served by the stub, and its first two bytes 0xFF 0xD8 are
        // the JPEG start-of-image marker.
        try (InputStream image = new URL(idea.get("image")).openStream()) {
            byte[] jpeg = image.readAllBytes();
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }

        MainActivity main = (MainActivity) cards.requireActivity();
        // Refresh puts in a new cards fragment rather than reloading the shown one, so the test
        // waits for a different instance and then for three cards, with the new sell-limit idea on
        // top shown as a pending order.
        cards.getView().findViewById(R.id.img_refresh).performClick();
        assertTrue(AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) != cards));
        CardsFragment again = shown(main, CardsFragment.class);
        assertTrue(AppHost.idleUntil(() -> ((CardStack) again.getView().findViewById(R.id.container)).getChildCount() == 3));
        assertEquals("XAUUSD", CardsTest.text(CardsTest.topCard(again), R.id.tv_symbol));
        assertEquals("Sell Limit", CardsTest.text(CardsTest.topCard(again), R.id.tv_type));
        assertEquals("Pending order", CardsTest.text(CardsTest.topCard(again), R.id.btn_idea));
    }

    @Test
    public void aRevokedSessionWhilePickingAPairOpensTheLogin() {
        MasterIdeaActivity form = newIdeaForm(CardsTest.openProject(this, "Forex Majors"));
        // A revoked token set just before the pair change makes the price request fail, and the
        // form then finishes and the login screen is the next activity.
        STORAGE.token = "revoked";
        choose(form, R.id.spin_symbol, "XAUUSD");
        assertTrue(AppHost.idleUntil(form::isFinishing));
        assertTrue(AppHost.next() instanceof LoginActivity);
    }

    @Test
    public void aFailedUploadLetsTheUserSaveAgain() throws Exception {
        MasterIdeaActivity form = newIdeaForm(CardsTest.openProject(this, "Forex Majors"));
        pickImage(form);
        View save = form.findViewById(R.id.btn_save);
        // The working token is kept so the second half of the test can put it back.
        String token = STORAGE.token;
        STORAGE.token = "revoked";
        save.performClick();
        // Save disables itself while the upload runs and is enabled again after the failure, with
        // the image error toast shown.
        assertFalse(save.isEnabled());
        assertTrue(AppHost.idleUntil(save::isEnabled));
        assertEquals(form.getString(R.string.mi_image_error), toast());

        // an upload that gets no answer ends at its timeout
        STORAGE.token = token;
        // The silent server takes the connection but never answers, so only the timeout ends the
        // upload.
        STORAGE.url_image_upload = silentServer();
        save.performClick();
        assertFalse(save.isEnabled());
        // the upload's 20 s timeout is as long as one wait
        assertTrue(AppHost.idleUntil(save::isEnabled) || AppHost.idleUntil(save::isEnabled));
        // The form stays open and the stub still holds its five starting ideas, so nothing was
        // saved without its image.
        assertFalse(form.isFinishing());
        assertEquals(5, stub.ideas.size());
    }

    @Test
    public void anEditKeepsSymbolPeriodAndTypeAndRefreshesTheCards() {
        CardsFragment cards = CardsTest.openProject(this, "Forex Majors");
        MainActivity main = (MainActivity) cards.requireActivity();
        // The creation timestamp of idea 101 is kept to show that an edit leaves it unchanged.
        String created = stub.ideas.get("101").get("timestamp");
        CardsTest.topCard(cards).findViewById(R.id.btn_idea).performClick();
        CardInfo info = (CardInfo) AppHost.next();
        info.findViewById(R.id.idea_edit).performClick();
        MasterIdeaActivity form = (MasterIdeaActivity) AppHost.next();
        assertTrue(AppHost.idleUntil(() -> form.findViewById(R.id.linearLayoutContainer).getVisibility() == View.VISIBLE));
        // Symbol, period and type are locked while editing, so only the prices and comment can
        // change.
        for (int spinner : new int[]{R.id.spin_symbol, R.id.spin_period, R.id.spin_type}) {
            assertFalse(form.findViewById(spinner).isEnabled());
        }
        assertEquals("EURUSD", ((Spinner) form.findViewById(R.id.spin_symbol)).getSelectedItem());
        assertEquals("H1", ((Spinner) form.findViewById(R.id.spin_period)).getSelectedItem());
        assertEquals("Buy", ((Spinner) form.findViewById(R.id.spin_type)).getSelectedItem());
        assertEquals("1.08400", field(form, R.id.et_entry));
        ((EditText) form.findViewById(R.id.et_takeprofit)).setText("1.08900");
        ((EditText) form.findViewById(R.id.et_comment)).setText("Moved the first target");
        form.findViewById(R.id.btn_save).performClick();
        // The form finishes on the click itself, while the stub's record changes later, which is
        // why the comment is awaited.
        assertTrue(form.isFinishing());
        assertTrue(AppHost.idleUntil(() -> "Moved the first target".equals(stub.ideas.get("101").get("comment"))));
        // No price request was sent, so an edit keeps the stored entry instead of loading the
        // current price.
        assertTrue(calls("GET /mt4/current_price").isEmpty());
        Map<String, String> idea = stub.ideas.get("101");
        assertEquals("1.08900", idea.get("takeprofit"));
        assertEquals("EURUSD", idea.get("pair"));
        assertEquals(created, idea.get("timestamp"));

        // Results are handed back by hand: the form's to the card screen, which then finishes, and
        // the card screen's to the main screen, which loads the ideas a second time and shows a
        // new cards fragment.
        AppHost.returnResult(form, info);
        assertTrue(info.isFinishing());
        AppHost.returnResult(info, main);
        assertTrue(AppHost.idleUntil(() -> calls("GET /mobile/master_ideas").size() == 2));
        assertFalse(cards == shown(main, CardsFragment.class));
    }
}
