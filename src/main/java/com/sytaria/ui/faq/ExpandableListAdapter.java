package com.sytaria.ui.faq;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytaria.R;

import java.util.HashMap;
import java.util.List;

/**
 * FAQ list: each question is a group, as in the settings lists, and its answers (the server sends
 * one) are its children, shown as text instead of switches.
 */
public class ExpandableListAdapter extends com.sytaria.ui.settings.ExpandableListAdapter {

    public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listHashMap) {
        super(context, listDataHeader, listHashMap, null, null);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_faq, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_answer)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }
}
