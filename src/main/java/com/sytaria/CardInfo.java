/*
 * Shows one trading idea taken from the shared STORAGE.cardInfo object: it sizes the cards from
 * the stored screen dimensions, fills the text fields, loads the symbol icon and screenshot with
 * Picasso, and wires the copy, edit, delete and calculator buttons. Edit and delete appear only
 * when the idea's master_name matches STORAGE.client_name, ignoring case. createDialog must run
 * before anyone taps delete, because that listener reads the builder it creates. When the edit or
 * calculator screen returns action "save", onActivityResult ends this screen with a "refresh"
 * result.
 */
package com.sytaria;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sytaria.ui.cards.cards;
import com.squareup.picasso.Picasso;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class CardInfo extends AppCompatActivity {

    public String LOG_TAG = "myLogs";
    /**
     * Stays null until createDialog runs in onCreate; the delete listener builds a fresh dialog
     * from it on each tap.
     */
    AlertDialog.Builder builder;
    ImageView delete_idea;
    ImageView edit_idea;
    /**
     * The activity itself is passed to STORAGE.delete_request, while the application context in
     * the next field is used for toasts, intents and STORAGE.getFromStorage.
     */
    Activity activity;
    Context context;
    ImageView img_calc;

    /**
     * Holds the same object as STORAGE.cardInfo, so the image rewrite in onCreate also changes
     * what STORAGE holds.
     */
    cards cardInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws a NullPointerException if the activity's theme gives it no action
        // bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.activity_card_info);
        activity = this;
        context = getApplicationContext();

        findViewById(R.id.img_arrow_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Card sizes are fractions of these stored screen dimensions, so both values must be set
        // before this screen opens.
        int size_height = STORAGE.size_height;
        int size_width = STORAGE.size_width;

        cardInfo = STORAGE.cardInfo;

        Drawable buy = ContextCompat.getDrawable(STORAGE.APPCONTEXT, R.drawable.ic_arrow_buy);
        Drawable sell = ContextCompat.getDrawable(STORAGE.APPCONTEXT, R.drawable.ic_arrow_sell);

        // Encodes spaces in the screenshot URL, for example "a b.png" becomes "a%20b.png"; the
        // encoded form is also what the viewer and edit screens receive. Running it again on the
        // shared object changes nothing, since no spaces remain.
        cardInfo.image = cardInfo.image.replace(" ", "%20");

        // Math.round returns a long, which is then cast to int; for a height of 2000 px card_1
        // gets 540 px, and for a width of 1080 px it gets round(978.48) = 978 px.
        findViewById(R.id.card_1).getLayoutParams().height = (int) Math.round(size_height * 0.27);
        findViewById(R.id.card_1).getLayoutParams().width = (int) Math.round(size_width * 0.906);
        findViewById(R.id.card_2).getLayoutParams().height = (int) Math.round(size_height * 0.2);
        findViewById(R.id.card_2).getLayoutParams().width = (int) Math.round(size_width * 0.906);
        findViewById(R.id.imageCardsLogo).getLayoutParams().height = STORAGE.LogoSize;
        findViewById(R.id.imageCardsLogo).getLayoutParams().width = STORAGE.LogoSize;

        ((TextView) findViewById(R.id.tv_project)).setText(STORAGE.getFromStorage(cardInfo.page, context).toLowerCase());
        // timestamp is in seconds; append "000" to get milliseconds
        Timestamp timestamp = new Timestamp(Long.parseLong(cardInfo.timestamp + "000"));
        // Long.parseLong above throws NumberFormatException if timestamp holds anything but
        // digits. No time zone is set on the formatter, so the text below shows the device's
        // default zone.
        Date date = new Date(timestamp.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String finalTime = sdf.format(date);
        ((TextView) findViewById(R.id.tv_date)).setText(finalTime);

        ImageView img_symbol = findViewById(R.id.img_symbol);
        // The icon URL is the stored prefix plus the lower-cased pair, so pair "EURUSD" loads
        // "eurusd.png", resized to symbol_w by symbol_h.
        String url = STORAGE.url_symbol_icon + cardInfo.pair.toLowerCase() + ".png";
        Picasso.get().load(url).resize(STORAGE.symbol_w, STORAGE.symbol_h).into(img_symbol);

        ((TextView) findViewById(R.id.tv_symbol)).setText(cardInfo.pair);
        ((Button) findViewById(R.id.btn_idea)).setText(cardInfo.type);
        // Visibility is reset before the check. "Buy" is tested first and the match is
        // case-sensitive, so "Buy Limit" gets the buy arrow and a type holding neither word hides
        // the arrow.
        findViewById(R.id.img_arrow_type).setVisibility(View.VISIBLE);
        if (cardInfo.trade_type.contains("Buy")) {
            ((ImageView) findViewById(R.id.img_arrow_type)).setImageDrawable(buy);
        } else if (cardInfo.trade_type.contains("Sell")) {
            ((ImageView) findViewById(R.id.img_arrow_type)).setImageDrawable(sell);
        } else {
            findViewById(R.id.img_arrow_type).setVisibility(View.INVISIBLE);
        }

        ((TextView) findViewById(R.id.tv_by_value)).setText(cardInfo.master_display_name);
        ((TextView) findViewById(R.id.tv_strategy_value)).setText(STORAGE.getFromStorage(this.cardInfo.page, context));
        ((TextView) findViewById(R.id.tv_orderType_value)).setText(cardInfo.trade_type);
        ((TextView) findViewById(R.id.tv_period_value)).setText(cardInfo.timeframe);

        ((TextView) findViewById(R.id.tv_entry_value)).setText(cardInfo.entry);

        ((TextView) findViewById(R.id.tv_stopLoss_value)).setText(cardInfo.stoploss);

        ((TextView) findViewById(R.id.tv_takeprofit_value)).setText(cardInfo.takeprofit);
        ((TextView) findViewById(R.id.tv_takeprofit2_value)).setText(cardInfo.takeprofit2);
        ((TextView) findViewById(R.id.tv_takeprofit3_value)).setText(cardInfo.takeprofit3);

        ((TextView) findViewById(R.id.tv_status_value)).setText(cardInfo.status);

        ((TextView) findViewById(R.id.tv_comments_value)).setText(cardInfo.comment);

        ImageView img_screenshot1 = findViewById(R.id.img_screenshot1);
        // An empty image URL disables the view, so a tap does not open the screenshot viewer with
        // nothing to show.
        if (!cardInfo.image.equals("")) {
            Picasso.get().load(cardInfo.image).into(img_screenshot1);
            img_screenshot1.setClickable(true);
        } else {
            img_screenshot1.setEnabled(false);
        }

        img_screenshot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the %20-encoded URL that was loaded above.
                Intent intent = new Intent(context, ScreenshotActivity.class);
                intent.putExtra("screenshot", cardInfo.image);
                startActivity(intent);

            }
        });

        // The second screenshot slot is always disabled; nothing is loaded into it.
        findViewById(R.id.img_screenshot2).setEnabled(false);

        // Each copy button puts one price on the clipboard as a plain-text clip and confirms with
        // a short toast. The second and third take-profit buttons reuse the label "takeprofit" but
        // copy their own values.
        findViewById(R.id.img_copy_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("entry", cardInfo.entry);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Entry price copied", Toast.LENGTH_SHORT).show();

            }
        });

        findViewById(R.id.img_copy_stoploss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("stoploss", cardInfo.stoploss);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Stop Loss price copied", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.img_copy_takeprofit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("takeprofit", cardInfo.takeprofit);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Take Profit price copied", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.img_copy_takeprofit2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("takeprofit", cardInfo.takeprofit2);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Take Profit2 price copied", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.img_copy_takeprofit3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("takeprofit", cardInfo.takeprofit3);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Take Profit3 price copied", Toast.LENGTH_SHORT).show();
            }
        });


        // The edit screen gets every editable field of the idea as extras and uses request code 1;
        // its reply is handled in onActivityResult.
        edit_idea = findViewById(R.id.idea_edit);
        edit_idea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MasterIdeaActivity.class);

                intent.putExtra("id", cardInfo.id);
                intent.putExtra("page", cardInfo.page);
                intent.putExtra("master_name", cardInfo.master_name);
                intent.putExtra("master_display_name", cardInfo.master_display_name);
                intent.putExtra("pair", cardInfo.pair);
                intent.putExtra("timeframe", cardInfo.timeframe);
                intent.putExtra("trade_type", cardInfo.trade_type);
                intent.putExtra("stoploss", cardInfo.stoploss);
                intent.putExtra("takeprofit", cardInfo.takeprofit);
                intent.putExtra("takeprofit2", cardInfo.takeprofit2);
                intent.putExtra("takeprofit3", cardInfo.takeprofit3);
                intent.putExtra("entry", cardInfo.entry);
                intent.putExtra("comment", cardInfo.comment);
                intent.putExtra("image", cardInfo.image);
                startActivityForResult(intent, 1);
            }
        });
        // Has to run before the delete button can be tapped, since its listener calls
        // builder.create().
        createDialog();
        delete_idea = findViewById(R.id.idea_delete);
        delete_idea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // only the author of the idea may edit or delete it
        if (cardInfo.master_name.toLowerCase().equals(STORAGE.client_name.toLowerCase())) {
            // These views are shown only on a case-insensitive name match; for any other user they
            // keep the visibility set in the layout.
            edit_idea.setVisibility(View.VISIBLE);
            delete_idea.setVisibility(View.VISIBLE);
        }

        // Opens MainActivity on its calculator fragment with entry, stoploss and pair filled in.
        // It also uses request code 1, so its reply goes through the same onActivityResult check.
        img_calc = findViewById(R.id.img_calc);
        img_calc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("fragment", "calculator");
                intent.putExtra("entry", cardInfo.entry);
                intent.putExtra("stoploss", cardInfo.stoploss);
                intent.putExtra("pair", cardInfo.pair);
                startActivityForResult(intent, 1);

            }
        });
    }

    /**
     * Both buttons close this screen: YES first sends the delete request, while NO only finishes
     * without deleting.
     */
    private void createDialog() {
        builder = new AlertDialog.Builder(this);

        builder.setTitle("Confirm");
        builder.setMessage(R.string.idea_delete);

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For id 42 the parameter string is "&id=42", sent to STORAGE.url_master_idea.
                String params = "&id=" + cardInfo.id;
                STORAGE.delete_request(params, STORAGE.url_master_idea, activity, context);
                // The activity finishes right away and does not wait for the request's result.
                finish();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that ends with no result intent returns null data; this screen then stays open.
        if (data == null) {
            return;
        }

        // The request code is not checked, so either child screen returning action "save" makes
        // this screen pass RESULT_OK with action "refresh" to its caller and then finish.
        String valueResult = data.getStringExtra("action");
        if (valueResult!=null)
            if(valueResult.equals("save")){
                Intent resultIntent = new Intent();
                resultIntent.putExtra("action", "refresh");
                setResult(RESULT_OK, resultIntent);
                finish();
            }
    }

}
