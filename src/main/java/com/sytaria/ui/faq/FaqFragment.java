/*
 * Fetches the FAQ from the server with the stored token and shows it as an expandable list of
 * questions whose answers open one at a time. onCreateView marks the page as Faq in STORAGE, keeps
 * the root view and context, sets the title and starts get_faq. The reply handler passes a
 * successful body to getInfoJSON only while STORAGE.LastPage still reads Faq. A late reply
 * therefore does not build the list after another page has taken over.
 */
package com.sytaria.ui.faq;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.apptakk.http_request.HttpRequest;
import com.apptakk.http_request.HttpRequestTask;
import com.apptakk.http_request.HttpResponse;
import com.sytaria.LoginActivity;
import com.sytaria.R;
import com.sytaria.STORAGE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqFragment extends Fragment {
    public String LOG_TAG = "myLogs";
    /**
     * Kept so the reply, which arrives after onCreateView has returned, can still find the list
     * view in this layout.
     */
    View root;
    Context context;
    private ExpandableListView listView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        FaqViewModel faqViewModel =
                ViewModelProviders.of(this).get(FaqViewModel.class);
        root = inflater.inflate(R.layout.fragment_faq, container, false);
        // The observer is empty, so the view model's text never reaches the screen.
        faqViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
            }
        });

        // Other pages write their own name here, and the reply handler compares against Faq before
        // filling the list.
        STORAGE.LastPage = "Faq";
        // Saved for the reply handler, which uses it for the toast, the login intent and the list
        // adapter.
        context = this.getContext();
        TextView tv_title = root.findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.fragment_faq));

        get_faq();
        return root;
    }

    private void get_faq(){
        // The token goes in the query string of a GET request.
        new HttpRequestTask(
                new HttpRequest(STORAGE.url_get_faq + "?token=" + STORAGE.token, "GET"),
                new HttpRequest.Handler() {
                    @Override
                    public void response(HttpResponse response) {
                        if (response.code == 200){
                            JSONObject jsonObj = null;
                            // Stays empty when the body is not JSON or has no error field, so such
                            // replies skip the success branch.
                            String error = "";
                            try {
                                // Convert responce String to json obj
                                jsonObj = new JSONObject(response.body);
                                error = jsonObj.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // An error value of 0 marks success. Any other value, including the
                            // empty default, falls to the token checks when the body parsed.
                            if(error.equals("0")){
                                try {
                                    if(STORAGE.LastPage.equals("Faq")) {
                                        getInfoJSON(response.body);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else if(jsonObj != null){
                                try {
                                    // "Update Token" stores the new token and repeats the request,
                                    // once for each such reply. "Token Error" clears the token,
                                    // opens the login screen and closes this activity while this
                                    // page is shown. Any other message is ignored.
                                    if(jsonObj.getString("message").equals("Update Token")){
                                        STORAGE.token = jsonObj.getString("token");
                                        get_faq();
                                    }else if(jsonObj.getString("message").equals("Token Error")){
                                        STORAGE.token = "";
                                        // requireActivity would throw once the fragment is
                                        // detached, so the switch to login only happens while it
                                        // is attached.
                                        if (isAdded()) {
                                            Intent i = new Intent(context, LoginActivity.class);
                                            startActivity(i);
                                            requireActivity().finish();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else if(isAdded()){
                            // Any status other than 200 only shows a generic toast while this page
                            // is shown, and the list stays empty.
                            Toast.makeText(context, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
        ).execute();
    }


    private void getInfoJSON(String body) throws JSONException {
        // Convert responce String to json obj
        JSONObject jsonObj = new JSONObject(body);
        // Expects a data array of objects with text and answer fields. A missing field throws,
        // get_faq catches it, and no adapter is set.
        JSONArray jsonArr = jsonObj.getJSONArray("data");

        List<String> listDataHeader = new ArrayList<String>();
        HashMap<String, List<String>> listDataChild = new HashMap<String, List<String>>();

        // Each entry becomes one header and a one-item child list. For entries (A, x) and (B, y)
        // the headers are [A, B] and the map holds A to [x] and B to [y].
        for(int i=0;i<jsonArr.length();i++) {
            listDataHeader.add(jsonArr.getJSONObject(i).getString("text"));
            List<String> answers = new ArrayList<String>();
            answers.add(jsonArr.getJSONObject(i).getString("answer"));
            // Keyed by the question text, so a repeated text keeps only the later answer in the
            // map while both headers remain.
            listDataChild.put(listDataHeader.get(i), answers);
        }


        listView = root.findViewById(R.id.lvExp);
        ExpandableListAdapter listAdapter = new ExpandableListAdapter(context, listDataHeader, listDataChild);
        listView.setAdapter(listAdapter);

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // -1 means no group has been expanded yet, so the first expansion collapses nothing.
            int previousGroup = -1;
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps one group open: expanding group 2 then group 5 collapses 2, while
                // expanding the same group again leaves it alone.
                if (groupPosition != previousGroup && previousGroup != -1)
                    listView.collapseGroup(previousGroup);
                previousGroup = groupPosition;}});
    }
}
