/*
 * Holds app-wide state in static fields and offers static helpers for it: strings saved in the
 * app's default SharedPreferences, and GET, DELETE and POST calls to the server carrying the
 * current token. The endpoint URLs are built from url_server when the class loads and are rebuilt
 * by setSite, so setSite must run before requests can go to another server. The three request
 * methods share one flow. Each puts the token and get_data in the query and hands the request to
 * HttpRequestTask. Its handler then keeps the body when "error" is "0", retries after an "Update
 * Token" reply, or sends the user to LoginActivity after "Token Error".
 */
package com.sytaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentTransaction;

import com.apptakk.http_request.HttpRequest;
import com.apptakk.http_request.HttpRequestTask;
import com.apptakk.http_request.HttpResponse;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sytaria.ui.cards.CardsFragment;
import com.sytaria.ui.home.Project;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class STORAGE {

    public static String deviceType = "android";
    public static String client_name = "";
    /**
     * Base of every url_ field below. Change it through setSite, because assigning it directly
     * leaves the derived URLs pointing at the old server.
     */
    public static String url_server = "https://server.example";
    public static String token_storage_name;
    public static String client_storage_name;
    public static FragmentTransaction fTrans ;
    public static String LastPage = "";
    public static String deviceToken;
    public static String json_login = "";

    public static BottomNavigationView navView;
    /**
     * size_height and size_width start at 0 and are not set in this class.
     */
    public static int size_height = 0;
    public static int size_width = 0;


    public static String settings_type;
    public static String project_for_cards;


    /**
     * Holds com.sytaria.ui.home.Project items, a different class from com.sytaria.project. It
     * stays null until something assigns it.
     */
    public static  ArrayList<Project> project;

    public static com.sytaria.ui.cards.cards cardInfo = null;

    /**
     * Set by MyFirebaseMessagingService to the "page" value of the last received message, or to ""
     * when the message had none.
     */
    public static String notificationProject = "";

    /**
     * url_server_real and url_server_test are the two bases offered for setSite. site holds a
     * label, "Real" by default, that setSite does not change.
     */
    public static String url_server_real = "https://server.example";
    public static String url_server_test = "https://test-server.example";
    public static String site = "Real";
    public static void setSite(String url){
        url_server = url;

        url_login_name = url_server + "/mobile/login";
        url_login_token = url_server + "/mobile/login_by_token";
        url_search_fields = url_server + "/mobile/get_search_fields";
        // Only this entry ends with a slash, so callers append a file name to it.
        url_symbol_icon = url_server + "/img/symbols/";
        url_masters_ideas = url_server + "/mobile/master_ideas";
        url_search = url_server + "/mobile/search";
        url_get_settings = url_server + "/mobile/settings";
        url_set_settings = url_server + "/mobile/settings";
        url_get_faq = url_server + "/mobile/faqs";
        url_video = url_server + "/mobile/videos";
        url_image_upload = url_server + "/mobile/image";
        url_register_notufy = url_server + "/mt4/token_android";
        url_unregister_notufy = url_server + "/mt4/unsubscribe_device";
        url_calculate = url_server + "/mt4/get_calculator_data";
        url_master_idea = url_server + "/mt4/master_idea";
        url_current_price =url_server + "/mt4/current_price";
    }
    /**
     * Static initializers run in source order and url_server is declared above, so these start
     * from the default base.
     */
    public static  String url_login_name = url_server + "/mobile/login";
    public static  String url_login_token = url_server + "/mobile/login_by_token";
    public static  String url_current_price = url_server + "/mt4/current_price";
    public static  String url_search_fields = url_server + "/mobile/get_search_fields";
    public static  String url_symbol_icon = url_server + "/img/symbols/";
    public static  String url_masters_ideas = url_server + "/mobile/master_ideas";
    public static  String url_search = url_server + "/mobile/search";
    public static  String url_get_settings = url_server + "/mobile/settings";
    public static  String url_set_settings = url_server + "/mobile/settings";
    public static  String url_get_faq = url_server + "/mobile/faqs";
    public static  String url_video = url_server + "/mobile/videos";
    public static String url_image_upload = url_server + "/mobile/image";
    public static  String url_register_notufy = url_server + "/mt4/token_android";
    public static  String url_unregister_notufy = url_server + "/mt4/unsubscribe_device";
    public static  String url_calculate = url_server + "/mt4/get_calculator_data";
    public static  String url_master_idea = url_server + "/mt4/master_idea";

    public static Context APPCONTEXT;
    public static Context HomeContext;
    public static Context SearchContext;
    public static Context MainActivityContext;
    public static CardsFragment cardFragment;
    /**
     * Sent in the query of every request below. An "Update Token" reply replaces it and a "Token
     * Error" reply clears it to an empty string.
     */
    public static String token = "";

    /**
     * Saves value under name in the app's default preferences. apply() updates the in-memory copy
     * at once and writes to disk in the background. A null value removes the key, as
     * SharedPreferences treats putString with null. Any exception is swallowed, so the caller gets
     * no sign that nothing was saved.
     */
    public static void addToStorage(String name, String value,  Context CONTEXT) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(name, value);
            editor.apply();
        } catch (Exception e) {
        }
    }
    /**
     * Returns "" for a name that was never stored, so callers cannot tell a missing key from an
     * empty value. Unlike addToStorage, exceptions here reach the caller.
     */
    public static String getFromStorage(String name,  Context CONTEXT) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
        return  sharedPreferences.getString(name, "");
    }

    /**
     * get_data is appended straight after the token, so extra parameters must start with "&". With
     * token "abc" and get_data "&id=5", the request goes to URL?token=abc&id=5. Nothing is
     * URL-encoded. The method returns url_response[0] as it stands when execute() returns. It
     * starts as "EmptyString" here but as null in the DELETE and POST methods.
     */
    public static String get_request(final String get_data, final String URL, final Activity ACTIVITY, final Context CONTEXT) {
        // A one-element array because the anonymous handler may only capture effectively final
        // locals, yet it must store the body.
        final String[] url_response = {"EmptyString"};
        HttpRequest request = new HttpRequest(URL + "?token=" + token + get_data, "GET");

        HttpRequestTask requestTask = new HttpRequestTask(
                request,
                new HttpRequest.Handler() {
                    @Override
                    public void response(HttpResponse response) {
                        // Only HTTP 200 bodies are inspected. Any other code leads to the
                        // one-second sleep below and nothing else.
                        if (response.code == 200) {
                            JSONObject jsonObject = null;
                            String error_status = "";
                            try {
                                jsonObject = new JSONObject(response.body);
                                // getString coerces the value, so a numeric 0 in the JSON also
                                // yields "0". A missing key throws and leaves error_status empty.
                                error_status = jsonObject.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Any "error" value other than "0", including a missing field, goes to
                            // the message checks. A body that is not JSON is dropped.
                            if (error_status.equals("0")) {
                                url_response[0] = response.body;
                            } else if (jsonObject != null) {
                                try {
                                    // A missing "message" throws here and is only logged.
                                    if(jsonObject.getString("message").equals("Update Token")) {
                                        token = jsonObject.getString("token");
                                        // Repeats the same call with the new token, and its return
                                        // value is not used. Each further "Update Token" reply
                                        // nests another call.
                                        get_request(get_data, URL, ACTIVITY, CONTEXT);
                                    }else {
                                        // Clears the session and opens login through CONTEXT, which
                                        // need not be an activity, so in a new task.
                                        // ACTIVITY is finished so it does not stay under the login
                                        // screen. Messages other than these two are ignored.
                                        if(jsonObject.getString("message").equals("Token Error")) {
                                            token = "";
                                            Intent intent = new Intent(CONTEXT, LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            CONTEXT.startActivity(intent);
                                            ACTIVITY.finish();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                // Blocks the thread running the handler for one second. The
                                // request is not retried.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        requestTask.execute();
        return url_response[0];
    }
    /**
     * Same flow as get_request, but with the DELETE method and url_response starting as null.
     */
    public static String delete_request(final String get_data, final String URL, final Activity ACTIVITY, final Context CONTEXT) {
        final String[] url_response = new String[1];
        HttpRequest request = new HttpRequest(URL + "?token=" + token + get_data, "DELETE");

        HttpRequestTask requestTask = new HttpRequestTask(
                request,
                new HttpRequest.Handler() {
                    @Override
                    public void response(HttpResponse response) {
                        if (response.code == 200) {
                            JSONObject jsonObject = null;
                            String error_status = "";
                            try {
                                jsonObject = new JSONObject(response.body);
                                error_status = jsonObject.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (error_status.equals("0")) {
                                url_response[0] = response.body;
                            } else if (jsonObject != null) {
                                try {
                                    if(jsonObject.getString("message").equals("Update Token")) {
                                        token = jsonObject.getString("token");
                                        // Retries as a DELETE with the refreshed token, as the GET
                                        // branch does.
                                        delete_request(get_data, URL, ACTIVITY, CONTEXT);
                                    }else {
                                        if(jsonObject.getString("message").equals("Token Error")) {
                                            token = "";
                                            Intent intent = new Intent(CONTEXT, LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            CONTEXT.startActivity(intent);
                                            ACTIVITY.finish();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        requestTask.execute();
        return url_response[0];
    }
    /**
     * Same flow as get_request, sent as POST, with url_response starting as null.
     */
    public static String post_request(final String get_data, final String URL, final Activity ACTIVITY, final Context CONTEXT) {
        final String[] url_response = new String[1];
        // The token and get_data go in the query as for GET; the request body is the literal "{}".
        HttpRequest request = new HttpRequest(URL + "?token=" + token + get_data, "POST", "{}");

        HttpRequestTask requestTask = new HttpRequestTask(
                request,
                new HttpRequest.Handler() {
                    @Override
                    public void response(HttpResponse response) {
                        if (response.code == 200) {
                            JSONObject jsonObject = null;
                            String error_status = "";
                            try {
                                jsonObject = new JSONObject(response.body);
                                error_status = jsonObject.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (error_status.equals("0")) {
                                url_response[0] = response.body;
                            } else if (jsonObject != null) {
                                try {
                                    if(jsonObject.getString("message").equals("Update Token")) {
                                        token = jsonObject.getString("token");
                                        // Retries as a POST with the refreshed token and the same
                                        // query.
                                        post_request(get_data, URL, ACTIVITY, CONTEXT);
                                    }else {
                                        if(jsonObject.getString("message").equals("Token Error")) {
                                            token = "";
                                            Intent intent = new Intent(CONTEXT, LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            CONTEXT.startActivity(intent);
                                            ACTIVITY.finish();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        requestTask.execute();
        return url_response[0];
    }

    /**
     * LogoSize, symbol_h and symbol_w start at 0 and are not set in this class.
     */
    public static int LogoSize = 0;

    public static int symbol_h = 0;
    public static int symbol_w = 0;



}
