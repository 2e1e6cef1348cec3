/*
 * Signs the user in with Google, registers the account and device with the server, and opens the
 * next screen based on the server's answer. On each start, onStart tries a silent sign-in;
 * otherwise the sign-in button launches the Google sign-in intent, whose result comes back through
 * onActivityResult. Both paths go through handleSignInResult, which fills the account fields and
 * calls finishSignIn. finishSignIn saves device and user details, derives secureId, then runs
 * SignInTask. SignInTask posts everything through JsonHttpClient, stores the server time and
 * balance in the application object, and starts MainActivity or DialogActivity with a code string.
 */
package com.quarevan.coinmaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the sign-in button and both policy links, and receives connection failures
 * because enableAutoManage in onCreate registers this activity as the failure listener.
 */
public class RegistrationActivity extends AppCompatActivity implements
        View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = RegistrationActivity.class.getSimpleName();

    /**
     * Read on the background thread inside signIn; its text is sent as used_code, which is an
     * empty string when nothing was typed.
     */
    private EditText refCodeInput;
    private ProgressDialog progressDialog;
    /**
     * Holds four fields joined by ";" in the order android id, serial, fingerprint, radio version;
     * signIn splits it and reads indexes 0 to 3, so both places must keep the same order.
     */
    private String deviceDetails;
    private String responseJson;
    private SharedPreferences prefs;
    private String displayName;
    private String email;
    private String serialNumber;
    /**
     * Stays "empty" unless a signed-in account has a photo; the value ends up as the third part of
     * the saved user details.
     */
    private String photoUrl = "empty";
    /**
     * Filled from the server answer for codes 1 and 2, then handed to MainActivity as the
     * INVALID_CODE extra in navigateAfterSignIn.
     */
    private Boolean invalidCode = false;
    private String idToken; // Authentication Id token, which is sent to the server
    /**
     * An int from String.hashCode, so it can be negative; it is sent to the server as its decimal
     * text.
     */
    private int secureId; // Hash generated on sign-in
    private GoogleApiClient googleApiClient;
    /**
     * Shared application object that receives the clock baselines, last sync time, balance and ban
     * flag; TimeSyncChecker reads the first three of these when it is constructed.
     */
    private CoinMakerApplication app;
    /**
     * fetchJson blocks on the network and retries, so it is only called from the task's background
     * step.
     */
    private final JsonHttpClient httpClient = new JsonHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // The default preferences are the same store SplashScreenActivity reads; it splits the
        // saved user details by ";" and takes index 1 as the email for its login request.
        prefs = PreferenceManager.getDefaultSharedPreferences(RegistrationActivity.this);

        // Button listeners
        findViewById(R.id.btn_google_signIn).setOnClickListener(this);

        TextView terms_text = findViewById(R.id.terms_text);
        TextView priv_text = findViewById(R.id.priv_text);

        terms_text.setOnClickListener(this);
        priv_text.setOnClickListener(this);

        refCodeInput = findViewById(R.id.ref_code);
        // The referral field only shows its cursor once tapped.
        refCodeInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refCodeInput.setCursorVisible(true);
            }
        });

        // The cast only succeeds when the manifest declares CoinMakerApplication as the
        // application class.
        app = (CoinMakerApplication)this.getApplication();

        // Configure Google sign-in with the server client id
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the options above.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    private void saveDeviceDetails() {

        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String serial_number = Build.SERIAL;
        String fingerprint = Build.FINGERPRINT;
        String radio_version = Build.getRadioVersion();

        deviceDetails = android_id + ";" + serial_number + ";" + fingerprint
                + ";" + radio_version;

        String userDetails = displayName + ";" + email + ";" + photoUrl;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(getString(R.string.device_details),
                deviceDetails);
        prefsEditor.putString(getString(R.string.user_details),
                userDetails);
        // apply writes to disk asynchronously, but later reads through the same preferences object
        // see the new values right away.
        prefsEditor.apply();

        // Must be set before generateSecureId runs, which finishSignIn does immediately after this
        // method.
        serialNumber = serial_number;
    }

    private void startSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 7 must match the check in onActivityResult, or the sign-in result is
        // ignored.
        startActivityForResult(signInIntent, 7);
    }

    /**
     * Only a successful result with a non-null account goes on; a null account does nothing. Any
     * exception thrown while reading the account, or from the finishSignIn chain, is logged, and
     * the flow stops there.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // Signed in successfully, read the account details.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                try {
                    idToken = acct.getIdToken();

                    // An account without a photo is saved with "empty".
                    if (acct.getPhotoUrl() != null) {
                        photoUrl = acct.getPhotoUrl().toString();
                    } else {
                        photoUrl = "empty";
                    }

                    displayName = acct.getDisplayName();
                    email = acct.getEmail();
                    finishSignIn(true);
                } catch (Exception e) {
                    Log.d(TAG, "Error in account information");
                }
            }
        } else {
            // A failed sign-in reaches finishSignIn(false), which does nothing, so the user stays
            // on this screen and can press the button again.
            finishSignIn(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_google_signIn:
                startSignIn();
                break;

            // Load terms of service.
            case R.id.terms_text:
                Intent terms_intent = new Intent(this, PolicyActivity.class);
                // The extra tells PolicyActivity which link was tapped: 1 here and 2 for the
                // privacy text below.
                terms_intent.putExtra("LOAD_URL", 1);
                startActivity(terms_intent);
                break;

            // Load privacy policy.
            case R.id.priv_text:
                Intent priv_Intent = new Intent(this, PolicyActivity.class);
                priv_Intent.putExtra("LOAD_URL", 2);
                startActivity(priv_Intent);
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the sign-in Intent
        if (requestCode == 7) {
            // Only results for request code 7 are turned into a sign-in result; other request
            // codes are handled just by super.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // When cached credentials exist, the result is ready at once, so a returning user goes
        // straight into SignInTask without pressing the button each time onStart runs.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi
                .silentSignIn(googleApiClient);
        if (opr.isDone()) {
            // The sign-in result is available right away.
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // Otherwise show progress and wait for the result.
            showProgress();
            // The spinner is hidden before the result is handled, so it is gone before SignInTask
            // shows its own dialog.
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult result) {
                    hideProgress();
                    handleSignInResult(result);
                }
            });
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures are only logged; nothing on screen changes.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    // ======START: PROGRESS BAR======
    private void showProgress() {
        // The dialog is created once and reused on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("loading...");
            progressDialog.setIndeterminate(true);
        }

        progressDialog.show();
    }

    private void hideProgress() {
        // The guard makes hiding harmless when the dialog was never created or is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    // ======END: PROGRESS BAR======

    private void finishSignIn(boolean hasAccount) {
        // The order matters: saveDeviceDetails fills deviceDetails and serialNumber,
        // generateSecureId needs serialNumber, and the task reads all of them. The empty array
        // gives the task no arguments, and signIn ignores its parameter.
        if (hasAccount) {
            saveDeviceDetails();
            generateSecureId();
            new SignInTask().execute(new String[0]);
        }
    }

    /**
     * Raw AsyncTask: onPreExecute runs on the UI thread, doInBackground on a worker thread, and
     * onPostExecute back on the UI thread. signIn always returns null, so dismissDialog receives
     * null.
     */
    @SuppressLint("StaticFieldLeak")
    private class SignInTask extends AsyncTask {
        ProgressDialog dialog;
        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast succeeds because execute receives a String[] as its varargs array.
            return signIn((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object s) {
            dismissDialog((String) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(RegistrationActivity.this);
            dialog.setMessage("Signing in...");
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The window is positioned after show, once the dialog's window is in use.
            dialog.getWindow().setGravity(Gravity.TOP);

            // Both baselines are taken together, just before the request. TimeSyncChecker later
            // checks that the server time is within 120000 ms of the wall-clock base, and that
            // both clocks have advanced by amounts within 120000 ms of each other.
            app.setWallClockBase(System.currentTimeMillis());
            app.setElapsedBase(SystemClock.elapsedRealtime());
        }

        protected String signIn(String... signInData) {

            String name = displayName;
            String user_email = email;

            // Reads the four parts saved by saveDeviceDetails, in the same order.
            String[] device_details = deviceDetails.split(";");
            String android_id = device_details[0];
            String serial_number = device_details[1];
            String fingerprint = device_details[2];
            String radio_version = device_details[3];

            String codeUsed = refCodeInput.getText().toString(); // referral code entered by the user
            // For example, secureId -42 is sent as "-42".
            String secure_id = String.valueOf(secureId);
            // Create data variable for sent values to server
            List<NameValuePair> dataToSend = new ArrayList<>();
            try {
                dataToSend.add(new BasicNameValuePair("id_token",
                        idToken));
                dataToSend.add(new BasicNameValuePair("name", name));
                dataToSend.add(new BasicNameValuePair("email", user_email));
                dataToSend.add(new BasicNameValuePair("android_id", android_id));
                dataToSend.add(new BasicNameValuePair("serial_num",
                        serial_number));
                dataToSend.add(new BasicNameValuePair("fingerprint",
                        fingerprint));
                dataToSend.add(new BasicNameValuePair("radio_id", radio_version));
                dataToSend.add(new BasicNameValuePair("secure_id", secure_id));
                dataToSend.add(new BasicNameValuePair("used_code", codeUsed));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Send the data with a POST request and read the JSON answer
            JSONObject jsonResult = httpClient.fetchJson(
                    "https://server.example/app/signin.php",
                    dataToSend);

            // Validate with Json POST result
            if (jsonResult != null) {
                responseJson = jsonResult.toString();

                try {
                    // getInt and getString throw JSONException when a key is missing or has the
                    // wrong type, which leads to the catch branch below.
                    int return_code = jsonResult.getInt("success"); // Result code coming from server (Each number stands for a success or a failure)
                    String timestamp = jsonResult.getString("time");
                    // The server time is cut to 13 characters once the dot is removed.
                    // Example: "1500000000.123456" becomes "1500000000123456", which is cut to
                    // "1500000000123" ms. A value with fewer than three fraction digits is padded
                    // with zeros, e.g. "1500000000.5" gives "1500000000500".
                    String modifiedTime = timestamp.replace(".", ""); // get rid of dot on timestamp
                    // A value without a dot, such as "1500000000", becomes "1500000000000".
                    timestamp = (modifiedTime + "000").substring(0, 13); // keep the first 13 digits (milliseconds)

                    // This stored value becomes storedTime in TimeSyncChecker.
                    app.setLastSyncTime(Long.parseLong(timestamp)); // Save timestamp

                    int serverversion = jsonResult.getInt("version"); // Server version code

                    // Check for updated version
                    if (serverversion > Integer.parseInt(getString(R.string.version_number))) {
                        return_code = 5; // Change validating code (needs-update)
                    }

                    // Codes outside 0 to 5 match no branch, so the task ends with nothing shown
                    // except the dialog being dismissed in onPostExecute.
                    if (return_code == 0) { // Account blocked.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Signing out clears the cached account, so the silent sign-in in onStart
                        // does not resend this account.
                        signOut();

                        // Display code that returned from server (that stands for that special condition)
                        Intent intent = new Intent(RegistrationActivity.this, DialogActivity.class);
                        intent.putExtra("CODE", "block");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        RegistrationActivity.this.startActivity(intent);

                    } else if (return_code == 1) { // Signed in successfully.
                        // Save my_coins, banned and invalid_code on our app constants
                        app.setBalance(jsonResult.getInt("my_coins"));
                        app.setBanned(jsonResult.getBoolean("banned"));
                        invalidCode = jsonResult.getBoolean("invalid_code");
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString(getString(R.string.invite_code),
                                jsonResult.getString("own_code"));
                        prefsEditor.putString(getString(R.string.sec_id),
                                jsonResult.getString("sec_id"));
                        // The wheel flag is reset to true and its timer to 0 on each successful or
                        // warned sign-in.
                        prefsEditor.putBoolean(getString(R.string.wheel_chance), true);
                        prefsEditor.putLong(getString(R.string.time_keeper_wheel), 0L);
                        prefsEditor.apply();

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // navigateAfterSignIn may finish this activity, when the user is not
                        // banned.
                        navigateAfterSignIn();

                    } else if (return_code == 2) { // User account warned.
                        // Save my_coins, banned and invalid_code on our app constants
                        app.setBalance(jsonResult.getInt("my_coins"));
                        app.setBanned(jsonResult.getBoolean("banned"));

                        invalidCode = jsonResult.getBoolean("invalid_code");
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString(getString(R.string.invite_code),
                                jsonResult.getString("own_code"));
                        prefsEditor.putString(getString(R.string.sec_id),
                                jsonResult.getString("sec_id"));
                        prefsEditor.putBoolean(getString(R.string.wheel_chance), true);
                        prefsEditor.putLong(getString(R.string.time_keeper_wheel), 0L);
                        prefsEditor.apply();

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Display code that returned from server (that stands for that special condition)
                        Intent intent = new Intent(RegistrationActivity.this, DialogActivity.class);
                        intent.putExtra("CODE", "warn");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        RegistrationActivity.this.startActivity(intent);

                    } else if (return_code == 3) { // Error has occurred.
                        // Unlike codes 0 and 4, this branch keeps the Google sign-in, so the next
                        // onStart signs in silently and sends the request again.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Display code that returned from server (that stands for that special condition)
                        Intent intent = new Intent(RegistrationActivity.this, DialogActivity.class);
                        intent.putExtra("CODE", "error");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        RegistrationActivity.this.startActivity(intent);

                    } else if (return_code == 4) { // Limit reached.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        signOut();

                        // Display code that returned from server (that stands for that special condition)
                        Intent intent = new Intent(RegistrationActivity.this, DialogActivity.class);
                        intent.putExtra("CODE", "limit");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        RegistrationActivity.this.startActivity(intent);

                    } else if (return_code == 5) { // Update required.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Display code that returned from server (that stands for that special condition)
                        Intent intent = new Intent(RegistrationActivity.this, DialogActivity.class);
                        intent.putExtra("CODE", "update");
                        RegistrationActivity.this.startActivity(intent);

                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    signOut();

                    // Display the error dialog
                    Intent intent = new Intent(RegistrationActivity.this, DialogActivity.class);
                    intent.putExtra("CODE", "error");
                    RegistrationActivity.this.startActivity(intent);
                }

            } else {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                signOut();

                // Display the error dialog
                Intent intent = new Intent(RegistrationActivity.this, DialogActivity.class);
                intent.putExtra("CODE", "error");
                RegistrationActivity.this.startActivity(intent);
            }
            // The null return goes to onPostExecute, which closes the dialog whichever branch ran.
            return null;
        }

        protected void dismissDialog(String result) {
            dialog.dismiss();
        }

    } // private class SignInTask extends AsyncTask

    /**
     * The result callback is empty, so the sign-out is not awaited, and its outcome is not
     * checked.
     */
    private void signOut() {
        // Clear account credentials
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
            }
        });
    }

    /**
     * A banned user gets the ban screen and this activity stays open underneath; otherwise
     * MainActivity starts and this activity finishes, so back does not return here.
     */
    private void navigateAfterSignIn() {
        if (app.isBanned()) {
            // If user is banned prevent to enter the app
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("CODE", "ban");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            // If user is signed in normally send him/her into MainActivity
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("INVALID_CODE", invalidCode);
            startActivity(intent);
            finish();
        }
    }

    // Generate an id from the hash of the device serial number and the current time
    private void generateSecureId() {
        long millis = System.currentTimeMillis();
        secureId = (serialNumber + String.valueOf(millis)).hashCode();

    }

    @Override
    public void onBackPressed() {
        // Just exit the application from this screen
        Intent resetIntent = new Intent(this, SplashScreenActivity.class);
        resetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resetIntent.putExtra("EXIT", true);
        startActivity(resetIntent);
    }

    @Override
    public void onPause() {
        // Only passes the pause on to the superclass.
        super.onPause();
    }
}
