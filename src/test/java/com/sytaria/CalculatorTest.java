/*
 * Drives the calculator screen of the main activity against the stub server. Symbols load into a
 * spinner, and choosing one fetches its price into entry and stop loss. Calculate then sends the
 * inputs and shows the lot the stub answers. The tests check the risk derived from account and
 * percent, the refusal to send when a field is missing, and that a rejected token on a price fetch
 * sends the user back to login.
 */
package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.sytaria.ui.calculator.CalculatorFragment;

import org.junit.Test;

import java.util.Map;

import stubhost.AppHost;

public class CalculatorTest extends AppTest {

    /**
     * Opens the calculator from the bottom bar and waits until the symbol spinner holds six
     * entries. It then idles 100 ms more, so the screen settles before a test types into it.
     */
    static View openCalculator(MainActivity main) {
        main.findViewById(R.id.navigation_calc).performClick();
        View calculator = shown(main, CalculatorFragment.class).getView();
        assertTrue(AppHost.idleUntil(() -> ((Spinner) calculator.findViewById(R.id.spin_symbol)).getCount() == 6));
        idleFor(100);
        return calculator;
    }

    private static EditText field(View screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void aChosenSymbolsPriceAndTheRiskGiveTheServersLot() {
        MainActivity main = logIn("alice", "alice123");
        View calculator = openCalculator(main);
        field(calculator, R.id.et_account).setText("5000");
        // A comma is taken as a decimal separator: 5000 at 1,5 percent gives 5000 × 1.5 / 100 =
        // 75.0 as risk, and 2 percent gives 100.0.
        field(calculator, R.id.et_percent).setText("1,5");
        assertEquals("75.0", field(calculator, R.id.et_risk).getText().toString());
        field(calculator, R.id.et_percent).setText("2");
        assertEquals("100.0", field(calculator, R.id.et_risk).getText().toString());
        ((Spinner) calculator.findViewById(R.id.spin_symbol)).setSelection(1);
        // Choosing the second symbol makes the app fetch its price; the test waits until entry
        // shows it, and stop loss gets the same price.
        assertTrue(AppHost.idleUntil(() -> field(calculator, R.id.et_entry).getText().toString().equals("1.08500")));
        assertEquals("1.08500", field(calculator, R.id.et_stoploss).getText().toString());
        field(calculator, R.id.et_stoploss).setText("1,08000");
        calculator.findViewById(R.id.btn_calc).performClick();
        assertTrue(AppHost.idleUntil(() -> calculator.findViewById(R.id.et_result).getVisibility() == View.VISIBLE));
        assertEquals("0.20", field(calculator, R.id.et_result).getText().toString());
        // The comma typed into stop loss reaches the stub as a dot, and the risk is sent as
        // computed on screen.
        Map<String, String> sent = calls("GET /mt4/get_calculator_data").get(0);
        assertEquals("100.0", sent.get("risk"));
        assertEquals("1.08000", sent.get("stoploss"));
        assertEquals("EURUSD", sent.get("pair"));

        calculator.findViewById(R.id.img_copy_lot).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0.20", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.lot_copied), toast());

        // the account and percent are kept for the next time
        main.findViewById(R.id.navigation_home).performClick();
        // Going home and back builds a new calculator, whose risk is still 100.0 from the kept
        // account and percent.
        View again = openCalculator(main);
        assertEquals("100.0", field(again, R.id.et_risk).getText().toString());
    }

    @Test
    public void aMissingFieldIsToldAndNothingIsSent() {
        // Calculate is pressed before the symbols came
        MainActivity main = logIn("alice", "alice123");
        main.findViewById(R.id.navigation_calc).performClick();
        // The symbols are not awaited here; running the pending transactions makes the fragment's
        // view exist at once, with no symbol chosen yet.
        main.getSupportFragmentManager().executePendingTransactions();
        View calculator = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getView();
        // A lone dot is not a number, so the account counts as missing.
        field(calculator, R.id.et_account).setText(".");
        field(calculator, R.id.et_percent).setText("2");
        field(calculator, R.id.et_entry).setText("1.1");
        field(calculator, R.id.et_stoploss).setText("1.0");
        calculator.findViewById(R.id.btn_calc).performClick();
        assertEquals(calculator.getContext().getString(R.string.calculator_need_all_fields), toast());
        // The pause gives a request, had one been sent, time to reach the stub before checking
        // that none came.
        idleFor(300);
        assertTrue(calls("GET /mt4/get_calculator_data").isEmpty());
        assertEquals(View.INVISIBLE, calculator.findViewById(R.id.et_result).getVisibility());
    }

    @Test
    public void aBadTokenWhileFetchingAPriceOpensLogin() {
        MainActivity main = logIn("alice", "alice123");
        View calculator = openCalculator(main);
        // The stub rejects this token, so the price fetch that choosing the third symbol starts
        // must end the main screen, clear the token and open login.
        STORAGE.token = "bad";
        ((Spinner) calculator.findViewById(R.id.spin_symbol)).setSelection(2);
        assertTrue(AppHost.idleUntil(main::isFinishing));
        assertEquals("", STORAGE.token);
        assertTrue(AppHost.next() instanceof LoginActivity);
    }
}
