/*
 * Shows a form for creating or editing a trading idea: symbol, period and type spinners, price and
 * comment fields, and an optional screenshot. onCreate fills the form from intent extras, then
 * get_search_fields fetches the spinner choices, which getInfoJSON loads and preselects. For a new
 * idea, choosing a symbol calls get_request for the current price, and updateFields copies it into
 * the price fields. Save either uploads a newly picked picture with uploadImage, whose reply then
 * calls sendInfo, or calls sendInfo directly; sendInfo sends the idea through STORAGE and closes
 * the screen. The fields image and imageAdded carry the picture's state between these steps, while
 * STORAGE.token and STORAGE.LastPage are shared with other screens.
 */
package com.sytaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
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
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterIdeaActivity extends AppCompatActivity {

    /**
     * Key sent as "id": the "id" extra when editing, otherwise two random numbers below 100000
     * joined as text.
     */
    String id;
    String pair;
    String timeframe;
    String trade_type;
    /**
     * image is the screenshot URL sent with the idea; null means no picture, and "error" is set by
     * the upload handler so that sendInfo stops.
     */
    String stoploss, takeprofit, takeprofit2, takeprofit3, entry, comment, image=null;
    /**
     * page and master_name come from extras and go into the save query; sendInfo falls back to the
     * stored client name when master_name is missing.
     */
    String page, master_name, master_display_name;
    Activity activity;
    Context context;
    Button save, add_img, cancel;
    Uri mImageUri;
    /**
     * True while no freshly picked picture is waiting for upload, either because none was chosen
     * or because image already holds its URL; onActivityResult sets it false and a successful
     * upload sets it true again.
     */
    boolean imageAdded = true;
    /**
     * Only while this is true does choosing a symbol overwrite the price fields with the current
     * price.
     */
    boolean new_idea = true;
    ImageView img_screenshot;

    Bitmap bitmap;
    File file;

    /**
     * Request code passed to the picker and checked again in onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_master_idea);
        // The asynchronous handlers in get_search_fields and get_request check for this value
        // before touching views, so replies that arrive after another screen has changed it are
        // ignored.
        STORAGE.LastPage = "MasterIdea";
        activity = this;
        context = getBaseContext();

        save = findViewById(R.id.btn_save);
        cancel = findViewById(R.id.btn_cancel);
        img_screenshot = findViewById(R.id.img_screenshot);
        new_idea = true;

        Intent intent = getIntent();
        // For example, 4821 and 90017 give "482190017"; nothing is padded, so the id can be 2 to
        // 10 digits long.
        id = Integer.toString(new Random().nextInt(100000)) + Integer.toString(new Random().nextInt(100000));
        if (intent.getExtras()!=null) {
            // A "pair" extra means an existing idea is being edited: every field is prefilled and
            // the three spinners are locked, while getInfoJSON still selects the stored values
            // once the choices arrive.
            if (intent.getExtras().containsKey("pair")) {
                new_idea = false;
                id = intent.getExtras().getString("id");
                page = intent.getExtras().getString("page");
                master_name = intent.getExtras().getString("master_name");
                master_display_name = intent.getExtras().getString("master_display_name");
                pair = intent.getExtras().getString("pair");
                findViewById(R.id.spin_symbol).setEnabled(false);
                timeframe = intent.getExtras().getString("timeframe");
                findViewById(R.id.spin_period).setEnabled(false);
                trade_type = intent.getExtras().getString("trade_type");
                findViewById(R.id.spin_type).setEnabled(false);
                stoploss = intent.getExtras().getString("stoploss");
                ((EditText)findViewById(R.id.et_stoploss)).setText(stoploss);
                takeprofit = intent.getExtras().getString("takeprofit");
                ((EditText)findViewById(R.id.et_takeprofit)).setText(takeprofit);
                takeprofit2 = intent.getExtras().getString("takeprofit2");
                ((EditText)findViewById(R.id.et_takeprofit2)).setText(takeprofit2);
                takeprofit3 = intent.getExtras().getString("takeprofit3");
                ((EditText)findViewById(R.id.et_takeprofit3)).setText(takeprofit3);
                entry = intent.getExtras().getString("entry");
                ((EditText)findViewById(R.id.et_entry)).setText(entry);
                comment = intent.getExtras().getString("comment");
                ((EditText)findViewById(R.id.et_comment)).setText(comment);

                image = intent.getExtras().getString("image");
                // An empty string means the idea had no picture; otherwise the URL is previewed
                // and kept in image, so a save without a new pick sends it unchanged.
                if (!image.equals("")) {
                    Picasso.get().load(image).into(img_screenshot);
                    imageAdded = true;
                }



            } else if (intent.getExtras().containsKey("page")) {
                // With only "page", the form is for a new idea on that page; if the "new" key is
                // absent, the price prefill is still switched off.
                if (!intent.getExtras().containsKey("new")) {
                    new_idea = false;
                }
                page = intent.getExtras().getString("page");
                master_name = intent.getExtras().getString("master_name");
            }
        }

        // The spinners have no items until this reply arrives; the passed values, which are null
        // for a new idea, are the ones to preselect.
        this.get_search_fields(pair, timeframe, trade_type);


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start a second upload or request while one runs.
                // It is re-enabled in the send path, just before finish, and when the upload fails.
                save.setEnabled(false);
                // A picked but not yet uploaded picture goes through uploadImage, and its reply
                // handler continues the save; otherwise the idea is sent at once with the current
                // URL or null.
                if (!imageAdded)
                {
                    image = uploadImage();
                }
                else
                {
                    try {
                        sendInfo(image);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });

        add_img = findViewById(R.id.btn_add_img);
        add_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileChooser();
            }
        });

    }

    /**
     * Sends the idea using the form's current values and url as the picture link, then returns
     * RESULT_OK and closes; with "error" it stops early and leaves the form open.
     */
    private void sendInfo(String url) throws UnsupportedEncodingException {
        // "error" comes from uploadImage when the server did not answer with error "0"; save is
        // enabled again so the user can retry.
        if (url != null && url.equals("error"))
        {
            Toast.makeText(context, R.string.mi_image_error, Toast.LENGTH_SHORT).show();
            save.setEnabled(true);
            return;
        }
        // The spinner and field values are read at send time, so edits made after the screen
        // opened are included.
        pair = ((Spinner) findViewById(R.id.spin_symbol)).getSelectedItem().toString();
        timeframe = ((Spinner) findViewById(R.id.spin_period)).getSelectedItem().toString();
        trade_type = ((Spinner) findViewById(R.id.spin_type)).getSelectedItem().toString();

        stoploss = ((EditText) findViewById(R.id.et_stoploss)).getText().toString();
        takeprofit = ((EditText) findViewById(R.id.et_takeprofit)).getText().toString();
        takeprofit2 = ((EditText) findViewById(R.id.et_takeprofit2)).getText().toString();
        takeprofit3 = ((EditText) findViewById(R.id.et_takeprofit3)).getText().toString();
        entry = ((EditText) findViewById(R.id.et_entry)).getText().toString();
        comment = ((EditText) findViewById(R.id.et_comment)).getText().toString();

        if (!imageAdded)
            uploadImage();
        else
        {
            image = url;
            // A missing master_name, or the text "null", is treated as absent and replaced by the
            // stored client name when one exists.
            if (master_name == null || master_name.equals("null")) {
                if (STORAGE.getFromStorage(STORAGE.client_storage_name, context)!= null) {
                    master_name = STORAGE.getFromStorage(STORAGE.client_storage_name, context);
                }
            }
            if (master_name !=null && !master_name.equals("null") && STORAGE.getFromStorage(STORAGE.client_storage_name, context)!= null)
            {
                // Only comment is URL-encoded, so "buy & hold" becomes "buy+%26+hold"; the other
                // values go in as typed, and "&image=" is added only when image is not null.
                String info_data = "&id="+id+"&pair="+pair+"&timeframe="+timeframe+
                        "&stoploss="+stoploss+"&takeprofit="+takeprofit+"&takeprofit2="+takeprofit2+
                        "&takeprofit3="+takeprofit3+"&entry="+entry+"&master_name="+master_name+"&page="+page+
                        "&comment="+ URLEncoder.encode(comment, "utf-8") +"&trade_type="+trade_type
                        +(image!=null?"&image="+image:"");
                STORAGE.get_request(info_data, STORAGE.url_master_idea, activity, context);
                save.setEnabled(true);

                Intent return_intent = new Intent();
                // The caller sees RESULT_OK with action "save".
                return_intent.putExtra("action","save");
                setResult(RESULT_OK, return_intent);
                finish();
            }
            else
            {
                // With no usable name, both values are shown in a toast and the screen closes
                // without a result, so the caller gets RESULT_CANCELED.
                Toast.makeText(context,"Null, null everywhere clientName="+master_name+" storage = "
                                + STORAGE.getFromStorage(STORAGE.client_storage_name, context),
                        Toast.LENGTH_SHORT).show();
                finish();

            }
        }
    }


    /**
     * Posts the picked picture as Base64 JPEG together with the token, on a new Volley queue for
     * each call. The reply is JSON with "error" and "url"; the upload's outcome reaches the save
     * through onResponse, which calls sendInfo.
     */
    private String uploadImage()
    {
        final String[] link = new String[1];
        // Stopped once the upload's answer or error has come.
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest request= new StringRequest(Request.Method.POST, STORAGE.url_image_upload, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Each queue serves only this one request, so it is stopped as soon as a reply
                // comes.
                requestQueue.stop();
                link[0] = response;
                JSONObject jObject = null;
                try {
                    jObject = new JSONObject(link[0]);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If the body is not JSON or has no "error" key, error stays empty and the upload
                // counts as failed, the same as a nonzero code.
                String error="";
                String url = "";
                if (jObject!=null)
                {
                    try {
                        error = jObject.getString("error");
                        url = jObject.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (error.equals("0"))
                {
                    image = url;
                    // With imageAdded true, sendInfo takes its send branch and a later save does
                    // not upload the same picture again.
                    imageAdded = true;
                }
                else
                {
                    image = "error";
                }
                try {
                    // sendInfo either sends the idea with the new URL or, for "error", shows a
                    // toast and re-enables save.
                    sendInfo(image);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                requestQueue.stop();
                Toast.makeText(context, ""+ e, Toast.LENGTH_SHORT).show();
                // After a network error or timeout no idea is sent; imageAdded stays false, so the
                // next tap on save tries the upload again.
                save.setEnabled(true);
            }
        })
        {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                try {
                    // The bitmap is decoded from the picked URI only when Volley builds the
                    // request body, so the full image is loaded only for an upload.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String imageString = getStringImage(bitmap);
                map.put("image", imageString);
                // The token is read at body-building time, so a token refreshed in the meantime is
                // used.
                map.put("token", STORAGE.token);
                return map;
            }
        };
        // A 20 second timeout with a retry count of 0 and a retry() that rethrows means a failed or
        // timed-out upload is not repeated. The error listener shows a toast and enables save.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Milliseconds, so the upload may take up to 20 seconds.
                return 20000;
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
        requestQueue.add(request);
        // The uploaded URL reaches the save through onResponse, which fills link[0] and image when
        // the reply arrives.
        return link[0];

    }

    /**
     * Compresses as JPEG at quality 100 and encodes with Base64.DEFAULT, which breaks the text
     * into lines; the result is sent as the "image" form field.
     */
    private String getStringImage(Bitmap bitmap) {

        ByteArrayOutputStream baos=new  ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG,100, baos);

        byte []   imageBytes = baos.toByteArray();

        return Base64.encodeToString(imageBytes, Base64.DEFAULT);

    }



    private void openFileChooser() {
        // Opens the system picker for any image type; the choice returns through onActivityResult
        // with PICK_IMAGE_REQUEST.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a result without a URI leaves the previous picture and imageAdded as
        // they were.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                        && data != null && data.getData() != null) {
            mImageUri = data.getData();
            file = new File(Objects.requireNonNull(mImageUri.getPath()));

            // The preview appears right away, but nothing is uploaded until save is tapped.
            Picasso.get().load(mImageUri).into(img_screenshot);
            imageAdded = false;
        }
    }


    /**
     * Fetches the spinner choices with the token in the query; after a token refresh it calls
     * itself again with the same preselection values.
     */
    private void get_search_fields (String pair, String timeframe, String idea_type)
    {
        HttpRequestTask requestTask = new HttpRequestTask(
                new HttpRequest(STORAGE.url_search_fields + "?token=" + STORAGE.token, "GET"),
                new HttpRequest.Handler() {
                    @Override
                    public void response(HttpResponse response) {

                        if (response.code == 200)
                        {
                            JSONObject jObject = null;
                            String error = "";
                            try {
                                jObject = new JSONObject(response.body);
                                error = jObject.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // On error "0" the spinners are filled, but only while this screen is
                            // still recorded in LastPage.
                            if (error.equals("0")){
                                try {
                                    if (STORAGE.LastPage.equals("MasterIdea")) {
                                        getInfoJSON(response.body, pair, timeframe, idea_type);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else if (jObject != null) {
                                try {
                                    // "Update Token" stores the new token and repeats the request;
                                    // "Token Error" clears the token, opens login and closes this
                                    // screen; other messages are ignored.
                                    if (jObject.getString("message").equals("Update Token"))
                                    {
                                        STORAGE.token = jObject.getString("token");
                                        get_search_fields(pair, timeframe, idea_type);
                                    }
                                    else if (jObject.getString("message").equals("Token Error"))
                                    {
                                        STORAGE.token = "";
                                        Intent intent = new Intent(context, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        else
                        {
                            // Any status other than 200 shows a toast and pauses for one second,
                            // without retrying.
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
     * Expects data.fields with a "symbol" object, whose keys are the pairs, and "idea_types" and
     * "timeframes" arrays, then builds one adapter for each spinner and preselects the passed
     * values.
     */
    private void getInfoJSON(String response, String pair_, String timeframe_, String type_) throws JSONException {
        JSONObject json = new JSONObject(response);
        JSONObject data = json.getJSONObject("data");
        JSONObject fields = data.getJSONObject("fields");
        JSONObject symbol = fields.getJSONObject("symbol");
        JSONArray idea_types = fields.getJSONArray("idea_types");
        JSONArray timeframes = fields.getJSONArray("timeframes");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_master_ideas_item, get_array(symbol));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_master_ideas);
        Spinner spinner = findViewById(R.id.spin_symbol);
        spinner.setAdapter(adapter);
        // The index comes from symbol.names(), the same order get_array uses, so it matches the
        // adapter position; with no match the first item stays selected, and with duplicates the
        // last match wins.
        if (pair_ != null) {
            JSONArray s = symbol.names();
            for (int i = 0; i<s.length(); i++)
                if (s.getString(i).equals(pair_))
                    ((Spinner)findViewById(R.id.spin_symbol)).setSelection(i);
        }
        ArrayAdapter<String>  adapter_idea_types = new ArrayAdapter<String>(context, R.layout.spinner_master_ideas_item, get_array_from_jarray(idea_types));
        adapter_idea_types.setDropDownViewResource(R.layout.simple_spinner_dropdown_master_ideas);
        Spinner spinner_type = findViewById(R.id.spin_type);
        spinner_type.setAdapter(adapter_idea_types);
        if (type_ != null) {
            for (int i = 0; i<idea_types.length(); i++)
                if (idea_types.getString(i).equals(type_))
                    ((Spinner)findViewById(R.id.spin_type)).setSelection(i);
        }

        ArrayAdapter<String>  adapter_timeframes = new ArrayAdapter<String>(context, R.layout.spinner_master_ideas_item, get_array_from_jarray(timeframes));
        adapter_timeframes.setDropDownViewResource(R.layout.simple_spinner_dropdown_master_ideas);
        Spinner spinner_timeframe = findViewById(R.id.spin_period);
        spinner_timeframe.setAdapter(adapter_timeframes);
        // For example, timeframes ["M5","H1","D1"] with timeframe_ "H1" selects position 1.
        if (timeframe_ != null) {
            for (int i = 0; i < timeframes.length(); i++)
                if (timeframes.getString(i).equals(timeframe_))
                    ((Spinner)findViewById(R.id.spin_period)).setSelection(i);
        }

        Spinner sPair = findViewById(R.id.spin_symbol);

        // For a new idea, prefill the price fields with the current price of the chosen pair
        sPair.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // new_idea is read each time the event fires, so an edited idea never has its
                // stored prices overwritten.
                if (new_idea)
                get_request("&pair=" + ((Spinner) findViewById(R.id.spin_symbol)).getItemAtPosition(i).toString(),
                        STORAGE.url_current_price, activity, context);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The form container is revealed only here, after all three spinners have adapters.
        findViewById(R.id.linearLayoutContainer).setVisibility(View.VISIBLE);

    }
    /**
     * Copies the array's elements in order into a String array of the same length.
     */
    private String[] get_array_from_jarray (JSONArray j) throws JSONException {
        String[] s = new String[j.length()];
        for (int i =0; i<j.length(); i++) {
            s[i] = j.getString(i);
        }
        return s;
    }

    /**
     * Collects the object's keys in names() order; the array's size equals the number of keys.
     */
    private String[] get_array (JSONObject j) throws JSONException {
        String[] s = new String[j.length()];
        JSONArray lables = j.names();
        for (int i =0; i<lables.length(); i++) {
            s[i] = lables.getString(i);
        }
        return s;
    }

    //GET REQUEST
    public void get_request (String get_data, String url_address, Activity activity, Context context)
    {
        // Works like get_search_fields but passes a successful reply to updateFields; get_data
        // must begin with "&" because it follows "?token=".
        HttpRequestTask requestTask = new HttpRequestTask(
                new HttpRequest(url_address + "?token=" + STORAGE.token + get_data, "GET"),
                new HttpRequest.Handler() {
                    @Override
                    public void response(HttpResponse response) {

                        if (response.code == 200)
                        {
                            JSONObject jObject = null;
                            String error = "";
                            try {
                                jObject = new JSONObject(response.body);
                                error = jObject.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (error.equals("0"))
                            {
                                if (STORAGE.LastPage.equals("MasterIdea"))
                                    updateFields(response.body);

                            }
                            else if (jObject != null) {
                                try {
                                    if (jObject.getString("message").equals("Update Token"))
                                    {
                                        STORAGE.token = jObject.getString("token");
                                        // Repeats the same call with the refreshed token.
                                        get_request(get_data, url_address, activity, context);
                                    }
                                    else if (jObject.getString("message").equals("Token Error"))
                                    {
                                        STORAGE.token = "";
                                        Intent intent = new Intent(context, LoginActivity.class);
                                        // The context here is the base context, not an activity,
                                        // and starting an activity from a non-activity context
                                        // needs FLAG_ACTIVITY_NEW_TASK.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                        activity.finish();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else
                        {
                            // Any status other than 200 shows a toast and pauses for one second,
                            // without retrying.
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
     * Copies the reply's "price" into the entry, stop loss and first take profit fields, leaving
     * takeprofit2 and takeprofit3 as they were; a body that is not JSON or has an empty price
     * changes nothing.
     */
    private void updateFields(String response)
    {
        JSONObject jObject = null;
        String error = "", price="";
        try {
            jObject = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jObject != null) {
            error = jObject.optString("error", "");
            price = jObject.optString("price", "");
        }

        if (!price.equals(""))
        {
            ((EditText)findViewById(R.id.et_entry)).setText(price);
            ((EditText)findViewById(R.id.et_stoploss)).setText(price);
            ((EditText)findViewById(R.id.et_takeprofit)).setText(price);
        }
    }

}
