/*
 * Hosts the main screen. A bottom navigation bar swaps fragments into nav_host_fragment, and a
 * popup from the "more" item adds settings and FAQ screens. On creation it keeps the "name" extra
 * in a static field and publishes the navigation view and context in STORAGE. It can open the
 * calculator from intent extras. When STORAGE.json_login is empty, meaning LoginActivity has not
 * stored a login answer, it hands control back to the login screen.
 */
package com.sytaria;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sytaria.ui.calculator.CalculatorFragment;
import com.sytaria.ui.faq.FaqFragment;
import com.sytaria.ui.home.HomeFragment;
import com.sytaria.ui.search.SearchFragment;
import com.sytaria.ui.settings.SettingsFragment;
import com.sytaria.ui.videos.VideosFragment;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    BottomNavigationView navView;
    Context context;
    /**
     * Static copy of the "name" extra, which LoginActivity fills with the lowercased login.
     */
    public static String name;

    private String android_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getBaseContext();

        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        name = intent.getStringExtra("name");

        navView = findViewById(R.id.nav_view);
        // The navigation view is published in STORAGE so code outside this class can reach it.
        STORAGE.navView = navView;

        // context
        STORAGE.MainActivityContext = getBaseContext();

        navView.setOnNavigationItemSelectedListener(navListener);

        // A "fragment"="calculator" extra opens the calculator with entry, stoploss and pair, and
        // adds it to the back stack. Item index 3 is assumed to be the calculator in menu order.
        // A recreated activity gets its fragments and back stack back from its saved state.
        if (savedInstanceState == null && intent.getExtras() != null) {
            Bundle bundle = new Bundle();
            if (Objects.requireNonNull(intent.getExtras()).containsKey("fragment") && Objects.equals(intent.getExtras().getString("fragment"), "calculator")) {
                // Index 3 is marked checked by hand because the fragment is committed directly,
                // without going through the listener.
                navView.getMenu().getItem(3).setChecked(true);
                bundle.putString("entry", intent.getExtras().getString("entry"));
                bundle.putString("stoploss", intent.getExtras().getString("stoploss"));
                bundle.putString("pair", intent.getExtras().getString("pair"));
                Fragment fragment = new CalculatorFragment();
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, fragment).addToBackStack(null).commit();
            }
        }

        // Если не залогинен
        if (STORAGE.json_login.equals("")) {
            // LoginActivity sets json_login just before it starts this activity, so an empty value
            // means no login happened in this process.
            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the task, so back from the login screen
            // cannot return to this activity.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            finish();
        } else {
            // Если есть токкен, и сохранена ссылка на страницу
            // редирект или нет
            if (!STORAGE.notificationProject.equals(""))
                LoginActivity.open = true;
        }


    }

    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    Fragment selectedFragment = null;
                    switch (item.getItemId()) {
                        case R.id.navigation_home:
                            selectedFragment = new HomeFragment();
                            // Home also pops every back stack entry, including the calculator
                            // entry that onCreate can add.
                            MainActivity.this.getSupportFragmentManager()
                                    .popBackStack
                                            (null,
                                                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                                            );
                            break;
                        case R.id.navigation_video:
                            selectedFragment = new VideosFragment();
                            break;
                        case R.id.navigation_search:
                            selectedFragment = new SearchFragment();
                            break;
                        case R.id.navigation_calc:
                            selectedFragment = new CalculatorFragment();
                            break;
                        case R.id.navigation_more:

                            // "More" opens the popup instead of a fragment. Returning false keeps
                            // the item from showing as selected.
                            initiatePopupWindow();

                            return false;
                    }

                    if (selectedFragment != null) {
                        // Restores checkability on items 0 to 3, which the settings and FAQ
                        // handlers turn off.
                        navView.getMenu().getItem(0).setCheckable(true);
                        navView.getMenu().getItem(1).setCheckable(true);
                        navView.getMenu().getItem(2).setCheckable(true);
                        navView.getMenu().getItem(3).setCheckable(true);
                        getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment,
                                selectedFragment).commit();
                    }

                    return true;
                }


            };

    private void initiatePopupWindow() {

        //We need to get the instance of the LayoutInflater, use the context of this activity
        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //Inflate the view from a predefined XML layout
        View layout = factory.inflate(R.layout.popup_window_layout,
                null,
                false);
        // create a wrap-content PopupWindow
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // display the popup at the bottom end, above the navigation bar


        int height = navView.getHeight();
        // Anchored at the bottom end of the window and raised by the navigation bar's height, so
        // the popup sits just above the bar.
        pw.showAtLocation((View) findViewById(R.id.navigation_more), Gravity.BOTTOM | Gravity.END, 0, height);

        View container = pw.getContentView();
        container.findViewById(R.id.navigation_settings).setOnClickListener(v -> {
            Fragment selectedFragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().replace
                    (
                            R.id.nav_host_fragment, selectedFragment
                    )
                    .commit();
            // Making items 0 to 3 uncheckable removes the highlighted tab while a screen outside
            // the bar is shown.
            navView.getMenu().getItem(0).setCheckable(false);
            navView.getMenu().getItem(1).setCheckable(false);
            navView.getMenu().getItem(2).setCheckable(false);
            navView.getMenu().getItem(3).setCheckable(false);

            if (pw.isShowing()) {
                pw.dismiss();
            }
        });
        // The FAQ entry works like settings: it replaces the fragment, clears tab highlighting and
        // closes the popup.
        container.findViewById(R.id.navigation_faq).setOnClickListener(v -> {
            Fragment selectedFragment = new FaqFragment();
            getSupportFragmentManager().beginTransaction().replace
                    (
                            R.id.nav_host_fragment, selectedFragment
                    )
                    .commit();
            navView.getMenu().getItem(0).setCheckable(false);
            navView.getMenu().getItem(1).setCheckable(false);
            navView.getMenu().getItem(2).setCheckable(false);
            navView.getMenu().getItem(3).setCheckable(false);

            if (pw.isShowing()) {
                pw.dismiss();
            }
        });
    }


}
