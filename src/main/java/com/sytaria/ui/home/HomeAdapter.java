/*
 * Builds one row per Project for the home list, each a button labelled with the project's name and
 * sized from the screen height. Projects whose access value is 1 get two listeners: a touch
 * listener that swaps the button's colours and icon while pressed, and a click listener that opens
 * CardsFragment for that project. Any other access value shows a lock icon and disables the
 * button. The click path reads the project's url back from storage by the button text, using the
 * name-to-url pairs HomeFragment saves.
 */
package com.sytaria.ui.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

import com.sytaria.MainActivity;
import com.sytaria.R;
import com.sytaria.STORAGE;
import com.sytaria.ui.cards.CardsFragment;

import java.util.ArrayList;

public class HomeAdapter extends ArrayAdapter<Project> {
    public String LOG_TAG = "myLogs";

    public int resource;
    public Context context;
    public ArrayList<Project> projects;
    Activity activity;
    String url;

    /**
     * context must be a MainActivity, since myOnClick casts it to reach the fragment managers.
     */
    public HomeAdapter(Context context, int resource, ArrayList<Project> projects, Activity activity) {
        super(context, resource, projects);
        this.context = context;
        this.resource = resource;
        this.projects = projects;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String name = this.getItem(position).getName();
        String access = this.getItem(position).getAccess();
        url = this.getItem(position).getUrl();
        Drawable drawable_disabled = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.btn_logo_disabled, null);
        Drawable drawable_lock = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.btn_logo_lock, null);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Each call inflates a fresh row, so listeners and icons set below never carry over
        // between positions.
        convertView = inflater.inflate(resource, parent, false);

        Button btn_projects = convertView.findViewById(R.id.btn_project);
        btn_projects.setText(name);
        // Hides the divider under the last row only, for example position 4 in a list of 5.
        if(projects.size()==position+1){
            View viewLine = convertView.findViewById(R.id.view_line);
            viewLine.setVisibility(View.INVISIBLE);
        }
        // With a screen height of 2000 px the list area is 1200 px and each button is 108 px high.
        int list_height = (int) Math.round(STORAGE.size_height * 0.6);
        btn_projects.getLayoutParams().height = (int) Math.round(list_height * 0.09);
        // Only the exact string 1 enables the row. 0, an empty string or any other value takes the
        // locked branch.
        if (access.equals("1")) {
            btn_projects.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_disabled, null);
            btn_projects.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    doTouch((Button) v, event);
                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires after the touch highlighting.
                    return false;
                }
            });
            btn_projects.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myOnClick((Button) v);
                }
            });
        }else{
            btn_projects.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_lock, null);
            btn_projects.setEnabled(false);
        }

        return convertView;

    }

    /**
     * Press shows btn_logo_enabled, and release or move shows btn_logo_disabled again.
     */
    public void doTouch(Button btn_view, MotionEvent event) {
        Drawable drawable_disabled = ResourcesCompat.getDrawable(context.getResources(), R.drawable.btn_logo_disabled, null);
        Drawable drawable_enabled = ResourcesCompat.getDrawable(context.getResources(), R.drawable.btn_logo_enabled, null);
        int action = event.getAction();
        // ACTION_UP has no statements of its own and falls through to the ACTION_MOVE branch, so
        // both restore gray text and background. Cancel and other actions change nothing.
        switch (action) {
            //Затронули экран
            case MotionEvent.ACTION_DOWN:
                btn_view.setTextColor(Color.WHITE);
                btn_view.setBackgroundResource(R.drawable.btn_project_yellow);
                btn_view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_enabled, null);
                break;
            //Оторвали палец
            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_MOVE:
                btn_view.setTextColor(Color.parseColor("#98A9BC"));
                btn_view.setBackgroundResource(R.drawable.btn_project_gray);
                btn_view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable_disabled, null);
                break;
        }
    }

    public void myOnClick(Button button) {
        // Looks up the value saved under the project's name, which HomeFragment stores as its url,
        // and hands it to CardsFragment through STORAGE.
        STORAGE.project_for_cards = STORAGE.getFromStorage(button.getText().toString(), context);
        // The platform back stack is popped before the support manager swaps CardsFragment into
        // nav_host_fragment and records the change for Back.
        CardsFragment cardsFragment = new CardsFragment();
        ((MainActivity) context).getFragmentManager().popBackStack();
        ((MainActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, cardsFragment)
                .addToBackStack(null)
                .commit();
    }


}
