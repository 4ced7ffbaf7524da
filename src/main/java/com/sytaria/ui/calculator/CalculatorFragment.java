/*
 * Works out a lot size for a trade. Risk is computed on the device from account size and percent,
 * then sent with entry, stop loss and symbol to a server that returns the lot. Creating the view
 * requests the symbol list; its handler fills the spinner, with a placeholder first, and then
 * applies any pair, entry and stop loss passed as arguments. Picking a symbol later fetches its
 * current price into entry and stop loss. STORAGE keeps account size and percent between visits,
 * and holds the shared token and the last page name that the response handlers read.
 */
package com.sytaria.ui.calculator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculatorFragment extends Fragment {
    /**
     * Inflated layout, kept so that listeners and response handlers can find views by id after
     * onCreateView returns.
     */
    View root;
    EditText acc_size,percent,risk,entry,stoploss,result;
    Button btn_calc;
    Spinner pair;
    TextView txt_result;
    ImageView copy;
    Activity activity;
    /**
     * Starts false; the spinner listener uses it to skip exactly one selection callback and never
     * resets it.
     */
    boolean init=false;
    /**
     * Captured in onCreateView and compared with getContext() in response handlers, so a late
     * reply only touches the views while the fragment is still attached.
     */
    private Context context;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The observer below ignores every value, so nothing from the view model reaches the
        // screen.
        CalculatorViewModel calculatorViewModel =
                ViewModelProviders.of(this).get(CalculatorViewModel.class);
        root = inflater.inflate(R.layout.fragment_calc, container, false);
        calculatorViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
            }
        });
        // The get_request handler checks this name before writing price fields, so a reply that
        // arrives after another page has set it is dropped.
        STORAGE.LastPage="Calculator";
        context=getContext();
        activity=getActivity();
        acc_size=root.findViewById(R.id.et_account);
        percent=root.findViewById(R.id.et_percent);
        risk=root.findViewById(R.id.et_risk);
        pair=root.findViewById(R.id.spin_symbol);
        entry=root.findViewById(R.id.et_entry);
        stoploss=root.findViewById(R.id.et_stoploss);
        result=root.findViewById(R.id.et_result);
        copy=root.findViewById(R.id.img_copy_lot);
        txt_result=root.findViewById(R.id.txt_result);
        btn_calc=root.findViewById(R.id.btn_calc);
        // Risk and result are for display only: risk is derived from the other fields, and result
        // comes from the server.
        risk.setEnabled(false);
        result.setEnabled(false);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the result field's text, which is the lot already rounded to two
                // decimals.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("lot", result.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context,getString(R.string.lot_copied), Toast.LENGTH_SHORT).show();
            }
        });
        // Sends the symbol-list request; its handler fills the spinner and then calls setData,
        // which may overwrite entry, stop loss and the stored fields.
        get_search_fields();
        btn_calc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decimal commas become dots in the fields themselves before any parsing, so the
                // stored values and the query use dots; each setText also fires the acc_size and
                // percent watchers.
                acc_size.setText(acc_size.getText().toString().replace(',','.'));
                percent.setText(percent.getText().toString().replace(',','.'));
                entry.setText(entry.getText().toString().replace(',','.'));
                stoploss.setText(stoploss.getText().toString().replace(',','.'));
                if(!acc_size.getText().toString().equals("")&&!percent.getText().toString().equals("")) {
                    // Risk is the account size times the percent over 100. For example, 5000 and 2
                    // give 100.0. A field that is no number, such as ".", leaves risk empty.
                    try {
                        double value = Double.parseDouble(acc_size.getText().toString()) * Double.parseDouble(percent.getText().toString()) / 100;
                        risk.setText(String.format("%s", value));
                    } catch (NumberFormatException e) {
                        risk.setText("");
                    }
                }
                // The old lot stays hidden until a new reply arrives, so it is never shown next to
                // changed inputs.
                result.setVisibility(View.INVISIBLE);
                txt_result.setVisibility(View.INVISIBLE);
                copy.setVisibility(View.INVISIBLE);
                // Stored as typed, even when empty or not a number; onCreateView restores these
                // values on the next visit.
                STORAGE.addToStorage("account_size",(acc_size.getText().toString()),context);
                STORAGE.addToStorage("percent",(percent.getText().toString()),context);
                // Appended after the token that Calculate puts first, as typed; risk 100.0, entry
                // 1.1, stop loss 1.09 and pair EURUSD give
                // "&risk=100.0&entry=1.1&stoploss=1.09&pair=EURUSD".
                String GetString = "&risk=" + risk.getText().toString() +
                        "&entry=" + entry.getText().toString() +
                        "&stoploss=" + stoploss.getText().toString() +
                        "&pair=" + pair.getSelectedItem();
                // The placeholder at index 0, or no list yet, counts as no symbol chosen, so the
                // request is only sent once a real pair is selected.
                if(risk.getText().toString().equals("")||entry.getText().toString().equals("")||stoploss.getText().toString().equals("")||pair.getSelectedItem()==null||pair.getSelectedItem().toString().equals(getString(R.string.select_symbol)))
                    Toast.makeText(context,R.string.calculator_need_all_fields, Toast.LENGTH_SHORT).show();
                else Calculate(GetString);
            }
        });
        // Keeps risk in step with account size while the user types, with no button press.
        acc_size.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count,int after){

            }
            @Override
            public void onTextChanged(final CharSequence s, int start, int before,
                                      int count) {
                if(!acc_size.getText().toString().equals("")&&!percent.getText().toString().equals("")) {
                    // Recomputed on every edit, but only while both fields are non-empty. Clearing
                    // either field, or a number still being typed such as ".", leaves the last
                    // risk value in place. A decimal comma counts as a dot.
                    try {
                        // Account 1000 and percent "1,5" give 1000 * 1.5 / 100 = 15.0.
                        double value = Double.parseDouble(acc_size.getText().toString().replace(',','.')) * Double.parseDouble(percent.getText().toString().replace(',','.')) / 100;
                        risk.setText(String.format("%s",(value)));
                    } catch (NumberFormatException e) {
                    }
                }

            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        // Mirrors the acc_size watcher, so an edit to either field refreshes risk.
        percent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count,int after){

            }
            @Override
            public void onTextChanged(final CharSequence s, int start, int before,
                                      int count) {
                if(!acc_size.getText().toString().equals("")&&!percent.getText().toString().equals("")) {
                    try {
                        double value = Double.parseDouble(acc_size.getText().toString().replace(',','.')) * Double.parseDouble(percent.getText().toString().replace(',','.')) / 100;
                        risk.setText(String.format("%s",(value)));
                    } catch (NumberFormatException e) {
                        // a number still being typed, such as "."
                    }
                }

            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        // Runs after both watchers are registered, so restoring the stored values also recomputes
        // risk when both are non-empty.
        acc_size.setText(STORAGE.getFromStorage("account_size",context));
        percent.setText(STORAGE.getFromStorage("percent",context));
        // Each user pick after the first callback requests that symbol's current price.
        pair.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection comes from the adapter setup, not from the user
                if(init) {
                    // The same view as pair, found again by id.
                    Spinner spin = root.findViewById(R.id.spin_symbol);
                    String spinner_item = spin.getItemAtPosition(position).toString();
                    String GetString = "&pair=" + spinner_item;
                    // The reply goes through get_request to updateFields, which sets entry and
                    // stop loss to the price.
                    get_request(GetString,STORAGE.url_current_price,context);
                }
                else
                    init=true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return root;
    }

    /**
     * Sends a GET to url with the token and get_data appended, such as url?token=T&pair=X. A 200
     * reply with error "0" goes to updateFields, but only while the calculator is still the last
     * page. Message "Update Token" stores the new token and repeats the same request. "Token
     * Error" clears the token, opens LoginActivity and finishes the host activity. Any other
     * status shows a generic error.
     */
    public void get_request(final String get_data, final String url, final Context context){
        new HttpRequestTask(
                new HttpRequest(url+"?token="+STORAGE.token +get_data, "GET"),
                new HttpRequest.Handler() {
                    @Override
                    public void response(HttpResponse response) {
                        if(response.code==200)
                        {
                            // A body that is not JSON leaves json_tmp null and resp empty, so the
                            // reply is ignored; JSON without an error key falls through to the
                            // message checks.
                            JSONObject json_tmp = null;
                            String resp="";
                            try {
                                json_tmp = new JSONObject(response.body);
                                resp = json_tmp.getString("error");
                            } catch (JSONException e) {e.printStackTrace();}
                            if(resp.equals("0"))
                            {
                                if(STORAGE.LastPage.equals(("Calculator")))
                                updateFields(response.body);
                            }
                            else if(json_tmp!=null)
                                try {
                                    if(json_tmp.getString("message").equals("Update Token"))
                                    {
                                        STORAGE.token=json_tmp.getString("token");
                                        get_request(get_data,url,context);
                                    }
                                    else if(json_tmp.getString("message").equals("Token Error"))
                                    {
                                        STORAGE.token="";
                                        Intent intent = new Intent(context, LoginActivity.class);
                                        context.startActivity(intent);
                                        // Uses the activity captured at creation rather than
                                        // getActivity().
                                        CalculatorFragment.this.activity.finish();
                                    }
                                } catch (JSONException e) { e.printStackTrace();}
                        }
                        else
                        {
                            Toast.makeText(context,R.string.unknown_error, Toast.LENGTH_LONG).show();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Copies the price string into both entry and stop loss, so both start from the current price.
     * A body that is not JSON, or a missing or empty price, leaves the fields unchanged.
     */
    private void updateFields(String info) {
        JSONObject json_tmp = null;
        String error="";
        String price="";
        try {
            json_tmp = new JSONObject(info);
        } catch (JSONException e) {e.printStackTrace();}
        if(json_tmp!=null) {error=json_tmp.optString("error","");price=json_tmp.optString("price","");}
        if(!price.equals("")) {
            ((EditText) root.findViewById(R.id.et_entry)).setText(price);
            ((EditText) root.findViewById(R.id.et_stoploss)).setText(price);
        }

    }

    /**
     * Applies the arguments passed to the fragment: selects the pair, sets entry and stop loss,
     * and reapplies the stored account size and percent. It must run after the spinner has its
     * list, because setPair matches against the adapter's items. Without arguments nothing
     * changes.
     */
    private void setData() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            setPair(bundle.getString("pair"));
            this.entry.setText(bundle.getString("entry"));
            this.stoploss.setText(bundle.getString("stoploss"));
            acc_size.setText(STORAGE.getFromStorage("account_size",context));
            percent.setText(STORAGE.getFromStorage("percent",context));
        }
    }

    /**
     * Selects every item whose text equals pair, so with duplicates the last match wins; if
     * nothing matches, the selection stays as it was.
     */
    private void setPair(String pair) {
        for(int i=0;i<this.pair.getCount();i++)
        {
            if(this.pair.getItemAtPosition(i).toString().equals(pair))
                this.pair.setSelection(i);
        }

    }

    /**
     * Requests the search fields with the token and, while still attached, builds the spinner list
     * from the reply. Token handling follows get_request, except that a token error only opens
     * login while the fragment is added and does not finish the activity.
     */
    private void get_search_fields(){

        new HttpRequestTask(
                new HttpRequest(STORAGE.url_search_fields+"?token="+STORAGE.token, "GET"),
                new HttpRequest.Handler() {
                    @Override
                    public void response(HttpResponse response) {
                        if(response.code==200)
                        {
                            JSONObject json_tmp = null;
                            String resp="";
                            try {
                                json_tmp = new JSONObject(response.body);
                                resp = json_tmp.getString("error");
                            } catch (JSONException e) {e.printStackTrace();}
                            if(resp.equals("0"))
                            {
                                // getContext() returns null once the fragment is detached, so a
                                // late reply skips the views.
                                if (getContext()==context) {
                                    try {
                                        getInfoJSON(response.body);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else if(json_tmp!=null)
                                try {
                                    if(json_tmp.getString("message").equals("Update Token"))
                                    {
                                        STORAGE.token=json_tmp.getString("token");
                                        get_search_fields();
                                    }
                                    else if(json_tmp.getString("message").equals("Token Error"))
                                    {
                                        STORAGE.token="";
                                        // Only while this page is shown.
                                        if (isAdded()) {
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            startActivity(intent);
                                        }
                                    }
                                } catch (JSONException e) { e.printStackTrace();}
                        }
                        else
                        {
                            Toast.makeText(context,R.string.unknown_error, Toast.LENGTH_LONG).show();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Expects data.fields.symbol to be an object whose keys are the symbol names; any missing
     * level throws JSONException, which the caller catches. The spinner gets the placeholder
     * followed by those keys, and then setData applies the arguments.
     */
    private void getInfoJSON(String response) throws JSONException {
        JSONObject json_tmp = new JSONObject(response);
        JSONObject json_symbols = json_tmp.getJSONObject("data").getJSONObject("fields").getJSONObject("symbol");
        ArrayAdapter adapter = new ArrayAdapter<>(context,R.layout.spinner_symbols_item, get_array(json_symbols,getString(R.string.select_symbol)));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_symbols);
        ((Spinner)root.findViewById(R.id.spin_symbol)).setAdapter(adapter);
        setData();
    }

    private String[] get_array(JSONObject json_object,String name0) throws JSONException {
        // One extra slot for the placeholder: keys EURUSD and GBPUSD give [placeholder, EURUSD,
        // GBPUSD], in the order names() returns.
        String[] array = new String[json_object.length()+1];
        JSONArray names = json_object.names();
        array[0]=name0;
        for(int i=0;i<names.length();i++)
            array[i+1]=names.getString(i);
        return array;
    }

    /**
     * Sends the inputs to the calculate URL with the token. A 200 reply with error "0" and a real
     * result shows the lot, reveals the label and the copy button, and scrolls down. Any other 200
     * reply shows a generic error. A non-200 status shows the response body as the toast text.
     */
    private void Calculate(String GetString){

        new HttpRequestTask(
                new HttpRequest(STORAGE.url_calculate+"?token="+STORAGE.token+GetString, "GET"),
                new HttpRequest.Handler() {
                    @Override
                    public void response(HttpResponse response) {
                        if(response.code==200)
                        {
                            JSONObject json_tmp = null;
                            try {
                                json_tmp = new JSONObject(response.body);
                            } catch (JSONException e) {e.printStackTrace();}
                            String resp="", data="";
                            if(json_tmp!=null) {
                                try {
                                    resp = json_tmp.getString("error");
                                    data = json_tmp.getString("result");
                                } catch (JSONException e) {e.printStackTrace();}
                            }
                            // org.json's getString returns "null" for a JSON null, so that string
                            // counts as no answer.
                            if(!resp.equals("0")||data.equals("null")) {
                                Toast.makeText(context,getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (getContext()==context) {
                                // Rounds to two decimals, so "0.456" shows as 0.46; the decimal
                                // separator follows the default locale.
                                result.setText(String.format("%.2f", Double.parseDouble(data)));
                                result.setVisibility(View.VISIBLE);
                                txt_result.setVisibility(View.VISIBLE);
                                copy.setVisibility(View.VISIBLE);
                                ((ScrollView)root.findViewById(R.id.scroll)).fullScroll(View.FOCUS_DOWN);
                            }
                        }
                        else
                        {
                            Toast.makeText(context,response.body, Toast.LENGTH_LONG).show();
                        }
                    }
                }).execute();
    }
}
