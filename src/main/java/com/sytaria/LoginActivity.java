/*
 * Runs the login screen. On start it applies the saved language and the saved server choice,
 * creates a notification channel, starts the messaging service, and asks Firebase for a device
 * push token. When that token arrives, a saved auth token triggers a silent token login; otherwise
 * the login card is shown. Submitting the form sends login and password through http_request, a
 * one-shot Volley POST. A successful answer stores the login JSON in STORAGE and opens
 * MainActivity, and timeouts are retried while the shared counter field lasts.
 */
package com.sytaria;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sytaria.notifications.MyFirebaseMessagingService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    public String LOG_TAG = "myLogs";

    CheckBox checkBox;
    Button btn_submit;
    EditText et_login;
    EditText et_pws;
    Switch switchSite;
    Activity activity;
    Context context;
    /**
     * Static flag that MainActivity sets to true when STORAGE.notificationProject is non-empty
     * after a login.
     */
    static boolean open = false;
    /**
     * Retry budget for timeout and no-connection errors, shared by every http_request call of this
     * activity. A submit resets it to 5, and each retry decrements it, so a login gets at most 6
     * attempts. The toast shows the value before the decrement: (5), (4) … (0).
     */
    int counter = 5;
    /**
     * Client name saved from an earlier login. It prefills the login field and is sent as the
     * login in a token login.
     */
    String clientName = "";

    @SuppressLint({"SetTextI18n", "HardwareIds"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Application context used for storage and toasts. The success handler checks that
        // getApplicationContext() is still this same object.
        context = getApplicationContext();

        // requireNonNull throws if the theme gives no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.activity_login);

        // context
        STORAGE.APPCONTEXT = getApplicationContext();

        // last page
        STORAGE.LastPage = "Login";

        // set locale
        locale();

        setupChannels();
        startService(new Intent(LoginActivity.this, MyFirebaseMessagingService.class));

        // Extras come from a tapped notification. When idea_type is present and is not "delete",
        // the page extra is kept in STORAGE.notificationProject, which MainActivity reads after
        // login.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("idea_type") != null) {
                if (extras.get("idea_type") != null && !((String) extras.get("idea_type")).equals("delete")) {
                    if (extras.get("page") != null)
                        STORAGE.notificationProject = (String) extras.get("page");
                }
            }
        }

        activity = this;

        switchSite = findViewById(R.id.switchSite);

        // The persisted "site" value picks the server. Any other value, including an empty one,
        // leaves STORAGE's current site and the switch unchanged.
        if (STORAGE.getFromStorage("site", context).equals("real")) {
            STORAGE.setSite(STORAGE.url_server_real);
            STORAGE.site = "Real";
            switchSite.setText(STORAGE.site);
            switchSite.setChecked(false);
        }
        else if (STORAGE.getFromStorage("site", context).equals("test")) {
            STORAGE.setSite(STORAGE.url_server_test);
            STORAGE.site = "Test";
            switchSite.setText(STORAGE.site);
            switchSite.setChecked(true);
        }

        // Storage key names depend on STORAGE.url_login_name as it stands after the site choice
        // above. The listener at 204 repeats this check because the URL can change with the site.
        if (STORAGE.url_login_name.contains("it-holic")) {
            // it-holic
            STORAGE.token_storage_name = "it-holic_token";
            STORAGE.client_storage_name = "it-holic_client";
        } else {
            STORAGE.token_storage_name = "token";
            STORAGE.client_storage_name = "client";
        }

        // Must run after the key names are chosen, or it would read the client name under the
        // wrong key.
        clientName = STORAGE.getFromStorage(STORAGE.client_storage_name, context);

        /**
         *  set sizes
         */
        setSizes();

        btn_submit = findViewById(R.id.btn_submit);
        et_login = findViewById(R.id.et_login);
        et_pws = findViewById(R.id.et_pws);
        // All four views must be looked up before getNotifyToken, whose callback enables
        // btn_submit.
        checkBox = findViewById(R.id.checkBox);

        // regular login
        getNotifyToken();
        // default client
        if (!clientName.equals(""))
            et_login.setText(clientName);

        /**
         * submit start work
         */
        btn_submit.setOnClickListener(new View.OnClickListener() {
            // An empty login with password "develop" or "user" only shows or hides the server
            // switch and stores the develop flag, with no request sent. Any other input is a real
            // login, which also needs the checkbox ticked.
            public void onClick(View view) {

                // Если не указанн логин, проверяем указан ли пароль
                if (et_login.getText().toString().equals("") && et_pws.getText().toString().equals("develop")) {
                    // Если указан пароль developer, можно переключить dev static url
                    switchSite.setVisibility(View.VISIBLE);
                    // getNotifyToken and the error handler read this "1" later to show the switch
                    // again.
                    STORAGE.addToStorage("develop", "1", context);
                } else if (et_login.getText().toString().equals("") && et_pws.getText().toString().equals("user")) {
                    switchSite.setVisibility(View.INVISIBLE);
                    STORAGE.addToStorage("develop", "0", context);
                } else {

                    if (checkBox.isChecked()) {

                        // счетчик количества попыток
                        counter = 5;

                        String login = et_login.getText().toString();
                        String password = et_pws.getText().toString();

                        // The client name is stored lowercased before the request. The success
                        // handler stores it again.
                        STORAGE.client_name = login;

                        STORAGE.addToStorage(STORAGE.client_storage_name, login.toLowerCase(), context);

                        // The button is disabled to stop double submits. The response and error
                        // handlers re-enable it, as does the catch below.
                        btn_submit.setEnabled(false);
                        try {
                            // deviceToken stays null until the Firebase task completes. After a
                            // failed task it is the empty string, so the request is still sent.
                            if (STORAGE.deviceToken != null)
                                http_request(login, password, "", STORAGE.deviceToken, STORAGE.deviceType);
                            else
                                Toast.makeText(context, "Device not ready to get notifications, please wait", Toast.LENGTH_SHORT).show();
                        } catch (Exception e1) {
                            // An exception thrown by http_request before the request is queued
                            // would otherwise leave the button disabled.
                            e1.printStackTrace();
                            btn_submit.setEnabled(true);
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.login_checkbox_is_unchecked), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // переключение Live - Test
        switchSite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Switching applies the same site logic as onCreate and also persists the choice under
            // "site".
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    STORAGE.setSite(STORAGE.url_server_test);
                    STORAGE.site = "Test";
                    switchSite.setText(STORAGE.site);
                    STORAGE.addToStorage("site", "test", context);
                } else {
                    STORAGE.setSite(STORAGE.url_server_real);
                    STORAGE.site = "Real";
                    switchSite.setText(STORAGE.site);
                    STORAGE.addToStorage("site", "real", context);
                }

                if (STORAGE.url_login_name.contains("it-holic")) {
                    // it-holic
                    STORAGE.token_storage_name = "it-holic_token";
                    STORAGE.client_storage_name = "it-holic_client";
                } else {
                    STORAGE.token_storage_name = "token";
                    STORAGE.client_storage_name = "client";
                }

            }
        });

    }

    // get device token
    private void getNotifyToken() {

        // The button stays disabled until the device token task completes.
        btn_submit.setEnabled(false);

        // The token request is asynchronous. Task listeners added without an executor run on the
        // main thread, so the views can be touched directly.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            // No device token (no play services, offline): the form is shown and
                            // the login goes on without notifications for this device.
                            STORAGE.deviceToken = "";
                            btn_submit.setEnabled(true);
                            findViewById(R.id.cardView).setVisibility(View.VISIBLE);
                            return;
                        } else {
                            // device token
                            STORAGE.deviceToken = task.getResult();

                            // сохраненный токен авторизации
                            String token = STORAGE.getFromStorage(STORAGE.token_storage_name, getBaseContext());
                            btn_submit.setEnabled(true);

                            // если есть токен, пробуем идти в меню
                            if (!token.equals("")) {
                                try {
                                    // Token login: clientName serves as the login and the password
                                    // is empty. Because the token argument is non-empty,
                                    // http_request picks url_login_token.
                                    http_request(clientName, "", token, STORAGE.deviceToken, STORAGE.deviceType);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                // если нет токена, то открываем поля аторизации
                                CardView cardview = findViewById(R.id.cardView);
                                // With no saved auth token, the form is shown for a manual login.
                                cardview.setVisibility(View.VISIBLE);

                                // developer and user check status
                                // if show button, make change dev. user
                                // if hided button, are only user
                                if (STORAGE.getFromStorage("develop", context).equals("1"))
                                    switchSite.setVisibility(View.VISIBLE);
                            }

                        }

                    }
                });
    }

    private void locale() {

        // An empty stored language keeps the device locale. For example, "de" would switch later
        // resource lookups to German strings.
        String language = STORAGE.getFromStorage("language", context);
        if (!language.equals("")) {
            Resources res = getResources();
            DisplayMetrics resMetrics = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            Locale locale = new Locale(language);
            conf.setLocale(locale);
            res.updateConfiguration(conf, resMetrics);
        }

    }

    private void setupChannels() {
        NotificationManager mNotificationManager;

        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence adminChannelName = "Goldcup";
        String adminChannelDescription = "GoldCup";
        int adminImportance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel adminChannel;
        // The channel uses high importance, with red lights and vibration. Its ID string is the
        // one notifications must name to land in it.
        adminChannel = new NotificationChannel("12088", adminChannelName, adminImportance);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(adminChannel);
        }
    }

    // set sizes
    private void setSizes() {
        int width;
        int height;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        width = displaymetrics.widthPixels;
        height = displaymetrics.heightPixels;

        // The raw pixel size of the screen is published in STORAGE.
        STORAGE.size_height = height;
        STORAGE.size_width = width;

        ImageView imageView = findViewById(R.id.imageLogo);

        /*
         * Logo
         */
        imageView.getLayoutParams().height = (int) Math.round(height * 0.07);
        // The logo is sized square from the screen height. For a 1080×2000 screen it is
        // round(2000×0.07) = 140 px on each side.
        findViewById(R.id.imageLogo).getLayoutParams().width = (int) Math.round(height * 0.07);

        /*
         * CardView
         */
        findViewById(R.id.cardView).getLayoutParams().height = (int) Math.round(height * 0.45);
        findViewById(R.id.cardView).getLayoutParams().width = (int) Math.round(width * 0.9);

        // The card size is recomputed so the fields inside it scale with the card. For 1080×2000
        // the card is 972×900 px, so each text field is round(972×0.876) = 851 by round(900×0.099)
        // = 89 px.
        int heightCV = (int) Math.round(height * 0.45);
        int widthCV = (int) Math.round(width * 0.9);

        /*
         * размеры логотипов и полей
         * */
        findViewById(R.id.imageGC).getLayoutParams().height = (int) Math.round(height * 0.059);
        findViewById(R.id.imageGC).getLayoutParams().width = (int) Math.round(width * 0.106);

        findViewById(R.id.et_login).getLayoutParams().height = (int) Math.round(heightCV * 0.099);
        findViewById(R.id.et_login).getLayoutParams().width = (int) Math.round(widthCV * 0.876);

        findViewById(R.id.et_pws).getLayoutParams().height = (int) Math.round(heightCV * 0.099);
        findViewById(R.id.et_pws).getLayoutParams().width = (int) Math.round(widthCV * 0.876);

        findViewById(R.id.imageIM).getLayoutParams().height = (int) Math.round(heightCV * 0.07);
        findViewById(R.id.imageIM).getLayoutParams().width = (int) Math.round(widthCV * 0.741);

        findViewById(R.id.checkBox).getLayoutParams().height = (int) Math.round(heightCV * 0.136);
        findViewById(R.id.checkBox).getLayoutParams().width = (int) Math.round(widthCV * 0.833);

        // Button text size is derived from the screen height in dp. At 2000 px and density 2.75,
        // the height is 727.27 dp, and 727.27 / 55.583 rounds to 13 sp.
        float dpHeigth = height / this.getResources().getDisplayMetrics().density;
        ((Button) findViewById(R.id.btn_submit)).setTextSize((int) Math.round(dpHeigth / 55.583));

    }

    /**
     * Login by name and password, or by saved token when _token is not empty
     */
    private void http_request(final String login, final String password, final String _token, final String deviceToken, final String deviceType) throws UnsupportedEncodingException {

        // A new Volley queue is created for each call, including each retry, and stopped once
        // its answer or error has come.
        final RequestQueue MyRequestQueue = Volley.newRequestQueue(LoginActivity.this);

        // An empty _token selects the name/password URL and a non-empty one selects the token URL.
        // getParams makes the same choice for the body.
        String url;

        if (_token.equals(""))
            url = STORAGE.url_login_name;
        else
            url = STORAGE.url_login_token;


        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {


            // Volley delivers this listener on the main thread.
            public void onResponse(String json_login) {
                MyRequestQueue.stop();

                String message = "";
                JSONObject jObj = null;
                String logged = "";

                // "logged" is read on its own, independent of "error"
                try {
                    // Missing keys or unparsable JSON leave message and logged as "", so neither
                    // branch below runs and only the button is re-enabled.
                    jObj = new JSONObject(json_login);
                    try {
                        message = jObj.getString("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        logged = jObj.getString("logged");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // error "1" carries a message. "Update Token" saves the new token and repeats the
                // call with the same arguments. "Token Error" clears the saved token silently. Any
                // other message clears it and is shown as a toast.
                if (message.equals("1")) {
                    try {

                        if (jObj.getString("message").equals("Update Token")) {
                            STORAGE.token = jObj.getString("token");
                            STORAGE.addToStorage(STORAGE.token_storage_name, STORAGE.token, context);

                            // update token
                            http_request(login, password, _token, deviceToken, deviceType);
                        } else if (jObj.getString("message").equals("Token Error")) {
                            STORAGE.token = "";
                            STORAGE.addToStorage(STORAGE.token_storage_name, STORAGE.token, context);
                        } else {
                            STORAGE.token = "";
                            STORAGE.addToStorage(STORAGE.token_storage_name, STORAGE.token, context);
                            Toast.makeText(LoginActivity.this.context, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // The checks are on string values, so a JSON boolean true, read through getString
                // as "true", counts as logged in, as does "1".
                if (logged.equals("1") || logged.equals("true")) {

                    // Proceeds only while the application context is the same object that was
                    // saved in context during onCreate.
                    if (getApplicationContext() == LoginActivity.this.context) {

                        STORAGE.addToStorage(STORAGE.client_storage_name, login.toLowerCase(), context);
                        // json_login must be set before MainActivity starts, because MainActivity
                        // sends the user back to login when it is empty.
                        STORAGE.json_login = json_login;
                        STORAGE.client_name = STORAGE.getFromStorage(STORAGE.client_storage_name, context);

                        // Меню
                        Intent intent = new Intent(LoginActivity.this.context, MainActivity.class);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // MainActivity reads this extra into its static name field.
                        intent.putExtra("name", login.toLowerCase());

                        LoginActivity.this.startActivity(intent);
                        // Finishing removes the login screen, so pressing back in the menu does
                        // not return to it.
                        LoginActivity.this.finish();
                    }

                } else if (logged.equals("2")) {

                    // если не прошла аторизация
                    // показываем структуру формы, для пробы еще раз зайти, или через пароль
                    CardView cardview = findViewById(R.id.cardView);
                    // logged "2" means the login was refused. The form is shown and the server's
                    // message is toasted.
                    cardview.setVisibility(View.VISIBLE);

                    try {
                        jObj = new JSONObject(json_login);
                        Toast.makeText(LoginActivity.this.context, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                btn_submit.setEnabled(true);

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyRequestQueue.stop();

                String message_error = "hmm";

                // Both error types give the same text with the current counter. Any other error
                // skips the retry path.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {

                    if (error instanceof TimeoutError)
                        message_error = getString(R.string.time_out_error) + " (" + counter + ")";

                    if (error instanceof NoConnectionError)
                        message_error = getString(R.string.time_out_error) + " (" + counter + ")";

                    Toast.makeText(LoginActivity.this.context, message_error, Toast.LENGTH_SHORT).show();

                    try {
                        // This one-second pause runs on the thread that delivers the error, before
                        // the next attempt is queued.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Starting from 5, the counters shown on retries are 5, 4, 3, 2, 1, and the
                    // error at 0 ends the retries and shows the form.
                    if (counter > 0) {
                        counter--;
                        try {
                            http_request(login, password, _token, deviceToken, deviceType);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // если не прошла аторизация
                        // показываем структуру формы, для пробы еще раз зайти, или через пароль
                        CardView cardview = findViewById(R.id.cardView);
                        cardview.setVisibility(View.VISIBLE);
                        btn_submit.setEnabled(true);

                        if (STORAGE.getFromStorage("develop", context).equals("1"))
                            switchSite.setVisibility(View.VISIBLE);
                    }

                } else {
                    // A non-network error shows the HTTP status when there is one. It also clears
                    // the saved auth token, so the next start shows the form instead of retrying
                    // the token.
                    Toast.makeText(LoginActivity.this.context, "hmm " + (error.networkResponse != null ? error.networkResponse.statusCode : error), Toast.LENGTH_SHORT).show();
                    CardView cardview = findViewById(R.id.cardView);
                    cardview.setVisibility(View.VISIBLE);
                    btn_submit.setEnabled(true);
                    STORAGE.token = "";
                    STORAGE.addToStorage(STORAGE.token_storage_name, STORAGE.token, context);

                    if (STORAGE.getFromStorage("develop", context).equals("1"))
                        switchSite.setVisibility(View.VISIBLE);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // A name login sends login and password. A token login sends the token instead,
                // and both send the device type and token.
                Map<String, String> MyData = new HashMap<>();

                if (_token.equals("")) {
                    MyData.put("login", login);
                    MyData.put("password", password);
                    MyData.put("deviceType", deviceType);
                    MyData.put("deviceToken", deviceToken);
                } else {
                    MyData.put("token", _token);
                    MyData.put("deviceType", deviceType);
                    MyData.put("deviceToken", deviceToken);
                }
                return MyData;

            }
        };

        // способ указания timeout
        MyStringRequest.setRetryPolicy(new RetryPolicy() {

            @Override
            public int getCurrentTimeout() {
                // Each attempt times out after 5 s. A zero retry count and a rethrowing retry()
                // stop Volley from retrying on its own, so only the counter logic retries.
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

        // Adding the request to the queue sends it. The queue is stopped again inside the
        // handlers.
        MyRequestQueue.add(MyStringRequest);

    }

}
