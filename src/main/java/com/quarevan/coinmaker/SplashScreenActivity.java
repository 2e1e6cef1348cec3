package com.quarevan.coinmaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.google.android.gms.ads.MobileAds;
import com.inmobi.sdk.InMobiSdk;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen. It starts the ad SDKs, checks connectivity, and then logs a returning user in or
 * opens registration.
 */
public class SplashScreenActivity extends AppCompatActivity {

    // Our App constants, containing preferences like user balance,
    // ban status ect.
    private CoinMakerApplication app;
    // Time of the last back button press
    private long lastBackPressTime;
    private String loginResponse;
    private final JsonHttpClient httpClient = new JsonHttpClient();
    // The shared preferences, the app will use
    // to save data
    private SharedPreferences prefs;
    // A string array that will contain users name, email
    // and profile photo url
    private String[] userDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

// Initialize AdColony Ad provider.
        AdColonyAppOptions appOptions = new AdColonyAppOptions()
                .setUserID("empty")
                .setTestModeEnabled(true);

        AdColony.configure(
                this,
                appOptions,
                "YOUR_ADCOLONY_APP_ID",
                "YOUR_ADCOLONY_ZONE_ID"
        );

        // Initiate Google Mobile Ads
        MobileAds.initialize(this, getString(R.string.google_app_id));

        // Initiate InMobi Ad provider
        InMobiSdk.init(this, getString(R.string.inmobi_account_id));

        // EXIT comes from RegistrationActivity's back handler. In that case the screen only
        // finishes.
        boolean exitFlag = getIntent().getBooleanExtra("EXIT", false);

        if (exitFlag) {
            finish();
        } else {
            // Initialize app constants, app prefernces and the preferences user had saved
            app = (CoinMakerApplication) getApplication();
            // Initiate our shared preferences, and user details saved
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String user_details = prefs.getString(getString(R.string.user_details), "");
            // With nothing saved, split returns a single empty element. LoginTask reads index 1
            // (the email), so it relies on details saved by RegistrationActivity.
            userDetails = user_details.split(";");
            // Check for internet connectivity and continue
            proceedAfterCheck();
        }
    }

    // The main checking method to log the user in or send him/her to registration
    private void proceedAfterCheck() {
        // Check if user is connected to a network
        if (isOnline()) {
            // Check if user has signed in successfully before
            if (prefs.getBoolean(getString(R.string.first_signing_condition), false)) {
                // Only users with first_signing_condition set log in here. Everyone else goes to
                // registration.
                new LoginTask().execute(new String[0]);
            } else {
                Intent intent = new Intent(this, RegistrationActivity.class);
                startActivity(intent);
            }
        } else {
            // If user is not connected to a network, display dialog and ask to retry or exit
            showNoInternetDialog();
        }
    }

    // A method that checks internet connectivity
    // it tries to resolve Google server IP address
    private boolean isOnline() {
        // Resolves the host on a worker thread and waits at most 1000 ms, which blocks the calling
        // thread for up to one second. A timeout, an interrupt or a failed lookup all count as
        // offline.
        InetAddress inetAddress = null;
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {
                @Override
                public InetAddress call() {
                    try {
                        return InetAddress.getByName("google.com");
                    } catch (UnknownHostException e) {
                        return null;
                    }
                }
            });
            // The lookup still runs to its end; the thread then stops
            executor.shutdown();

            inetAddress = future.get(1000, TimeUnit.MILLISECONDS);
            future.cancel(true);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
        // A resolved address always prints as a non-empty string, so this check depends only on
        // the null test.
        return inetAddress != null && !inetAddress.toString().equals("");
    }

    // Method to show dialog that says user has no connectivity
    // and asks for retry or exit
    private void showNoInternetDialog() {
        new AlertDialog.Builder(SplashScreenActivity.this)
                .setTitle("OOPS!")
                .setMessage(R.string.no_internet_msg)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry runs the whole check again, and a new dialog appears if the device
                        // is still offline.
                        proceedAfterCheck();

                        dialog.cancel();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void navigateToMain() {
        if (app.isBanned()) {
            // If user is banned prevent to enter the app
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("CODE", "ban");
            startActivity(intent);
        } else {
            // If user is signed in normally send him/her into MainActivity
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // If user presses back button twice within 2 seconds the splash screen
        // closes
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            finish();
        } else {
            Toast.makeText(getBaseContext(), "Press again to exit",
                    Toast.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask {
        ProgressDialog dialog;

        @Override
        protected Object doInBackground(Object[] objects) {
            return login((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object s) {
            dismissDialog((String) s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SplashScreenActivity.this);
            dialog.setMessage("Logging you in...");
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.getWindow().setGravity(Gravity.TOP);

            // Same baselines as in RegistrationActivity's SignInTask, which TimeSyncChecker reads.
            app.setWallClockBase(System.currentTimeMillis());
            app.setElapsedBase(SystemClock.elapsedRealtime());
        }

        /**
         * Sends the saved email and the sec_id stored at sign-in. The sec_id defaults to "" when
         * none was saved.
         */
        protected String login(String... dataToSend) {
            String email = userDetails[1];
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.this);
            String secure_id = prefs.getString(getString(R.string.sec_id), "");

            List<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("email", email));
            data.add(new BasicNameValuePair("secure_id", secure_id));

            JSONObject jsonResult = httpClient.fetchJson("https://server.example/app/login.php", data);

            // Validate with Json POST result
            if (jsonResult != null) {
                loginResponse = jsonResult.toString();

                try {
                    int serverVersion = jsonResult.getInt("version");
                    String timestamp = jsonResult.getString("time");
                    String modifiedTime = timestamp.replace(".", ""); // get rid of dot on timestamp
                    // Same 13-character rule as in RegistrationActivity: a value with fewer than
                    // three fraction digits is padded with zeros.
                    timestamp = (modifiedTime + "000").substring(0, 13); // keep the first 13 digits (milliseconds)

                    app.setLastSyncTime(Long.parseLong(timestamp));

                    if (serverVersion > Integer.parseInt(getString(R.string.version_number))) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        Intent intent = new Intent(SplashScreenActivity.this, DialogActivity.class);
                        intent.putExtra("CODE", "update");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        SplashScreenActivity.this.startActivity(intent);
                    } else if (serverVersion <= Integer.parseInt(getString(R.string.version_number))) {
                        // Balance and ban state must be saved before navigateToMain, which reads
                        // isBanned.
                        app.setBalance(jsonResult.getInt("my_coins"));
                        app.setBanned(jsonResult.getBoolean("banned"));

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Continue to the main screen or the ban dialog
                        navigateToMain();
                    } else {
                        finish();
                    }

                } catch (JSONException e) {
                    // A broken answer opens the error screen, as a null one does
                    e.printStackTrace();
                    Intent intent = new Intent(SplashScreenActivity.this, DialogActivity.class);
                    intent.putExtra("CODE", "error");
                    SplashScreenActivity.this.startActivity(intent);
                }
            } else {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                Intent intent = new Intent(SplashScreenActivity.this, DialogActivity.class);
                intent.putExtra("CODE", "error");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                SplashScreenActivity.this.startActivity(intent);
            }

            return null;
        }

        protected void dismissDialog(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

}
