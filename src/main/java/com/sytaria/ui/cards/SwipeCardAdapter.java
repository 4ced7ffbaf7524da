/*
 * Fills each card view of the CardStack from the cards array, sizing views and text from STORAGE's
 * screen size. getCount is taken from the array because the ArrayAdapter's own list stays empty.
 * The symbol icon is loaded with Picasso, the arrow is picked from the trade type, the timestamp
 * in seconds is formatted as a date, and the card button discards the top card through
 * CardsFragment's static stack.
 */
package com.sytaria.ui.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sytaria.R;
import com.sytaria.STORAGE;
import com.squareup.picasso.Picasso;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SwipeCardAdapter extends ArrayAdapter<String> {
    Context context;

    cards[] card_list;


    /**
     * resourceId goes to ArrayAdapter, but getView never inflates anything; it fills the view
     * passed in as convertView, which the caller must supply.
     */
    public SwipeCardAdapter(Context context, int resourceId, cards[] cards_list) {
        super(context, resourceId);
        this.card_list = cards_list;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int h = (int) Math.round(STORAGE.size_height * 0.44); // height card
        int w = (int) Math.round(STORAGE.size_width * 0.85); // width card

        // pixel is the card height in density-independent units and sets every text size: with
        // size_height 2000 and density 2.5, h = 880 and pixel = 352, giving symbol 35, type 18,
        // comment 13 and button 31.
        float pixel = h / convertView.getResources().getDisplayMetrics().density;
        Drawable buy_arrow = ContextCompat.getDrawable(STORAGE.APPCONTEXT, R.drawable.ic_arrow_buy);
        Drawable sell_arrow = ContextCompat.getDrawable(STORAGE.APPCONTEXT, R.drawable.ic_arrow_sell);
        //----------------------------------------------
        ImageView img_logo = convertView.findViewById(R.id.img_logo);
        // The icon URL is the base URL plus the pair in lower case and .png, resized to
        // STORAGE.symbol_w by symbol_h.
        Picasso.get().load(STORAGE.url_symbol_icon + card_list[position].pair.toLowerCase() + ".png").resize(STORAGE.symbol_w, STORAGE.symbol_h).into(img_logo);
        //------------- symbol------------
        TextView tv_symbol = convertView.findViewById(R.id.tv_symbol);
        tv_symbol.setTextSize(Math.round(pixel / 10));
        tv_symbol.setText(card_list[position].pair);

        //----------- type arrow-----------
        ImageView img_arrow_type = convertView.findViewById(R.id.img_arrow_type);
        // Made visible first because the branch below may hide it.
        img_arrow_type.setVisibility(View.VISIBLE);
        // The arrow box is a tenth of the card: with h 880 and w 918 it is 88 high and 92 wide.
        int arrow_h = (int) Math.round(h * 0.1);
        int arrow_w = (int) Math.round(w * 0.1);
        //---------
        ViewGroup.LayoutParams layoutParams = convertView.findViewById(R.id.img_arrow_type).getLayoutParams();
        layoutParams.height = arrow_h;
        //----
        layoutParams = convertView.findViewById(R.id.img_arrow_type).getLayoutParams();
        layoutParams.width = arrow_w;

        // Both checks are case-sensitive substring tests; Buy wins when both words appear, and a
        // type with neither word hides the arrow.
        if(card_list[position].trade_type.contains("Buy")){
            img_arrow_type.setImageDrawable(buy_arrow);
        }else{
            if(card_list[position].trade_type.contains("Sell")){
                img_arrow_type.setImageDrawable(sell_arrow);
            }else{
                //---- no arrow---
                img_arrow_type.setVisibility(View.INVISIBLE);
            }
        }

        //------------ time-------------
        Timestamp stamp = new Timestamp(Long.parseLong(card_list[position].timestamp + "000"));
        // The timestamp string is read as seconds, and appending 000 before parsing turns it into
        // milliseconds; a non-numeric value throws NumberFormatException.
        Date date = new Date(stamp.getTime());
        // Formats in the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String formattedDate = sdf.format(date);
        //---- type data------
        TextView tv_type = convertView.findViewById(R.id.tv_type);
        tv_type.setTextSize(Math.round(pixel / 20));
        tv_type.setText(card_list[position].trade_type);
        TextView tv_date = convertView.findViewById(R.id.tv_date);
        tv_date.setText(formattedDate);
        //------------ master comment-----------
        //---------
        int comment_h = (int) Math.round(h * 0.147);

        // The comment box is 14.7% of the card height and the full card width.
        layoutParams = convertView.findViewById(R.id.tv_comment).getLayoutParams();
        layoutParams.height = comment_h;
        //----
        layoutParams = convertView.findViewById(R.id.tv_comment).getLayoutParams();
        layoutParams.width = w;
        TextView tv_comment = convertView.findViewById(R.id.tv_comment);
        tv_comment.setTextSize(Math.round(pixel / 28));
        // An empty comment shows No comments instead.
        String comment = (card_list[position].comment.equals("")) ? "No comments" : card_list[position].comment;
        tv_comment.setText(comment);




        //------------ button type-------------

        //---------
        int button_h = (int) Math.round(h * 0.129); // height button yellow
        // The button is 12.9% of the card height and 86.4% of the card width.
        int button_w = (int) Math.round(w * 0.864); // width button yellow

        layoutParams = convertView.findViewById(R.id.btn_idea).getLayoutParams();
        layoutParams.height = button_h;
        //----
        layoutParams = convertView.findViewById(R.id.btn_idea).getLayoutParams();
        layoutParams.width = button_w;
        ((Button) convertView.findViewById(R.id.btn_idea)).setTextSize((int) Math.round(pixel / 11.35));

        ((Button) convertView.findViewById(R.id.btn_idea)).setText(card_list[position].type);

        //--------------- click on button------------
        convertView.findViewById(R.id.btn_idea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discards the top card through the static stack set in CardsFragment.getInfoJSON,
                // as a swipe would.
                CardsFragment.cardstack.discardTop(1);
            }

        });

        return convertView;
    }

    @Override
    public int getCount() {
        // The count comes from the array, since the base adapter holds no items.
        return card_list.length;
    }
}
