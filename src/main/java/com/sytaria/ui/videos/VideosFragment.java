/*
 * Shows the videos page. On view creation it marks this page as current in the shared STORAGE
 * state, sets the title and requests the video list with the stored token. The response handler
 * takes one of three paths: it stores a refreshed token and retries, sends the user to login on a
 * token error, or parses the data array into Videos and binds them to the list through
 * VideoAdapter. A toast reports any HTTP status other than 200.
 */
package com.sytaria.ui.videos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosFragment extends Fragment {
    private VideosViewModel videosViewModel;
    View root;
    Activity activityVideo;
    public String LOG_TAG  = "myLogs";
    ArrayList<Videos> videos;
    VideoAdapter videoAdapter;
    Context context;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videosViewModel = ViewModelProviders.of(this).get(VideosViewModel.class);
        root = inflater.inflate(R.layout.fragment_videos, container, false);
        // The observer does nothing, and the view model's text is never shown on this page.
        videosViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {

            }
        });

        // Recorded before the request so the response handler can tell whether this page is still
        // the last one opened.
        STORAGE.LastPage = "Video";
        context = getContext();
        activityVideo = getActivity();

        TextView tv_title = root.findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.fragment_videos));

        fillData();

        return root;
    }

    private void fillData(){
        // The token travels as a query parameter of a GET request.
        HttpRequest httpRequest = new HttpRequest(STORAGE.url_video + "?token=" + STORAGE.token, "GET");

        HttpRequestTask httpRequestTask = new HttpRequestTask(httpRequest, new HttpRequest.Handler() {
            @Override
            public void response(HttpResponse response) {
                JSONObject jsonObject = null;
                if (response.code == 200){
                    String error = "";
                    try {
                        jsonObject = new JSONObject(response.body);
                        // If the body is not JSON or has no error key, error stays empty, and the
                        // check below treats that as a failure.
                        error = jsonObject.getString("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!error.equals("0")){
                        // body was not valid JSON
                        if (jsonObject == null) {
                            return;
                        }
                        try {
                            String message = jsonObject.getString("message");
                            // The server sent a replacement token, so it is stored and the whole
                            // request repeats. This can recurse again if the server keeps
                            // answering Update Token.
                            if (message.equals("Update Token")){
                                STORAGE.token = jsonObject.getString("token");
                                fillData();
                            } else if (message.equals("Token Error")){
                                // Leaving an empty token means later requests carry no stale
                                // value. Messages other than these two fall through with no
                                // action.
                                STORAGE.token = "";
                                // Only while this page is shown.
                                if (isAdded()) {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Skips rendering when another page has set LastPage while the request
                            // was in flight, for example when the user moved away before the reply
                            // arrived.
                            if (STORAGE.LastPage.equals("Video")){
                                getInfoJSON(response.body);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(context, "Something went wrong, please try again later", Toast.LENGTH_LONG).show();
                }
            }
        });
        httpRequestTask.execute();
    }

    /**
     * Builds a new list from the data array, one Videos per element from its title and url
     * strings, then attaches a new adapter to the list view. A missing key throws and leaves the
     * list view as it was.
     */
    private void getInfoJSON(String body) throws JSONException {
        JSONObject jsonObject = new JSONObject(body);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        videos = new ArrayList<Videos>();
        for (int i = 0; i < jsonArray.length(); i++) {
            videos.add(new Videos(
                    jsonArray.getJSONObject(i).getString("title"),
                    jsonArray.getJSONObject(i).getString("url"))
            );
        }

        ListView listView = root.findViewById(R.id.listView);
        videoAdapter = new VideoAdapter(context, R.layout.item_video, videos, activityVideo);
        listView.setAdapter(videoAdapter);
    }
}
