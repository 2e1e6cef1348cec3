/*
 * Shows a list of notice texts fetched from the server once, when the screen is created. onCreate
 * starts an inner AsyncTask. Its onPreExecute opens a progress dialog, and its background step
 * posts one name-value pair and turns each string in the reply's "notifications" array into a
 * one-entry map in the shared notices list. Its onPostExecute then dismisses the dialog and binds
 * that list to the ListView. The dialog and the task are also used by onDestroy and onBackPressed,
 * which cancel the task and close the dialog.
 */
package com.quarevan.coinmaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {

    private final JsonHttpClient jsonClient = new JsonHttpClient();
    private NotificationsActivity.FetchNoticesTask fetchTask = null;
    private ProgressDialog progressDialog;
    private ListView noticeList;
    /**
     * Each entry maps the key "notice" to one line of text, and SimpleAdapter reads that key for
     * each row. The list is filled on the background thread and read only after the task has
     * finished.
     */
    private ArrayList<LinkedHashMap<String,String>> notices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        noticeList = findViewById(R.id.list);
        notices = new ArrayList<>();

        // The task starts here only; it runs on while the screen is paused and is cancelled only
        // when the screen is destroyed.
        fetchTask = new NotificationsActivity.FetchNoticesTask();
        fetchTask.execute();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling a finished task has no effect; cancelled before finishing, AsyncTask skips
        // onPostExecute, so showNotices does not dismiss the dialog: it is dismissed here.
        if (!fetchTask.isCancelled()) fetchTask.cancel(true);
        // progressDialog is set in onPreExecute, which runs inside execute() in onCreate, so it is
        // not null by the time this runs.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Cancelling here marks the task as cancelled, so the check in onDestroy skips a second
        // cancel.
        if (!fetchTask.isCancelled()) fetchTask.cancel(true);
        finish();
    }

    /**
     * The task is an inner, non-static class so it can reach the activity's fields and methods
     * directly; the annotation silences the lint warning about that held reference.
     */
    @SuppressLint("StaticFieldLeak")
    class FetchNoticesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return fetchNotices(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showNotices(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NotificationsActivity.this);
            progressDialog
                    .setMessage("Fetching Notifications");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        /**
         * Always returns null; its real result is what it adds to notices. A null reply leaves the
         * list empty, and an empty array adds one row with the fallback text from resources. If a
         * JSONException is thrown partway, rows already added stay, so a failure on the fourth
         * element leaves three rows.
         */
        protected String fetchNotices(String... params) {
            List <NameValuePair> nvps = new ArrayList<>();
            nvps.add(new BasicNameValuePair("notice", "send_notifications"));

            JSONObject jsonObject = jsonClient.fetchJson("http://backend.example/app/notifications.php", nvps);
            if( jsonObject != null) {
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("notifications");
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            LinkedHashMap<String, String> item = new LinkedHashMap<>();
                            item.put("notice", jsonArray.getString(i));
                            notices.add(item);
                        }
                    }
                    else {
                        LinkedHashMap<String, String> item = new LinkedHashMap<>();
                        item.put("notice", getString(R.string.notification_text));
                        notices.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs from onPostExecute and ignores result. The adapter maps the "notice" key to the
         * row's text view, so a list left empty shows no rows.
         */
        protected void showNotices(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SimpleAdapter adapter = new SimpleAdapter(NotificationsActivity.this, notices,
                            R.layout.list_item_noti,
                            new String[] {"notice"}, new int[]{R.id.notifications_textView});
                    noticeList.setAdapter(adapter);
                }
            });
        }
    }
}
