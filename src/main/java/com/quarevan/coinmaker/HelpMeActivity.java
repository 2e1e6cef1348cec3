/*
 * Lets a user send a support issue to a server, and in block or ban mode asks for a free-text
 * appeal instead. onCreate reads the CODE extra. For "block" or "ban" it hides the category
 * spinner; otherwise it starts a background task that fetches payment history while the user picks
 * a category. onItemSelected records spinner positions and shows or hides the payment spinner.
 * sendHelp checks those positions and the description, then submitIssue tests connectivity and
 * starts the same task in send mode. The task fixes its mode from the sending flag when it is
 * built, and reports through paymentHistory and success, which onRequestDone applies on the UI
 * thread.
 */
package com.quarevan.coinmaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpMeActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private Spinner issueSpinner, paymentSpinner;
    private EditText issueDescription;
    /**
     * Label sent as the issue for categories 1, 2, 4 and 5; choosing position 3 leaves it as it
     * was, because that category sends a payment row instead.
     */
    private String issueType;
    /**
     * Filled by the fetch task: index 0 is a prompt or a no-records message and later rows are
     * formatted payments; null until a fetch parses a history array.
     */
    private String[] paymentHistory;
    /**
     * CODE extra, or empty when absent; the values block and ban, in any letter case, switch the
     * screen to appeal mode.
     */
    private String code;
    /**
     * sending is copied by each new SubmitIssueTask when it is built; success is written only by a
     * send task and stays false unless a server reply sets it.
     */
    private Boolean sending, success;
    private final JsonHttpClient client = new JsonHttpClient();
    /**
     * Last positions chosen in each spinner; 0 is the prompt row in both.
     */
    private int selectedIssue, selectedPayment;
    /**
     * Time of the last back press in appeal mode; it starts at 0, so the first press only shows
     * the hint.
     */
    private long lastBackPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_me);

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        code = ""; sending = success = false;
        selectedIssue = selectedPayment = 0;
        String codeExtra = getIntent().getStringExtra("CODE");
        if (codeExtra != null) code = codeExtra;

        issueSpinner = findViewById(R.id.issue_spinner);
        paymentSpinner = findViewById(R.id.pay_issue_spinner);
        issueDescription = findViewById(R.id.issue_description);
        TextView headingText = findViewById(R.id.issue_heading);

        if (code.equalsIgnoreCase("block") || code.equalsIgnoreCase("ban")) {
            headingText.setText(getText(R.string.describe_issue));
            issueSpinner.setVisibility(View.INVISIBLE);
        }
        else {
            // sending must be false before the task is built, because the task copies it in a
            // field initializer; this first task fetches payment history rather than sending.
            sending = false;
            new SubmitIssueTask().execute();

            populateIssueSpinner();
        }
    }

    /**
     * Fills the category spinner from a resource array; the positions used in onItemSelected and
     * sendHelp follow that array's order.
     */
    private void populateIssueSpinner() {
        ArrayAdapter<CharSequence> issueAdapter = ArrayAdapter.createFromResource(this, R.array.issue_array,
                android.R.layout.simple_spinner_item);
        issueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        issueSpinner.setAdapter(issueAdapter);
        issueSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Showing uses the fetched history when present and opens its dropdown at once, or a fallback
     * resource array while paymentHistory is still null. Hiding changes only visibility, so
     * selectedPayment keeps its last value.
     */
    private void showPaymentSpinner(boolean show) {
        if(show) {
            paymentSpinner.setVisibility(View.VISIBLE);
            if (paymentHistory != null) {
                ArrayAdapter<String> payAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, paymentHistory);
                payAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                paymentSpinner.setAdapter(payAdapter);
                paymentSpinner.performClick();
            }
            else {
                ArrayAdapter<CharSequence> payAdapter = ArrayAdapter.createFromResource(this,
                        R.array.payment_history_array, android.R.layout.simple_spinner_item);
                payAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                paymentSpinner.setAdapter(payAdapter);
            }
            paymentSpinner.setOnItemSelectedListener(this);
        }
        else
            paymentSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Categories 1, 2, 4, 5 and appeal mode need a description of at least 20 characters: 0
     * characters gives the empty error, 1 to 19 (say 12) give the length error, and 20 or more
     * submit. Category 0 reopens the category spinner, and category 3 needs a payment row but no
     * description.
     */
    public void sendHelp(View view) {
        if(selectedIssue == 1 || selectedIssue == 2 || selectedIssue == 4 || selectedIssue == 5
                || (code.equalsIgnoreCase("block") || code.equalsIgnoreCase("ban"))) {
            if (issueDescription.getText().length() >= 20)
                submitIssue();
            else if (issueDescription.getText().length() < 1) {
                Toast.makeText(this, "Please describe your issue", Toast.LENGTH_LONG).show();
                issueDescription.setError("Cannot be empty");
            }
            else if (issueDescription.getText().length() < 20) {
                Toast.makeText(this, "Please describe your issue", Toast.LENGTH_LONG).show();
                issueDescription.setError("At least 20 characters long");
            }
        }
        else if (selectedIssue == 0) {
            Toast.makeText(this, "Please select your issue", Toast.LENGTH_LONG).show();
            issueSpinner.performClick();
        }
        else if (selectedIssue == 3) {
            if (selectedPayment == 0) {
                Toast.makeText(this, "Please select form your payment history", Toast.LENGTH_LONG).show();
                paymentSpinner.performClick();
            }
            else
                submitIssue();
        }
    }

    /**
     * sending is set to true before the task is built so the task copies send mode; if no host
     * resolves, the retry dialog appears instead.
     */
    private void submitIssue() {
        if (hasInternet()) {
            Toast.makeText(this, "Sending...", Toast.LENGTH_SHORT).show();
            sending = true;
            new SubmitIssueTask().execute();
        }
        else
            showNoInternetDialog();
    }

    /**
     * Resolves a fixed host name on a one-thread executor and waits at most 1000 ms on the calling
     * thread. A lookup failure returns null, and a timeout, interruption or execution error is
     * caught with address still null, so each of these yields false.
     */
    private boolean hasInternet() {
        InetAddress address = null;
        try {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Future<InetAddress> future = executorService.submit(new Callable<InetAddress>() {
                @Override
                public InetAddress call() {
                    return resolveHost();
                }

                InetAddress resolveHost() {
                    InetAddress host = null;
                    try {
                        host = InetAddress.getByName("google.com");
                    } catch (UnknownHostException e) {
                        //silenced
                    }
                    return host;
                }
            });
            // The lookup still runs to its end; the thread then stops
            executorService.shutdown();
            address = future.get(1000, TimeUnit.MILLISECONDS);
            future.cancel(true);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }

        return address != null && !address.toString().equals("");
    }

    private void showNoInternetDialog() {
        new AlertDialog.Builder(this)
                .setTitle("OOPS")
                .setMessage(getString(R.string.no_internet_msg))
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry runs the whole check again, so another failure opens a fresh copy
                        // of this dialog.
                        submitIssue();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * On success the activity finishes; on failure it stays open with the input kept, so the user
     * can press send again.
     */
    private void showResult(Boolean success) {
        if (success) {
            Toast.makeText(this, "Message sent successfully", Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            Toast.makeText(this, "Message not sent. Please retry.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both spinners, told apart by the parent's view id.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        //User has selected an option
        if (parent.getId() == R.id.issue_spinner) {
            selectedIssue = position;
            // Positions 1, 2, 4 and 5 set the issue label, hide the payment spinner and focus the
            // description; position 3 shows the payment spinner and keeps the old label.
            switch (position) {
                case 0:
                    showPaymentSpinner(false);
                    break;
                case 1:
                    issueType = "Referral programme";
                    showPaymentSpinner(false);
                    focusDescriptionField();
                    break;
                case 2:
                    issueType = "Request a feature";
                    showPaymentSpinner(false);
                    focusDescriptionField();
                    break;
                case 3:
                    showPaymentSpinner(true);
                    break;
                case 4:
                    issueType = "Report bug";
                    showPaymentSpinner(false);
                    focusDescriptionField();
                    break;
                case 5:
                    issueType = "Unable to payout";
                    showPaymentSpinner(false);
                    focusDescriptionField();
                    break;
            }
        }
        else if (parent.getId() == R.id.pay_issue_spinner) {
            selectedPayment = position;
            // Position 0 is the prompt row, so only a real payment row moves focus.
            if (position != 0)
                focusDescriptionField();
        }
    }

    /**
     * Focus is requested first so the soft keyboard attaches to the description field;
     * SHOW_IMPLICIT lets the system decline to show it.
     */
    private void focusDescriptionField() {
        issueDescription.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(issueDescription, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * In appeal mode a second press within 2000 ms starts the splash screen with CLEAR_TOP and an
     * EXIT extra. Example: presses at 10000 and 11500 ms restart, since 10000 + 2000 > 11500,
     * while a gap of 2500 ms shows the hint again. Outside appeal mode back just finishes.
     */
    @Override
    public void onBackPressed() {
        if (code.equalsIgnoreCase("block") || code.equalsIgnoreCase("ban")) {
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                Intent restartIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                restartIntent.putExtra("EXIT", true);
                startActivity(restartIntent);
            } else {
                Toast.makeText(getBaseContext(), "Press again to exit", Toast.LENGTH_SHORT).show();
            }
            // Updated on every press, so each press is measured against the one just before it.
            lastBackPressTime = System.currentTimeMillis();
        }
        else
            finish();
    }

    /**
     * Makes one of two requests, chosen by the value of sending when the task is made: submit
     * the issue, or fetch the payment history. It reads and writes activity fields from the
     * background thread. It always returns null; the results travel through paymentHistory and
     * success.
     */
    @SuppressLint("StaticFieldLeak")
    class SubmitIssueTask extends AsyncTask<String, Void, String> {
        private final CoinMakerApplication app;
        /**
         * Snapshot of the activity's flag at construction; later changes to the activity field do
         * not switch this task's mode.
         */
        private final boolean sending = HelpMeActivity.this.sending;

        SubmitIssueTask() {
            this.app = (CoinMakerApplication) getApplication();
        }

        @Override
        protected String doInBackground(String... args) {
            String link;
            List<NameValuePair> params = new ArrayList<>();

            JSONObject json;
            if (sending) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HelpMeActivity.this);
                String deviceDetails = prefs.getString(getString(R.string.device_details), "");
                String userDetails = prefs.getString(getString(R.string.user_details), "");
                String secureId = prefs.getString(getString(R.string.sec_id), "");

                // Keeps only the first two ';'-separated fields, so "a;b;c" becomes "a;b". The
                // stored value needs at least one ';', because index 1 of the second split is
                // read.
                userDetails = userDetails.split(";", 2)[0] + ";" + userDetails.split(";", 3)[1];

                String issue;
                // In appeal mode the code itself is sent as the issue.
                if (code.equalsIgnoreCase("block") || code.equalsIgnoreCase("ban"))
                    issue = code;
                else {
                    issue = issueType;
                    // Index 0 of paymentHistory is the prompt, so a spinner position maps straight
                    // to the array index. A row picked under another category is not sent.
                    if (selectedIssue == 3 && selectedPayment != 0)
                        issue = paymentHistory[selectedPayment];
                }

                link = "https://api.coinapp.example/coin_maker/issues.php";
                params.add(new BasicNameValuePair("user_details", userDetails));
                params.add(new BasicNameValuePair("device_details", deviceDetails));
                params.add(new BasicNameValuePair("issue", issue));
                params.add(new BasicNameValuePair("description", issueDescription.getText().toString()));
                params.add(new BasicNameValuePair("secure_id", secureId));

                // A null result skips both parsing branches below, leaving success as it was.
                json = client.fetchJson(link, params);
            }
            else {
                // The history request takes the email and secure id from the application object,
                // not from preferences.
                link = "https://api.coinapp.example/coin_maker/payHistory.php";
                params.add(new BasicNameValuePair("email", app.getEmail()));
                params.add(new BasicNameValuePair("secure_id", app.getSecureId()));

                json = client.fetchJson(link, params);
            }

            if (json != null && !sending) {
                try {
                    JSONArray historyArray = json.getJSONArray("history");
                    // A prompt row goes in front, so two history entries give an array of three.
                    if (historyArray.length() >= 1) {
                        paymentHistory = new String[historyArray.length() + 1];
                        paymentHistory[0] = getString(R.string.select_from_your_payment_history);
                        for (int i = 0; i < historyArray.length(); i++) {
                            // Each entry needs at least three space-separated tokens; the row is
                            // built from the third token and the first, with resource strings
                            // around them.
                            String[] messageRow = historyArray.getString(i).split(" ");
                            paymentHistory[i + 1] = getString(R.string.rupee) + messageRow[2] + getString(R.string.dated) + messageRow[0];
                        }
                    } else {
                        // An empty history becomes a single no-records row; selectedPayment then
                        // stays 0, so sendHelp keeps asking for a payment.
                        paymentHistory = new String[1];
                        paymentHistory[0] = getString(R.string.no_records_found);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if(json != null && sending) {
                try {
                    // A missing success key leaves success at its previous value, false unless an
                    // earlier send set it.
                    success = json.getBoolean("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            onRequestDone(result);
        }

        /**
         * If the payment spinner is already showing, it is rebuilt so rows fetched late replace
         * the fallback list; a send task then reports its result, which may finish the activity.
         */
        protected void onRequestDone(String result) {
            if (paymentSpinner.getVisibility() == View.VISIBLE)
                showPaymentSpinner(true);
            if (sending) {
                showResult(success);
            }
        }
    }
}
