/*
 * Shows the home page: it sizes the logo and title from the screen size, builds the project list
 * from the saved login reply, and may jump straight to a project's cards. onCreateView records the
 * page name and context in STORAGE, then runs setSizes, getInfoJSON and notificationNavigate in
 * that order. The token and the name/url pairs are therefore stored before any jump. A JSON error
 * in the login reply leaves the list unset but still lets the jump run.
 */
package com.sytaria.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.sytaria.R;
import com.sytaria.STORAGE;
import com.sytaria.ui.cards.CardsFragment;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    com.sytaria.project[] projects;
    float startX = 0;
    float endX = 0;
    float startY = 0;
    float endY = 0;
    Context context;
    View root;
    public static String LOG_TAG = "myLogs";

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        HomeViewModel homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        root = inflater.inflate(R.layout.fragment_home, container, false);
        homeViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
            }
        });
        STORAGE.LastPage = "HomeFragment";
        // Saved globally, and getInfoJSON writes the token to storage with this context.
        STORAGE.HomeContext = this.getContext();
        context = this.getContext();
        setSizes();
        try {
            getInfoJSON(STORAGE.json_login);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            notificationNavigate();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return root;
    }

    private void notificationNavigate() throws IOException {
        String urlNavigate = STORAGE.notificationProject;
        // A pending notification project wins; otherwise the page saved in storage is used.
        if(urlNavigate.equals("")){
            urlNavigate = STORAGE.getFromStorage("page", context);
        }
        // An empty value means there is nowhere to go, and the home list stays shown.
        if(!urlNavigate.equals("")){
            STORAGE.project_for_cards=urlNavigate;
            CardsFragment cardsFragment = new CardsFragment();
            getFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, cardsFragment)
                    .addToBackStack(null)
                    .commit();
            // Clearing both sources after the switch makes the jump happen once rather than on
            // every return to home.
            STORAGE.notificationProject = "";
            STORAGE.addToStorage("page", "", context);
        }

    }

    private void setSizes() {
        int size_width_fact = STORAGE.size_width;
        int size_height_fact = STORAGE.size_height;

        ImageView imageLogo = root.findViewById(R.id.imageLogo);
        // For a 1080 by 2000 px screen the logo is 118 px high and 114 px wide.
        imageLogo.getLayoutParams().height = (int) Math.round(size_height_fact * 0.059);
        imageLogo.getLayoutParams().width = (int) Math.round(size_width_fact * 0.106);

        // A new CardsFragment and an open transaction are kept in STORAGE, and nothing is
        // committed here.
        STORAGE.cardFragment = new CardsFragment();
        STORAGE.fTrans = getFragmentManager().beginTransaction();
        STORAGE.LogoSize = (int) Math.round(size_height_fact * 0.08);
        STORAGE.symbol_h = (int) Math.round(size_height_fact * 0.06);
        // Both symbol sizes are scaled from the screen height, so the symbol is twice as wide as
        // it is high.
        STORAGE.symbol_w = (int) Math.round(size_height_fact * 0.12);
        TextView tv_title = root.findViewById(R.id.tv_title);
        tv_title.getLayoutParams().height = (int) Math.round(size_height_fact * 0.43);
        tv_title.getLayoutParams().width = (int) Math.round(size_width_fact * 0.6);
        tv_title.setTextSize(22);
    }

    private void getInfoJSON(String json_login) throws JSONException {
        // Convert responce String to json obj
        JSONObject jsonObj = new JSONObject(json_login);
        // The login reply must hold data.token and a data.pages array. A missing one throws, and
        // onCreateView catches it before the list is set.
        JSONObject jData = jsonObj.getJSONObject("data");
        STORAGE.token = jData.getString("token");
        JSONArray jsonArr = jData.getJSONArray("pages");

        //Запись значения в хранилище
        STORAGE.addToStorage(STORAGE.token_storage_name, STORAGE.token, STORAGE.HomeContext);
        ArrayList<Project> projects = new ArrayList<>();
        this.projects = new com.sytaria.project[jsonArr.length()];
        for (int i = 0; i < jsonArr.length(); i++) {
            // Each page's enabled field becomes the Project's access value, which HomeAdapter
            // checks against 1. A missing master reads as an empty string.
            projects.add(new Project(jsonArr.getJSONObject(i).getString("name"), jsonArr.getJSONObject(i).getString("enabled"), jsonArr.getJSONObject(i).getString("url"), jsonArr.getJSONObject(i).optString("master")));
            // Pairs are saved both ways, url to name and name to url, so HomeAdapter can find a
            // page's url from its button text.
            STORAGE.addToStorage(jsonArr.getJSONObject(i).getString("url"), jsonArr.getJSONObject(i).getString("name"), context);
            STORAGE.addToStorage(jsonArr.getJSONObject(i).getString("name"), jsonArr.getJSONObject(i).getString("url"), context);
        }
        // The same list is shared through STORAGE and given to the adapter.
        STORAGE.project = projects;

        ListView listView = root.findViewById(R.id.container);
        HomeAdapter projectsAdapter = new HomeAdapter(context, R.layout.home_projects, projects, getActivity());
        listView.setAdapter(projectsAdapter);

    }
}
