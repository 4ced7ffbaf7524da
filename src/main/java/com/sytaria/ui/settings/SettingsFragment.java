/*
 * Builds the settings screen: the logged-in name, a logout button, a language picker and two tabs
 * (email and phone) that each hold an expandable list of per-product notification switches.
 * onCreateView inflates root, sets context and starts getContent. getContent fetches the settings
 * asynchronously and, on an error value of "0", passes the body to getInfoJSON, which builds the
 * tabs and both adapters. A tab change sets STORAGE.settings_type, which an adapter reads when it
 * posts a switch change. setLocale stores the chosen language and retitles the texts already on
 * screen.
 */
package com.sytaria.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.apptakk.http_request.HttpRequest;
import com.apptakk.http_request.HttpRequestTask;
import com.apptakk.http_request.HttpResponse;
import com.sytaria.LoginActivity;
import com.sytaria.R;
import com.sytaria.STORAGE;
import com.sytaria.notifications.MyFirebaseMessagingService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * The inflated layout; every later view lookup, including those in async callbacks, goes
     * through it.
     */
    private View root;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
    	
		SettingsViewModel settingsViewModel =
                ViewModelProviders.of(this).get(SettingsViewModel.class);
        root = inflater.inflate(R.layout.fragment_settings, container, false);
        settingsViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
            }
        });
        STORAGE.LastPage = "Settings"; 
        // Must be set before getContent and any listener runs, because they use it for requests,
        // storage and intents.
        context = this.getContext();
    	// Returns at once, and the tabs and lists are filled later when the response arrives.
    	getContent();
        ((TextView)root.findViewById(R.id.logged)).setText(Html.fromHtml(STORAGE.getFromStorage(STORAGE.client_storage_name, context)));
        (root.findViewById(R.id.img_quit)).setOnClickListener(new View.OnClickListener() {
            // Logs out: stops the messaging service, clears the stored token, sends the unregister
            // request, opens login and finishes this activity.
            public void onClick(View v) {
            	context.stopService(new Intent(context, MyFirebaseMessagingService.class));
            	// Only the saved copy is cleared at this point; STORAGE.token still holds the
            	// value that the unregister request sends just below.
            	STORAGE.addToStorage(STORAGE.token_storage_name, "", context);
            	
            	Intent myIntent = new Intent(context, LoginActivity.class);
            	
                try {
    				http_request(STORAGE.client_name, STORAGE.token, STORAGE.deviceType);
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
                
                // Does not wait for the unregister reply, which arrives on its own queue.
                startActivity(myIntent);
                getActivity().finish();
                
            }
          });
        final TextView navTitle = root.findViewById(R.id.tv_title);
        // The same title rule is repeated in setLocale, so the title still carries the "(Test)"
        // suffix after a language change.
        if(STORAGE.site.equals("Test")){
            navTitle.setText(getString(R.string.fragment_settings) + " (Test)");
        } else {
            navTitle.setText(getString(R.string.fragment_settings));
        }
        
        // Turns the saved code into an index and then into a flag image, so "de" gives 2 and
        // lng_de; any unknown code gives -1 and leaves the image from the layout.
        int num = 0;
        
        String saved_Lng = STORAGE.getFromStorage("language", context);
        final ImageView image_lng = root.findViewById(R.id.image_language);
        switch (saved_Lng){
            case "en":
            	num = 0;
                break;
            case "fr":
            	num = 1;
                break;
            case "de":
            	num = 2;
                break;
            case "es":
            	num = 3;
                break;
            case "pt":
            	num = 4;
                break;
            case "cn":
            	num = 5;
                break;
            case "jp":
            	num = 6;
                break;
            default:
            	num = -1;
                break;
        }
        switch (num){
            case 0:
                image_lng.setImageResource(R.drawable.lng_en);
                break;
            case 1:
                image_lng.setImageResource(R.drawable.lng_fr);
                break;
            case 2:
                image_lng.setImageResource(R.drawable.lng_de);
                break;
            case 3:
                image_lng.setImageResource(R.drawable.lng_es);
                break;
            case 4:
                image_lng.setImageResource(R.drawable.lng_pt);
                break;
            case 5:
                image_lng.setImageResource(R.drawable.lng_cn);
                break;
            case 6:
                image_lng.setImageResource(R.drawable.lng_jp);
                break;
        }
        image_lng.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                initiatePopupWindow();
            }   
        });

        return root;
    }

    /**
     * Shows the language popup centred over root; the seven language views share one listener that
     * picks by view id.
     */
    private void initiatePopupWindow() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_language_layout, null, false);
        final PopupWindow pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.showAtLocation(root, Gravity.CENTER, 0, 0);
        
        View.OnClickListener clickListener = new View.OnClickListener() {
             public void onClick(View v) {
            	 // The flag is looked up from root on each click instead of being captured.
            	 final ImageView image_lng = root.findViewById(R.id.image_language);
            	 switch (v.getId()) {
                     case R.id.language_en:
                         setLocale("en");
                         image_lng.setImageResource(R.drawable.lng_en);
                         break;
                     case R.id.language_fr:
                         setLocale("fr");
                         image_lng.setImageResource(R.drawable.lng_fr);
                         break;
                     case R.id.language_de:
                         setLocale("de");
                         image_lng.setImageResource(R.drawable.lng_de);
                         break;
                     case R.id.language_es:
                         setLocale("es");
                         image_lng.setImageResource(R.drawable.lng_es);
                         break;
                     case R.id.language_pt:
                         setLocale("pt");
                         image_lng.setImageResource(R.drawable.lng_pt);
                         break;
                     case R.id.language_cn:
                         setLocale("cn");
                         image_lng.setImageResource(R.drawable.lng_cn);
                         break;
                     case R.id.language_jp:
                         setLocale("jp");
                         image_lng.setImageResource(R.drawable.lng_jp);
                         break;
                     // Any other id falls back to English.
                     default:
                         setLocale("en");
                         image_lng.setImageResource(R.drawable.lng_en);
                         break;
                 }
            	 // The popup closes after every choice.
            	 pw.dismiss();
             }
        };
        View language_en = pw.getContentView().findViewById(R.id.language_en);
        View language_fr = pw.getContentView().findViewById(R.id.language_fr);
        View language_de = pw.getContentView().findViewById(R.id.language_de);
        View language_es = pw.getContentView().findViewById(R.id.language_es);
        View language_pt = pw.getContentView().findViewById(R.id.language_pt);
        View language_cn = pw.getContentView().findViewById(R.id.language_cn);
        View language_jp = pw.getContentView().findViewById(R.id.language_jp);
        language_en.setOnClickListener(clickListener);
        language_fr.setOnClickListener(clickListener);
        language_de.setOnClickListener(clickListener);
        language_es.setOnClickListener(clickListener);
        language_pt.setOnClickListener(clickListener);
        language_cn.setOnClickListener(clickListener);
        language_jp.setOnClickListener(clickListener);
    }
    
    /**
     * Set in onCreateView; a null value here would break requests, storage and inflation.
     */
    private Context context;
    
    /**
     * Applies a language: it sets the locale on the resources configuration, saves the code under
     * "language" (the key onCreateView reads to pick the flag) and then retitles the visible
     * texts.
     */
    private void setLocale(String lang) {
        Resources res = getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang));
        STORAGE.addToStorage("language", lang, context);
        // Must run before the getString calls below, or they would still return text in the old
        // language.
        res.updateConfiguration(conf, dm);
        
        // Tab 0 is email and tab 1 is phone once getInfoJSON has set up the TabHost and added them.
        // Before that there is no tab widget, and getInfoJSON titles the tabs in the new language.
        TabHost tabHost = root.findViewById(R.id.tabHost);
        
        if (tabHost.getTabWidget() != null) {
            TextView tabTextView1 = tabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title);
            tabTextView1.setText(getString(R.string.settings_email));
            TextView tabTextView2 = tabHost.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title);
            tabTextView2.setText(getString(R.string.settings_phone));
    	
            // Picks the header texts by which tab is selected, matching the index rule in
            // onTabChanged.
            if(tabHost.getTabWidget().getChildTabViewAt(0).isSelected()){
                TextView tv_settings = root.findViewById(R.id.tv_settings);
                tv_settings.setText(getString(R.string.settings_email_notifications));
                TextView tv_settings_desc = root.findViewById(R.id.tv_settings_desc);
                tv_settings_desc.setText(getString(R.string.settings_receive_email));
            } else {
                TextView tv_settings = root.findViewById(R.id.tv_settings);
                tv_settings.setText(getString(R.string.settings_phone_notifications));
                TextView tv_settings_desc = root.findViewById(R.id.tv_settings_desc);
                tv_settings_desc.setText(getString(R.string.settings_receive_phone));
            }
        }
        
            // Retitles the shared bottom navigation by position; its menu needs at least four
            // items, or getItem throws.
            STORAGE.navView.getMenu().getItem(0).setTitle(getString(R.string.title_home));
        	STORAGE.navView.getMenu().getItem(1).setTitle(getString(R.string.title_search));
        	STORAGE.navView.getMenu().getItem(2).setTitle(getString(R.string.title_videos));
        	STORAGE.navView.getMenu().getItem(3).setTitle(getString(R.string.title_calc));

       final TextView navTitle = root.findViewById(R.id.tv_title);
       if(STORAGE.site.equals("Test")){
           navTitle.setText(getString(R.string.fragment_settings) + " (Test)");
       } else {
           navTitle.setText(getString(R.string.fragment_settings));
       }
    }
    
    /**
     * Unregisters this device: sends a DELETE carrying login, deviceType and token in the query
     * string, and also supplies them through getParams. Success clears STORAGE.token; on failure
     * the queue only stops and the token stays.
     */
    private void http_request(final String Login, final String token, final String deviceType) throws UnsupportedEncodingException {

		// Stopped once the answer or error has come.
		final RequestQueue queue = Volley.newRequestQueue(context);

		// For example, login "u1", deviceType "d" and token "t" give
		// "<base>?login=u1&deviceType=d&token=t"; the values are joined as they are.
		String url_notufy_unregister = STORAGE.url_unregister_notufy + "?login=" + Login + "&deviceType="+ deviceType + "&token=" + token;

		StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url_notufy_unregister, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				queue.stop();
		        STORAGE.token = "";
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				queue.stop();
			}
		}){
			  @Override
			    protected Map<String, String> getParams() {
			        Map<String, String>  params = new HashMap<>();
			        params.put("login", Login);
			        params.put("deviceType", deviceType);
			        params.put("token", token);
			        return params;
			    }
		};
	    // 5-second timeout, not retried.
	    stringRequest.setRetryPolicy(new RetryPolicy() {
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
	            // Rethrowing ends the attempts, so the error listener runs after the first
	            // failure.
	            throw error;
	        }
	    });
		queue.add(stringRequest);
	}
    
    /**
     * Fetches the settings asynchronously with the in-memory token and the stored client name. A
     * 200 reply with error "0" fills the views, "Update Token" stores the new token and fetches
     * again, and "Token Error" clears the token and opens login.
     */
    private void getContent(){
		HttpRequest getInfo = new HttpRequest(STORAGE.url_get_settings + "?token=" + STORAGE.token + "&name=" + STORAGE.getFromStorage(STORAGE.client_storage_name, context), "GET");

	     new HttpRequestTask(
	             getInfo,
	             new HttpRequest.Handler() {
	                 @Override
	                 public void response(HttpResponse response) {
	                     if(response.code == 200){
	                    	 
	                         JSONObject json = null;
	                         // Starts empty, so a body that fails to parse matches neither branch;
	                         // the null check on json then skips the message handling.
	                         String err = "";
	                         try {
	                             json = new JSONObject(response.body);
	                             err = json.getString("error");
	                         } catch (JSONException e) {
	                             e.printStackTrace();
	                         }
	                         if (err.equals("0")){
	                             // Only fill the views while the fragment is still attached to the same context
	                             if (SettingsFragment.this.getContext() == context) {
	                                 try {
	                                     // Tabs are added before the data is parsed, so a
	                                     // malformed data array can leave the tabs in place with
	                                     // the lists unfilled.
	                                     getInfoJSON(response.body);
	                                 } catch (JSONException e) {
	                                     e.printStackTrace();
	                                 }
	                             }
	                         } else if (json != null) {
	                             try {
	     				    		if(json.getString("message").equals("Update Token")) {
	     				    			STORAGE.token = json.getString("token");
	   				    				// Builds a new URL with the refreshed token; each "Update
	   				    				// Token" reply triggers one more request.
	   				    				getContent();
	     				    		} else if(json.getString("message").equals("Token Error")) {
	     	                             STORAGE.token = "";
	     	                             // Only while this page is shown.
	     	                             if (isAdded()) {
	     	                    		     Intent myIntent = new Intent(context, LoginActivity.class);
	     	                    		     startActivity(myIntent);
	     	                			     getActivity().finish();
	     	                             }
	     				    		}
	     				    	} catch (JSONException e) {
	     				            e.printStackTrace();
	     				    	}
	                         }
	                     } else {
	                         // Any status other than 200 only shows a toast, and the views stay
	                         // empty.
	                         Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
	                     }
	                 }
	             }
	     ).execute();
	}
    
    /**
     * Builds the screen from the settings JSON. It adds the email and phone tabs, then turns each
     * product whose has_access is "true" into a group in both lists. Each notificationSettings
     * entry gives a row label (displayName), a nick (masterName) and the email and phone enabled
     * flags. It then attaches the two adapters, expands all groups, styles the tabs and sizes the
     * tab strip.
     */
    private void getInfoJSON(String response) throws JSONException {

        final TabHost tabHost = root.findViewById(R.id.tabHost);
        // A TabHost found by id needs setup() before addTab can be used.
        tabHost.setup();
        
        // Tab tags are the localized titles. onTabChanged identifies the email tab by its index,
        // as a language chosen later retitles the tabs but keeps their tags.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(R.string.settings_email));
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(getString(R.string.settings_email));
        tabHost.addTab(tabSpec);
        // Matches tab 0, which is current right after setup, so a switch change before any tab
        // change posts under "mails".
        STORAGE.settings_type = "mails";
        
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec(getString(R.string.settings_phone));
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator(getString(R.string.settings_phone));
        tabHost.addTab(tabSpec2);
                
        JSONObject obj = new JSONObject(response);
        JSONArray m_jArry = obj.getJSONArray("data");
        
	    // Counts only accepted products, so it indexes the header lists. For products A (access),
	    // B (no access) and C (access), C is stored at count 1 while its productIndex is 2.
	    int count = 0;
	    List<String> listDataHeader = new ArrayList<>();
	    HashMap<String, List<String>> listHashMap = new HashMap<>();
	    List<String> listDataHeaderMobile = new ArrayList<>();
	    HashMap<String, List<String>> listHashMapMobile = new HashMap<>();
	    HashMap<String, List<String>> listHashMapMail = new HashMap<>();
	    HashMap<String, List<String>> listHashMapMobileVal = new HashMap<>();
	    HashMap<String, List<String>> listHashMapMailMasters = new HashMap<>();
	    HashMap<String, List<String>> listHashMapMobileMasters = new HashMap<>();
        for (int productIndex = 0; productIndex < m_jArry.length(); productIndex++) {
       		// getString returns a JSON boolean true as "true", so either form passes.
       		if(m_jArry.getJSONObject(productIndex).getString("has_access").equals("true")) {   		
        		// Each adapter gets its own header list with the same names; two products with the
        		// same name would share one map key, and the later one would overwrite the
        		// earlier.
        		listDataHeaderMobile.add(m_jArry.getJSONObject(productIndex).getString("productName"));
        		listDataHeader.add(m_jArry.getJSONObject(productIndex).getString("productName"));
   		
                JSONArray m_jArryNS = m_jArry.getJSONObject(productIndex).getJSONArray("notificationSettings");
                
                List<String> notificationS = new ArrayList<>();
                List<String> notificationSMobile = new ArrayList<>();
                List<String> notificationSResult = new ArrayList<>();
                List<String> notificationSResultMobile = new ArrayList<>();
                List<String> notificationSResultMasters = new ArrayList<>();
                List<String> notificationSResultMobileMasters = new ArrayList<>();
                for (int NS = 0; NS < m_jArryNS.length(); NS++) {
                	notificationS.add(m_jArryNS.getJSONObject(NS).getString("displayName"));
                	notificationSMobile.add(m_jArryNS.getJSONObject(NS).getString("displayName"));
                	notificationSResultMasters.add(m_jArryNS.getJSONObject(NS).getString("masterName"));
                	notificationSResultMobileMasters.add(m_jArryNS.getJSONObject(NS).getString("masterName"));
                	// The flags are kept as strings; the adapter parses them with
                	// Boolean.parseBoolean.
                	notificationSResult.add(m_jArryNS.getJSONObject(NS).getString("emailNotificationEnabled"));
                	notificationSResultMobile.add(m_jArryNS.getJSONObject(NS).getString("phoneNotificationEnabled"));
                }
                
                // All six maps use the same header key, and each product's lists have one entry
                // per setting, which is what the adapter's index lookups need.
                listHashMapMail.put(listDataHeader.get(count), notificationS);
                listHashMapMobile.put(listDataHeaderMobile.get(count), notificationSMobile);
                listHashMap.put(listDataHeader.get(count), notificationSResult);
                listHashMapMobileVal.put(listDataHeaderMobile.get(count), notificationSResultMobile);
                listHashMapMailMasters.put(listDataHeader.get(count), notificationSResultMasters);
                listHashMapMobileMasters.put(listDataHeaderMobile.get(count), notificationSResultMobileMasters);
                
                count++;
       		}
        }
        
        ExpandableListView mailListView = root.findViewById(R.id.lvExp1);
        // Label, state and nick lists are separate objects per adapter, so a toggle in the email
        // list changes only the email state map.
        ExpandableListAdapter mailAdapter = new ExpandableListAdapter(context, listDataHeader, listHashMapMail, listHashMap, listHashMapMailMasters);
        mailListView.setAdapter(mailAdapter);

        // Expands every group so all switches show without tapping the headers.
        for(int i = 0; i < listDataHeader.size(); i++) {
        	mailListView.expandGroup(i);
        }

        ExpandableListView mobileListView = root.findViewById(R.id.lvExp2);
        ExpandableListAdapter mobileAdapter = new ExpandableListAdapter(context, listDataHeaderMobile, listHashMapMobile, listHashMapMobileVal, listHashMapMobileMasters);
        mobileListView.setAdapter(mobileAdapter);

        for(int i = 0; i < listDataHeaderMobile.size(); i++) {
        	mobileListView.expandGroup(i);
        }
		   
        int currentIndex = tabHost.getCurrentTab();
        // Highlights the tab that is current right after setup; onTabChanged takes over the
        // styling from here.
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FFDF00"));
        TextView tv = tabHost.getTabWidget().getChildAt(currentIndex).findViewById(android.R.id.title);
        tv.setTextColor(Color.WHITE);
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            public void onTabChanged(String tabId) 
            {
                int currentIndex = tabHost.getCurrentTab();
                // Every tab is first reset to the inactive colours, so only the current tab stays
                // highlighted.
                for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) 
                {
                    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#EBEBEB"));
                    TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(Color.parseColor("#98A9BC"));
                }
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FFDF00"));
                TextView tv = tabHost.getTabWidget().getChildAt(currentIndex).findViewById(android.R.id.title);
                tv.setTextColor(Color.WHITE);
        		
                TextView tv_settings = root.findViewById(R.id.tv_settings);
                TextView tv_settings_desc = root.findViewById(R.id.tv_settings_desc);
                if(currentIndex == 0) {
                    tv_settings.setText(R.string.settings_email_notifications);
                    tv_settings_desc.setText(R.string.settings_receive_email);
                    // The next switch post uses "immediate_mails_..." here or
                    // "immediate_notifications_..." in the other branch.
                    STORAGE.settings_type = "mails";
                } else {
                    tv_settings.setText(R.string.settings_phone_notifications);
                    STORAGE.settings_type = "notifications";
                    tv_settings_desc.setText(R.string.settings_receive_phone);
                }
            }

        });

        int size_height = STORAGE.size_height;
        // The tab strip is 6% of the stored height, so 2000 gives Math.round(120.0), which is 120
        // pixels.
        root.findViewById(android.R.id.tabs).getLayoutParams().height = (int) Math.round(size_height * 0.06);
    }
}
