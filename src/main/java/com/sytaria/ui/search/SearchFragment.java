/*
 * Runs the search screen. On creation it fetches the filter choices with the stored token and
 * fills four spinners, each headed by a placeholder label. The search button then posts the chosen
 * filters for page 1. Reaching the end of the list posts the next page, and each non-empty answer
 * is appended to searchItems before the adapter is rebuilt. Any answer whose error is not "0" is
 * handled the same way: "Update Token" stores the new token and repeats the same request, while
 * "Token Error" clears the token and opens LoginActivity. Shared state is page, the selected
 * labels, the label-to-value JSON maps, STORAGE.token and STORAGE.LastPage.
 */
package com.sytaria.ui.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.apptakk.http_request.HttpRequest;
import com.apptakk.http_request.HttpRequestTask;
import com.apptakk.http_request.HttpResponse;
import com.sytaria.LoginActivity;
import com.sytaria.R;
import com.sytaria.STORAGE;
import com.sytaria.ui.cards.cards;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    ListView listView;
    View root;
    public String LOG_TAG = "myLogs";
    Context context;
    Activity activity;
    /**
     * The last page requested, counting from 1. Scrolling raises it, and it is stepped back when
     * that page comes back empty or fails.
     */
    int page = 1;
    /**
     * These map each label shown in a spinner (the keys) to the value sent to the server. They are
     * filled by getInfoJSON.
     */
    JSONObject masters;
    JSONObject symbols;
    JSONObject timePeriods;
    JSONObject tradeStatuses;
    JSONObject pages;
    /**
     * These are the spinner labels read at the last search press. Paging and refresh reuse them,
     * and they stay null until the search button is first pressed.
     */
    String symbol;
    String master;
    String time_period;
    String status;
    /**
     * Rows gathered across pages. Each search press replaces the list with a new empty one.
     */
    ArrayList<SearchItem> searchItems = new ArrayList<>();
    SearchAdapter searchAdapter;
    /**
     * The number of rows below the visible window at the last scroll callback. Starting at -1
     * makes the first real value always count as a change.
     */
    int lastPosition = -1;



    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        SearchViewModel searchViewModel =
                ViewModelProviders.of(this).get(SearchViewModel.class);
        root = inflater.inflate(R.layout.fragment_search, container, false);
        final TextView textView = root.findViewById(R.id.tv_title);
        final Button btn_search = root.findViewById(R.id.btn_search);
        searchViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
            }
        });
        // Paging restarts at 1 whenever the view is created again.
        page = 1;
        activity = getActivity();
        // http_request parses results only while STORAGE.LastPage still equals "Search".
        STORAGE.LastPage = "Search";
        // get_search_fields compares getContext() with this to check the fragment is still on the
        // same host.
        context=root.getContext();
        textView.setText(R.string.fragment_search);
        // This is 4% of the stored screen height, truncated by the cast; for example, 2000 gives
        // 80 px for the button and both spinner rows.
        int h_unit = (int) (STORAGE.size_height * 0.04 );

        btn_search.getLayoutParams().height = h_unit;

        LinearLayout ll = root.findViewById(R.id.ll_spinners1);
        ll.getLayoutParams().height = h_unit;
        ll = root.findViewById(R.id.ll_spinners2);
        ll.getLayoutParams().height = h_unit;

        // The spinners and the search button's click listener are set only when this request
        // answers, so until then the button has no listener.
        get_search_fields();

        listView = root.findViewById(R.id.search_listView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do Nothing!
            }
            @Override
            public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // An empty list has nothing to page from.
                if(totalItemCount == 0)
                    return;


                // Load the next page once the end of the list is reached
                if(totalItemCount >= 18)
                    if (lastPosition != totalItemCount - firstVisibleItem - visibleItemCount) {
                        // This is the count of rows below the window; for example, 20 total, first
                        // visible 12 and 8 visible gives 0. The value is acted on only when it
                        // changes, so repeated callbacks at the same spot send no duplicate
                        // requests. Lists under 18 rows never page.
                        lastPosition = totalItemCount - firstVisibleItem - visibleItemCount;
                        // Zero means the last row is on screen.
                        if (lastPosition == 0)
                            try {
                                // The page is advanced before the request, and jsonParse steps it
                                // back if that page comes back empty, the error listener if it
                                // fails. The last argument (e.g. 20 - 8 = 12) is the position
                                // restored after the list is rebuilt.
                                page++;
                                http_request(symbol, master, time_period, status, page, totalItemCount-visibleItemCount);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                    }
            }
        });
        return root;
    }

    /*
      * Get params to send them to server
       */
    private void get_search_fields(){
        // The token travels in the query string of a GET to the search-fields address.
        HttpRequest httpRequest = new HttpRequest(STORAGE.url_search_fields + "?token=" + STORAGE.token, "GET");
        HttpRequestTask requestTask = new HttpRequestTask(httpRequest,
                new HttpRequest.Handler() {
                    @Override
                    public void response(HttpResponse response) {
                        // Any status other than 200 only shows the unknown-error toast.
                        if (response.code == 200) {
                            JSONObject jsonObject = null;
                            // error starts as "", so a body that fails to parse or lacks "error"
                            // skips the success branch. If parsing failed, jsonObject is still
                            // null and nothing else happens.
                            String error = "";
                            try {
                                jsonObject = new JSONObject(response.body);
                                error = jsonObject.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(error.equals("0")) {
                                    try {
                                        // getContext() is null once the fragment is detached, so
                                        // the spinners are only filled while it is on the host it
                                        // was created on.
                                        if(getContext() == context)
                                            getInfoJSON(response.body);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                            }
                            else if(jsonObject != null){
                                try {
                                    // The new token is stored and the same request is sent again,
                                    // as many times as the server keeps answering "Update Token".
                                    if(jsonObject.getString("message").equals("Update Token")){
                                        STORAGE.token = jsonObject.getString("token");
                                        get_search_fields();
                                    }
                                    else if(jsonObject.getString("message").equals("Token Error")){
                                        // The cleared token sends the user to login, and the host
                                        // activity is closed, while this screen is shown.
                                        STORAGE.token = "";
                                        // startActivity and getActivity() need the fragment to be
                                        // attached, so nothing happens if it has already been
                                        // removed.
                                        if (isAdded()) {
                                            Intent newActivity = new Intent(context, LoginActivity.class);
                                            startActivity(newActivity);
                                            getActivity().finish();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        else{
                            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        requestTask.execute();
    }

    /**
     * Expects data.fields to hold master, symbol, timePeriod, tradeStatus and pages objects. A
     * missing one throws JSONException, which the caller only prints, leaving the spinners
     * unfilled and the button without a listener.
     */
    private void getInfoJSON( String response ) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONObject filds = jsonObject.getJSONObject("data").getJSONObject("fields");
        masters = filds.getJSONObject("master");
        symbols = filds.getJSONObject("symbol");
        timePeriods = filds.getJSONObject("timePeriod");
        tradeStatuses = filds.getJSONObject("tradeStatus");
        pages = filds.getJSONObject("pages");

        // Each spinner lists the placeholder first, then the keys of its JSON object.
        ArrayAdapter<String> symbolAdapter = new ArrayAdapter<String>(context , R.layout.spinner_item, get_array(symbols, getString(R.string.select_symbol)));
        symbolAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner spinSymbol = root.findViewById(R.id.spin_symbol);
        spinSymbol.setAdapter(symbolAdapter);

        ArrayAdapter<String> masterAdapter = new ArrayAdapter<String>(context , R.layout.spinner_item, get_array(masters, getString(R.string.select_master)));
        masterAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner spinMaster = root.findViewById(R.id.spin_master);
        spinMaster.setAdapter(masterAdapter);

        ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(context , R.layout.spinner_item, get_array(timePeriods, getString(R.string.select_time_period)));
        periodAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner spinPeriod = root.findViewById(R.id.spin_period);
        spinPeriod.setAdapter(periodAdapter);


        ArrayAdapter<String> trade_statusAdapter = new ArrayAdapter<String>(context , R.layout.spinner_item, get_array(tradeStatuses, getString(R.string.select_status)));
        trade_statusAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner spinTrade_status = root.findViewById(R.id.spin_trade_status);
        spinTrade_status.setAdapter(trade_statusAdapter);


        final Button btn_search = root.findViewById(R.id.btn_search);

        btn_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A new list and adapter clear the old results at once, and later pages append to
                // this fresh list.
                searchItems = new ArrayList<>();
                searchAdapter = new SearchAdapter(context, searchItems);
                listView.setAdapter(searchAdapter);
                // The button stays disabled until the response or error handler in http_request
                // enables it again.
                root.findViewById(R.id.btn_search).setEnabled(false);
                // The selected item is the label text. The placeholder label means no filter for
                // that field.
                symbol = ((Spinner) root.findViewById(R.id.spin_symbol)).getSelectedItem().toString();
                master = ((Spinner) root.findViewById(R.id.spin_master)).getSelectedItem().toString();
                time_period = ((Spinner) root.findViewById(R.id.spin_period)).getSelectedItem().toString();
                status = ((Spinner) root.findViewById(R.id.spin_trade_status)).getSelectedItem().toString();
                try {
                    // A new search starts at page 1, and last_pos 0 keeps the list at its top.
                    page = 1;
                    http_request(symbol, master, time_period, status, page, 0);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the head followed by every key of objs, in the order names() returns them. For
     * example, {"A":"1","B":"2"} with head "Select" gives ["Select","A","B"]. The array is sized
     * length()+1 so the head fits at index 0.
     */
    private String[] get_array(JSONObject objs, String head)throws JSONException {
        String[] arrays  = new String[objs.length() + 1];
        JSONArray jsonArray = objs.names();
        int size = jsonArray.length();
        arrays[0] = head;
        for(int i = 0; i < size; i++) {
                arrays[i + 1] = jsonArray.getString(i);
        }
        return arrays;
    }

    /**
     * last_pos is the list position to scroll to once the results are shown. A new request queue
     * is built for every call and stopped once its answer or error has come.
     */
    private void http_request(final String symbol, final String master, final String time_period, final String status, final int page, final int last_pos) throws UnsupportedEncodingException {
        final String sPage = String.valueOf(page);

        // Each call gets its own queue, and both listeners stop it once they run.
        final RequestQueue queue = Volley.newRequestQueue(context);
        // The body is sent as form fields built by getParams below.
        StringRequest request = new StringRequest(Request.Method.POST, STORAGE.url_search,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The queue is stopped first because it serves only this one request.
                        queue.stop();
                        JSONObject jsonObject = null;
                        String error = "";
                        try {
                            jsonObject = new JSONObject(response);
                            error = jsonObject.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Results are dropped once STORAGE.LastPage no longer equals "Search".
                        if (error.equals("0")) {
                            if(STORAGE.LastPage.equals("Search"))
                                jsonParse(response, last_pos);
                        } else if (jsonObject != null) {
                            try {
                                // optString gives "" when message is missing, so the next test
                                // runs getString. That call throws JSONException, which is caught
                                // and only printed.
                                if (jsonObject.optString("message").equals("Update Token")) {
                                    STORAGE.token = jsonObject.getString("token");
                                    // This repeats with the same filters, page and last_pos on a
                                    // new queue.
                                    http_request(symbol, master, time_period, status, page, last_pos);
                                } else if (jsonObject.getString("message").equals("Token Error")) {
                                    STORAGE.token = "";
                                    if (isAdded()) {
                                        Intent newActivity = new Intent(context, LoginActivity.class);
                                        startActivity(newActivity);
                                        getActivity().finish();
                                    }
                                }
                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        // The button is enabled after every successful response, even right after
                        // a retry with the new token has been sent.
                        root.findViewById(R.id.btn_search).setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // A failed next page is asked for again at the next arrival at the end.
                if (page > 1)
                    SearchFragment.this.page = page - 1;
                // Timeouts and missing connections get fixed texts, and every other failure gets
                // the unknown_error string.
                String errorMessage = context.getString(R.string.unknown_error);
                if (error instanceof TimeoutError)
                    errorMessage = "TimeoutError";
                if (error instanceof NoConnectionError)
                    errorMessage = "NoConnection";
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                // The button is enabled again so the search can be repeated.
                root.findViewById(R.id.btn_search).setEnabled(true);
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Every filter key is always sent: an empty string for a placeholder choice,
                // otherwise the server value for the label. If the label is not a key, getValue
                // throws, the exception is printed and that key is left out. contains means any
                // label holding the placeholder text counts as no filter.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", STORAGE.token);


                if (!time_period.contains( getString(R.string.select_time_period))) {

                    try {
                        params.put("timePeriod", getValue(timePeriods, time_period));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    params.put("timePeriod", "");

                if (!master.contains( getString(R.string.select_master))) {

                    try {
                        params.put("master", getValue(masters, master));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    params.put("master", "");


                if (!symbol.contains( getString(R.string.select_symbol))) {

                    try {
                        params.put("symbol", getValue(symbols, symbol));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    params.put("symbol", "");

                if (!status.contains( getString(R.string.select_status))) {

                    try {
                        params.put("tradeStatus", getValue(tradeStatuses, status));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    params.put("tradeStatus", "");

                // The page is the value captured when this call was made, not the current field.
                params.put("page", sPage );
                return params;
            }

            // Turns a spinner label into its server value, throwing JSONException when the label
            // is not a key.
            private String getValue(JSONObject json, String text) throws JSONException{
                return json.getString(text);
            }

        };

        // Each attempt waits 5000 ms. retry rethrows at once, so a timed-out request is not sent
        // again and goes straight to the error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        queue.add(request);

    }

    /**
     * This receives the answer from CardInfo, which the adapter starts with request code 1. The
     * request code is not checked. An action of "refresh" repeats the last search from page 1 with
     * the stored labels.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data !=null)
            if ( data.getStringExtra("action").equals("refresh")) {
                try {
                    page = 1;
                    http_request(symbol, master, time_period, status, page, 0);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
    }




    /*
      * Get Data from JSON
       */

    private void jsonParse(String response, int last_pos){

        // An empty "data" array shows a toast and steps page back, so the next arrival at the end
        // asks for the same page again. Each entry of a non-empty array becomes a cards object
        // plus a SearchItem appended to searchItems. A JSONException part way through keeps the
        // rows already added but skips rebuilding the adapter.
        try {
            JSONArray nameJsonArray = new JSONObject(response).getJSONArray("data");
            if (nameJsonArray.length() == 0) {
                Toast.makeText(context, R.string.no_ideas_found, Toast.LENGTH_SHORT).show();
                if (page > 1)
                    page--;
            } else {
                cards cardsItem;
                for (int i = 0; i < nameJsonArray.length(); i++) {

                    // The server sends seconds, and appending "000" turns them into milliseconds,
                    // e.g. "1234567890" becomes 1234567890000. The format is 24-hour, with no AM/PM
                    // marker, in the default time zone.
                    Timestamp timestamp = new Timestamp(Long.parseLong(nameJsonArray.getJSONObject(i).getString("timestamp") + "000"));
                    Date date = new Date(timestamp.getTime());
                    // The pattern is applied in the default locale and time zone; for example, a
                    // moment on 5 March at 14:07 becomes "03/05 14:07".
                    String date_str = new SimpleDateFormat("MM/dd HH:mm").format(date);

                    // optString gives "" for a missing field. The SearchItem below uses getString
                    // for pair, master_display_name and status, so a missing one of those throws.
                    cardsItem = new cards(
                            nameJsonArray.getJSONObject(i).optString("id"),
                            nameJsonArray.getJSONObject(i).optString("pair"),
                            nameJsonArray.getJSONObject(i).optString("timeframe"),
                            nameJsonArray.getJSONObject(i).optString("stoploss"),
                            nameJsonArray.getJSONObject(i).optString("takeprofit"),
                            nameJsonArray.getJSONObject(i).optString("takeprofit2"),
                            nameJsonArray.getJSONObject(i).optString("takeprofit3"),
                            nameJsonArray.getJSONObject(i).optString("entry"),
                            nameJsonArray.getJSONObject(i).optString("master_name"),
                            nameJsonArray.getJSONObject(i).optString("page"),
                            nameJsonArray.getJSONObject(i).optString("comment"),
                            nameJsonArray.getJSONObject(i).optString("trade_type"),
                            nameJsonArray.getJSONObject(i).optString("image"),
                            nameJsonArray.getJSONObject(i).optString("symbol_name"),
                            nameJsonArray.getJSONObject(i).optString("timestamp"),
                            nameJsonArray.getJSONObject(i).optString("status"),
                            nameJsonArray.getJSONObject(i).optString("type"),
                            nameJsonArray.getJSONObject(i).optString("master_display_name")
                    );

                    searchItems.add(new SearchItem(
                            nameJsonArray.getJSONObject(i).getString("pair"),
                            nameJsonArray.getJSONObject(i).getString("master_display_name"),
                            date_str,
                            nameJsonArray.getJSONObject(i).getString("status"),
                            cardsItem));
                }

                // A new adapter returns the list to its top, which is why setSelection follows.
                // For example, with 20 rows and 8 visible, last_pos 12 puts row 12 at the top, so
                // the last old rows stay in view above the new ones.
                searchAdapter = new SearchAdapter(context, searchItems);
                listView.setAdapter(searchAdapter);

                listView.setSelection(last_pos);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
