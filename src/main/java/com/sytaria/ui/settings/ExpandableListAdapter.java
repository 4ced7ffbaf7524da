/*
 * Shows per-product notification switches in an expandable list, with one group per product header
 * and one switch row per setting. Three maps keyed by the header string hold, at the same child
 * index, the switch label, its "true"/"false" state and the nick used in the request key. Tapping
 * a switch posts the new state with Volley. When the reply is "ok", the state is written back into
 * the state map, which is the caller's own map object.
 */
package com.sytaria.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sytaria.R;
import com.sytaria.STORAGE;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	

    /**
     * Used to inflate rows, to create the Volley queue and to show the error toast.
     */
    private Context context;
    /**
     * Sets the group order, and each entry is also the key into all three maps, so header strings
     * must be unique.
     */
    private List<String> listDataHeader;
    /**
     * Row labels per header; the size of each list sets that group's child count.
     */
    private HashMap<String, List<String>> listHashMap;
    /**
     * Row states as strings; only "true" (in any case) turns a switch on, and an entry changes
     * only after the server answers "ok".
     */
    private HashMap<String, List<String>> listHashChMap;
    /**
     * Per-row suffix placed into the POST parameter name.
     */
    private HashMap<String, List<String>> listHashMapNick;

	
	public String LOG_TAG = "myLogs";

    /**
     * Keeps references to the given list and maps rather than copies, so the caller and the
     * adapter see each other's changes.
     */
    public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listHashMap, HashMap<String, List<String>> listHashChMap, HashMap<String, List<String>> listHashMapNick) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listHashMap = listHashMap;
        this.listHashChMap = listHashChMap;
        this.listHashMapNick = listHashMapNick;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws NullPointerException if a header has no entry in the label map.
        return listHashMap.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listHashMap.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within a group, which the list accepts because hasStableIds is
        // false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTittle = (String)getGroup(groupPosition);
        // Inflates only when the list offers no recycled row to reuse.
        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_group,null);

        }

        TextView lblListHeader = convertView.findViewById(R.id.tv_title);

        lblListHeader.setText(headerTittle);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String)getChild(groupPosition,childPosition);
        // State and nick are read at the same header and index as the label, so each header's
        // three lists must be the same length.
        final String dataChecked = listHashChMap.get(listDataHeader.get(groupPosition)).get(childPosition);
        final String dataNick = listHashMapNick.get(listDataHeader.get(groupPosition)).get(childPosition);

        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_item_settings,null);

        }
        
        ((Switch)convertView.findViewById(R.id.switch1)).setText(childText);
        ((Switch)convertView.findViewById(R.id.switch1)).setChecked(Boolean.parseBoolean(dataChecked));
        
        // The listener is replaced on every bind, so a recycled row always posts the positions and
        // nick of the row it now shows.
        convertView.findViewById(R.id.switch1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
					// The switch has already toggled when onClick runs, so isChecked() is the new
					// state; v is the switch itself, and findViewById on it returns it.
					http_request(Boolean.toString(((Switch)v.findViewById(R.id.switch1)).isChecked()), dataNick, groupPosition, childPosition);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            }
          });


        return convertView;
    }
    
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Sends one switch change. For example, "true" becomes finalValue "1"; with settings_type
	 * "mails" and nick "N" the body carries immediate_mails_N=1, and an "ok" reply stores "true"
	 * at that row.
	 */
	private void http_request(final String dataChecked, final String dataNick, final int groupPosition, final int childPosition) throws UnsupportedEncodingException {
		
        final String finalValue;
        // Any input other than exactly "true" is sent as "0".
        if(dataChecked.equals("true"))
        	finalValue = "1";
        else
        	finalValue = "0";
        

		// Stopped once the answer or error has come.
		final RequestQueue queue = Volley.newRequestQueue(context);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, STORAGE.url_set_settings, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
					queue.stop();
					JSONObject json;
					try {
						json = new JSONObject(response);
						// Success is read from data.message, while the token refresh below reads
						// the top-level message and token.
						if(json.getJSONObject("data").getString("message").equals("ok")){
							String rep = finalValue;
							if(rep.equals("0")) {
								rep = "false";
							} else {
								rep = "true";
							}
							// Keeps the stored state in line with the switch, so rebinding the row
							// after scrolling shows the confirmed value.
							listHashChMap.get(listDataHeader.get(groupPosition)).set(childPosition, rep);
						} else {
							if(json.getString("message").equals("Update Token")) {
								STORAGE.token = json.getString("token");
								// Sends the same change again; getParams reads STORAGE.token when
								// the new request is built, so the refreshed token is used.
								http_request(dataChecked, dataNick, groupPosition, childPosition);
							}
						}
					} catch (JSONException | UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				queue.stop();
                // Only a toast is shown: the switch keeps its new position while the stored state
                // stays as it was.
                Toast.makeText(context, "Something went wrong, please try again later", Toast.LENGTH_LONG).show();
			}
		}) {
		    @Override
		    protected Map<String, String> getParams() {
		        Map<String, String>  params = new HashMap<>();
		        params.put("immediate_" + STORAGE.settings_type + "_" + dataNick,  finalValue);
		        params.put("name", STORAGE.client_name);
		        params.put("token", STORAGE.token);
		        return params;
		    }
		};
		queue.add(stringRequest);
	}
	
	
}
