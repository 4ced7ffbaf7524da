/*
 * Shows SearchItem rows in the search_item layout, reusing recycled row views. Tapping a row hands
 * that row's card to CardInfo through STORAGE.cardInfo. It then starts CardInfo from the fragment
 * currently in nav_host_fragment, so that fragment's onActivityResult gets the answer.
 */
package com.sytaria.ui.search;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sytaria.CardInfo;
import com.sytaria.R;
import com.sytaria.STORAGE;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
    Context context;
    LayoutInflater layoutInflater;
    /**
     * The caller's list is kept as is. SearchFragment builds a new adapter around the list after
     * each change instead of notifying this one.
     */
    ArrayList<SearchItem> items;

    SearchAdapter(Context context, ArrayList<SearchItem> items)
    {
        this.context = context;
        this.items = items;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever rows are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // A recycled view is reused as is, and every field is overwritten below. Inflating with
        // parent and false gives the row the list's layout params without attaching it.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.search_item, parent, false);
        }

        // This is final so the click listener below can capture the row it was bound for.
        final SearchItem si = (SearchItem) getItem(position);

        ((TextView) view.findViewById(R.id.tv_search_symbol)).setText(si.pair);
        ((TextView) view.findViewById(R.id.tv_search_master)).setText(si.master);
        ((TextView) view.findViewById(R.id.tv_search_date)).setText(si.date);
        ((TextView) view.findViewById(R.id.tv_search_status)).setText(si.status);

        // The listener is set again on every bind, so a recycled view opens the card of its
        // current row and not the row it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CardInfo.class);
                // The card reaches CardInfo through the static STORAGE field, so it must be set
                // before the activity starts. The result for request code 1 goes back to the
                // fragment shown in the container, this search.
                STORAGE.cardInfo = si.card;
                ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).startActivityForResult(intent, 1);
            }
        });

        return view;
    }
}
