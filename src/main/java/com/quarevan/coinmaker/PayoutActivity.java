/*
 * Lists coin packages for two payout modes and sends a payout request for the one the user picks.
 * Each list is built from paired string resources, with one array of coin costs and one of money
 * values. A row click checks the cost against the app balance and stores the mode and coins in
 * fields. A phone dialog then stores the number, and a confirm dialog starts a fresh PayoutTask.
 * The task posts these fields with the account email and secure id off the UI thread, records the
 * success flag and new balance, then shows a result dialog. On success, that dialog leads to a
 * rating prompt.
 */
package com.quarevan.coinmaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PayoutActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    private NonScrollListView paytmListView;
    private NonScrollListView freechargeListView;
    /**
     * Parallel arrays: the coin entry at index i pairs with the money entry at the same index.
     * populateLists walks the coins length, so each money array must be at least that long.
     */
    private String[] paytmCoins;
    private String[] paytmMoney;
    private String[] freechargeCoins;
    private String[] freechargeMoney;
    /**
     * Each row map holds a "coin" and a "money" key, which SimpleAdapter binds to the two text
     * views of the item layout.
     */
    private ArrayList<LinkedHashMap<String, String>> paytmRows;
    private ArrayList<LinkedHashMap<String, String>> freechargeRows;
    /**
     * These three fields are written by the click listeners and the phone dialog on the UI thread,
     * then read by sendRequest on the background thread. They must be set before the task is
     * executed.
     */
    private String phoneNumber;
    private String payoutMode;
    private String payoutCoins;
    /**
     * Boxed flag written by sendRequest and read by showResult; comparing with Boolean.TRUE makes
     * a null value count as failure.
     */
    private Boolean payoutSuccess;
    private final JsonHttpClient httpClient = new JsonHttpClient();
    private CoinMakerApplication app;
    /**
     * onBackPressed calls methods on this field, so onCreate assigns an unexecuted task before any
     * request is made.
     */
    private PayoutTask payoutTask = null;

    /**
     * Runs onPreExecute, then doInBackground and then onPostExecute in that order. The String
     * result is always null, so the outcome reaches the UI through payoutSuccess and the app
     * balance instead.
     */
    @SuppressLint("StaticFieldLeak")
    private class PayoutTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // execute is called with no arguments; sendRequest takes every value it posts from the
            // activity fields and the application object.
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(String response) {
            showResult(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PayoutActivity.this);
            progressDialog.setMessage("Sending Request");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be dismissed by the user, so it blocks a second tap until
            // showResult dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        private String sendRequest(String[] params) {
            String email = app.getEmail();
            String secure_id = app.getSecureId();
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("secure_id", secure_id));
            nameValuePairs.add(new BasicNameValuePair("ph_num", phoneNumber));
            nameValuePairs.add(new BasicNameValuePair("mode", payoutMode));
            nameValuePairs.add(new BasicNameValuePair("decrement", payoutCoins));
            String payoutUrl = "https://payout-server.example/coin_maker/payout.php";

            // No earlier request's answer counts for this one
            payoutSuccess = false;
            // A null result skips the parsing block, leaving payoutSuccess false and the stored
            // balance unchanged.
            JSONObject jsonObject = httpClient.fetchJson(payoutUrl, nameValuePairs);
            if (jsonObject != null) {
                try {
                    // The flag is read before the balance. If "decremented" is missing, the
                    // JSONException also skips the balance update. If only "balance" is missing,
                    // the flag is already set but the balance is not.
                    payoutSuccess = jsonObject.getBoolean("decremented");
                    app.setBalance(jsonObject.getInt("balance"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void showResult(String response) {

            // The progress dialog is closed before the result dialog is built, so the two never
            // overlap.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PayoutActivity.this);
                    // Only a true flag from the server counts as success; false, null and every
                    // failed fetch show the retry message.
                    if (Boolean.TRUE.equals(payoutSuccess)) {
                        builder.setTitle("SUCCESSFUL")
                                .setMessage("You will receive your payment within 24 hrs.")
                                .setCancelable(true)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the success path offers the rating prompt.
                                        showRateDialog();
                                        dialog.cancel();
                                    }
                                }).create().show();
                    } else {
                        builder.setTitle("UNSUCCESSFUL")
                                .setMessage("Due to some technical error we couldn't process your request.\nPlease retry.")
                                .setCancelable(true)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).create().show();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout);

        AdView mAdView;
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        payoutTask = new PayoutTask();
        app = (CoinMakerApplication) getApplicationContext();
        paytmRows = new ArrayList<>();
        freechargeRows = new ArrayList<>();
        // The arrays are loaded before populateLists and the click listeners, both of which index
        // into them by row position.
        paytmCoins = getResources().getStringArray(R.array.paytm_coins_array);
        paytmMoney = getResources().getStringArray(R.array.paytm_money_array);
        freechargeCoins = getResources().getStringArray(R.array.freecharge_coins_array);
        freechargeMoney = getResources().getStringArray(R.array.freecharge_money_array);
        paytmListView = findViewById(R.id.paytm_listView);
        freechargeListView = findViewById(R.id.freecharge_listView);
        populateLists();
        paytmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row's coin string is parsed and compared with the balance. For example, a
                // 500-coin row with a balance of 450 shows the toast, while a balance of exactly
                // 500 passes because the test is <=.
                if (Integer.parseInt(paytmCoins[position]) <= app.getBalance()) {
                    payoutMode = "PAYTM";
                    payoutCoins = paytmCoins[position];
                    showPhoneDialog(payoutMode);
                } else {
                    Toast.makeText(PayoutActivity.this, "You don't have enough coins", Toast.LENGTH_LONG).show();
                }
            }
        });
        freechargeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (Integer.parseInt(freechargeCoins[position]) <= app.getBalance()) {
                    payoutMode = "FREECHARGE";
                    payoutCoins = freechargeCoins[position];
                    showPhoneDialog(payoutMode);
                } else {
                    Toast.makeText(PayoutActivity.this, "You don't have enough coins", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * payment_mode only selects the message text; a mode matching neither branch leaves the dialog
     * without a message.
     */
    private void showPhoneDialog(final String payment_mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText phoneInput = new EditText(this);
        phoneInput.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        phoneInput.setTypeface(Typeface.DEFAULT_BOLD);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // The length filter caps input at 10 characters and the click handler rejects anything
        // shorter, so only exactly 10 characters reach the confirm step.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        if (payment_mode.equalsIgnoreCase("PAYTM")) {
            builder.setMessage("Please enter your 10 digit phone number as given in paytm.\nIncorrect phone number will result in transferring of funds to wrong account.");
        } else if (payment_mode.equalsIgnoreCase("FREECHARGE")) {
            builder.setMessage("Please enter your 10 digit phone number as given in freecharge.\nIncorrect phone number will result in transferring of funds to wrong account.");
        }
        builder.setTitle("Enter your Phone Number")
                .setView(phoneInput)
                .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        phoneNumber = phoneInput.getText().toString();
                        // A number shorter than 10 characters ends the flow here with a toast, and
                        // no request is sent.
                        if (phoneNumber.length() < 10) {
                            phoneInput.setError("Enter your 10 digit phone number");
                            Toast.makeText(PayoutActivity.this,
                                    "The phone number you have entered seems to be incorrect",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            showConfirmDialog();
                            dialog.cancel();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Shows the number stored by showPhoneDialog back to the user before any request goes out.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PayoutActivity.this);
        builder.setTitle("Confirmation")
                .setMessage("Is you phone number " + phoneNumber + " correct")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An AsyncTask can only run once, so each request gets a fresh one
                        payoutTask = new PayoutTask();
                        payoutTask.execute();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void populateLists() {
        for (int i = 0; i < paytmCoins.length; i++) {
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("coin", paytmCoins[i]);
            map.put("money", paytmMoney[i]);
            paytmRows.add(map);
        }
        for (int i = 0; i < freechargeCoins.length; i++) {
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("coin", freechargeCoins[i]);
            map.put("money", freechargeMoney[i]);
            freechargeRows.add(map);
        }
        // The from-keys and to-views arrays pair by position, so "coin" fills coins_textView and
        // "money" fills amount_textView; both lists share one item layout.
        SimpleAdapter adapter1 = new SimpleAdapter(this, paytmRows, R.layout.payout_items, new String[]{"coin", "money"}, new int[]{R.id.coins_textView, R.id.amount_textView});
        paytmListView.setAdapter(adapter1);
        SimpleAdapter adapter2 = new SimpleAdapter(this, freechargeRows, R.layout.payout_items, new String[]{"coin", "money"}, new int[]{R.id.coins_textView, R.id.amount_textView});
        freechargeListView.setAdapter(adapter2);
    }

    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Rate App")
                .setMessage("Would you please take a moment to rate the app.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme opens the store app's page for this package.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // From API 21, NEW_DOCUMENT is used in place of the deprecated
                        // CLEAR_WHEN_TASK_RESET. NO_HISTORY keeps the store page out of the back
                        // stack, so returning comes back to this app.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        } else {
                            //noinspection deprecation
                            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        }
                        try {
                            startActivity(myAppLinkToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.coinmaker")));
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining closes the payout screen, while accepting leaves it open
                        // behind the store.
                        finish();
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        // cancel(true) may interrupt the background request, and a cancelled AsyncTask skips
        // onPostExecute, so no result dialog appears after the activity finishes.
        if (!payoutTask.isCancelled())
            payoutTask.cancel(true);
        finish();
    }
}
