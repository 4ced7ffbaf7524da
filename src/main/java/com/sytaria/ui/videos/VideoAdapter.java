/*
 * Supplies list rows that each embed a web page. For every position it inflates the given row
 * layout, finds its WebView, enables JavaScript and loads the link of the Videos item at that
 * position.
 */
package com.sytaria.ui.videos;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import com.sytaria.R;

import java.util.ArrayList;

public class VideoAdapter extends ArrayAdapter<Videos> {
    public String LOG_TAG  = "myLogs";
    Context context;
    ArrayList<Videos> objects;
    int resource;
    Activity activity;

    public VideoAdapter(Context context, int resource, ArrayList<Videos> objects, Activity activity) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
        this.resource = resource;
        this.activity = activity;
    }

    /**
     * A new row is inflated on every call instead of reusing convertView, so each visible row
     * starts a fresh page load. The row layout must contain a view with id webView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        final String webUrl = getItem(position).getLink();

        LayoutInflater inflater = LayoutInflater.from(context);
        convertView = inflater.inflate(resource, parent, false);

        WebView wv = convertView.findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(webUrl);

        return convertView;
    }
}
