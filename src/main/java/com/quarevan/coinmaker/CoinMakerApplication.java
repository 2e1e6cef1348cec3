/*
 * Holds per-process user state (email, secure id, banned and home-screen flags, balance and sync
 * time bases) as plain fields with no synchronization. The running instance is exposed through
 * getInstance once onCreate has set it. A reward starts with startReward, which stores the
 * network, amount and currency code and launches UpdateBalanceTask. On a background thread the
 * task posts the reward to an endpoint chosen by network and saves the balance from the JSON
 * reply. Back on the main thread it pushes the current balance to the CounterObservable.
 */
package com.quarevan.coinmaker;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinMakerApplication extends Application {

    //The HTTP client
    private final JsonHttpClient httpClient = new JsonHttpClient();

    // Global instance
    private static CoinMakerApplication instance;
    /**
     * Created in onCreate; getBalanceService returns null before that.
     */
    private CounterObservable balanceService = null;
    private String adNetwork = "";
    private int balance = 0;
    private int rewardAmount = 0;
    private String displayName = "";
    private String email = "";
    private String secureId = "";
    private Boolean banned = false;
    private Boolean homeScreenActive = false;
    private Character currencyCode;
    private long lastSyncTime = 0;
    private long elapsedBase = 0;
    private long wallClockBase = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here once per process; getInstance returns null if called before the application's
        // onCreate.
        instance = this;

        balanceService = new CounterObservable();
    }

    public CounterObservable getBalanceService() {
        return balanceService;
    }

    public static CoinMakerApplication getInstance (){
        return instance;
    }

    public int getBalance() {
        return balance;
    }

    public Boolean isBanned() {
        return this.banned;
    }

    public String getEmail() {
        return this.email;
    }

    public String getSecureId() {
        return this.secureId;
    }

    public void setBalance(int b){
        this.balance = b;
    }

    private void pushBalance(final int balance) {
        getBalanceService().setCount(balance);
    }

    public void setBanned(Boolean b) {
        banned = b;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public void setEmail(String e) {
        this.email = e;
    }

    public void setSecureId(String id) {
        this.secureId = id;
    }

    public void setHomeScreenActive(Boolean active) {
        this.homeScreenActive = active;
    }

    public void startReward(String network, int amount, Character code) {
        this.adNetwork = network;
        this.rewardAmount = amount;
        this.currencyCode = code;
        // The task copies the three fields while it is constructed, so they must be assigned
        // before this line; each call starts an independent request.
        new UpdateBalanceTask().execute();
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Long lt) {
        this.lastSyncTime = lt;
    }

    public long getElapsedBase() {
        return elapsedBase;
    }

    public long getWallClockBase() {
        return wallClockBase;
    }

    public void setWallClockBase(long time) {
        this.wallClockBase = time;
    }

    public void setElapsedBase(long time) {
        this.elapsedBase = time;
    }

    public Boolean isHomeScreenActive() {
        return this.homeScreenActive;
    }

    @SuppressLint("StaticFieldLeak")
    class UpdateBalanceTask extends AsyncTask<String, Integer, String> {
        // Each task keeps the reward it was started with, whatever a later startReward sets
        private final String adNetwork = CoinMakerApplication.this.adNetwork;
        private final int rewardAmount = CoinMakerApplication.this.rewardAmount;
        private final Character currencyCode = CoinMakerApplication.this.currencyCode;

        @Override
        protected String doInBackground(String... params) {
            return sendReward(params);
        }

        @Override
        protected void onPostExecute(String status) {
            refreshBalanceUpdate(status);
        }

        protected String sendReward(String... params) {
            String txId = buildTransactionId();
            String url;

            // Network names are compared ignoring case; any name other than INMOBI or ADCOLONY
            // falls through to the last endpoint.
            if (adNetwork.equalsIgnoreCase("INMOBI")) {
                url = "https://coinapp.example/coin_maker/adHandlers/" +
                        "inmobiRwrd_handler.php";
            } else if (adNetwork.equalsIgnoreCase("ADCOLONY")) {
                url = "https://coinapp.example/coin_maker/adHandlers/" +
                        "adcolony_coinUpdate.php";
            } else {
                url = "https://coinapp.example/coin_maker/adHandlers/" +
                        "admobRwrd_handler.php";
            }

            // email and secureId are read from the application at send time rather than copied
            // when the task was built, unlike the reward fields.
            List nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("txid", txId));
            nameValuePairs.add(new BasicNameValuePair("secure_id", secureId));
            nameValuePairs.add(new BasicNameValuePair("amount", String.valueOf(rewardAmount)));
            JSONObject result = httpClient.fetchJson(url, nameValuePairs);

            // A null reply, or a reply without an integer balance, leaves the stored balance
            // unchanged; the method returns null either way.
            if (result != null) {
                try {
                    int newBalance = result.getInt("balance");
                    setBalance(newBalance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void refreshBalanceUpdate(String status) {
            // status is ignored, and the application's current balance is pushed whether or not
            // this request changed it.
            pushBalance(balance);
        }

        private String buildTransactionId() {
            String timeStamp;
            final SimpleDateFormat dateFormat = new SimpleDateFormat
                    ("yyyyMMddHH:mm", Locale.US);
            timeStamp = dateFormat.format(new Date());

            // The id joins the email, the time to the minute, a semicolon and the currency code,
            // so two rewards with the same code within one minute produce the same id.
            return email + timeStamp + ";" + currencyCode.toString();
        }
    }
}
