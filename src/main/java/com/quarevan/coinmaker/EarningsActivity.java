/*
 * Shows the user's total earnings, total spending and a list of dated amounts from the
 * payment-history endpoint. onCreate loads the semicolon-separated user details from default
 * shared preferences and starts HistoryLoadTask. The task puts up a non-cancelable progress
 * dialog, then fetches and parses the JSON on a background thread into its own totals and
 * historyRows. On the main thread it dismisses the dialog and binds the rows to the list with a
 * SimpleAdapter.
 */
package com.quarevan.coinmaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarningsActivity extends AppCompatActivity {

    private ListView historyList;
    /**
     * Each row maps date and amount; rows are added on the background thread and read only after
     * the task has finished.
     */
    private ArrayList<LinkedHashMap<String, String>> historyRows;
    private TextView earnedView, spentView;

    private final JsonHttpClient httpClient = new JsonHttpClient();
    private ProgressDialog progressDialog;
    private String[] userDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The string is split on ';', and loadHistory takes index 1 as the email sent to the
        // server.
        userDetails = prefs.getString(getString(R.string.user_details), "")
                .split(";");

        earnedView = findViewById(R.id.earned_textView);
        spentView = findViewById(R.id.spent_textView);
        historyList = findViewById(R.id.list);

        historyRows = new ArrayList<LinkedHashMap <String,String>>();

        new HistoryLoadTask().execute();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @SuppressLint("StaticFieldLeak")
    class HistoryLoadTask extends AsyncTask<String, Integer, String> {
        /**
         * These stay "0" when the request returns null or the JSON lacks the totals, and are what
         * the views show in that case.
         */
        String totalEarned = "0", totalSpent = "0";

        @Override
        protected String doInBackground(String... params) {
            return loadHistory(params);
        }

        @Override
        protected void onPostExecute(String status) {
            showHistory(status);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(EarningsActivity.this);
            progressDialog.setMessage("Loading Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected String loadHistory(String... params) {
            CoinMakerApplication coinApp = (CoinMakerApplication)
                    EarningsActivity.this.getApplication();

            String email = userDetails[1];
            String url = "https://coinapp.example/coin_maker/payHistory.php";

            List nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("secure_id", coinApp.getSecureId()));
            JSONObject result = httpClient.fetchJson(url, nameValuePairs);

            // Totals are read before the history, so a reply with totals but no history array
            // still shows the totals; a JSONException keeps any rows added before it.
            if (result != null) {
                try {
                    totalEarned = String.valueOf(result.getInt("allEarning"));
                    totalSpent = String.valueOf(result.getInt("allExpense"));
                    JSONArray jsonArray = result.getJSONArray("history");
                    for(int i = 0; i < jsonArray.length(); i++) {
                        // Each entry is split on single spaces: the first token becomes date, the
                        // third becomes amount, and the second is skipped, so "X Y Z" gives date X
                        // and amount Z.
                        String[] entry = jsonArray.getString(i).split(" ");
                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                        map.put("date", entry[0]);
                        map.put("amount", entry[2]);
                        historyRows.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void showHistory(String status) {
            progressDialog.dismiss();
            // onPostExecute already runs on the main thread, so runOnUiThread runs this block at
            // once.
            EarningsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    earnedView.setVisibility(View.VISIBLE);
                    spentView.setVisibility(View.VISIBLE);

                    // append adds each total after whatever text the view already holds.
                    earnedView.append(totalEarned);
                    spentView.append(totalSpent);

                    // SimpleAdapter copies each row's date and amount into date_textView and
                    // amount_textView of list_item.
                    SimpleAdapter adapter = new SimpleAdapter(EarningsActivity.this,
                            historyRows,
                            R.layout.list_item,
                            new String[]{"date", "amount"},
                            new int[]{R.id.date_textView, R.id.amount_textView});

                    historyList.setAdapter(adapter);
                }
            });
        }
    }
}
