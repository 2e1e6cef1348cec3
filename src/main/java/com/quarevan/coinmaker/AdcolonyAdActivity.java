/*
 * Shows a banner ad, requests one AdColony interstitial and lets the user play it once the request
 * fills, crediting 5 'S' units through CoinMakerApplication.startReward when AdColony reports a
 * successful reward. The code enables watchButton only in onRequestFilled, where it also stores
 * adColonyAd, so watchAd treats the enabled state as its readiness check. A counter in default
 * shared preferences is read in onCreate and written back plus one on each watch; a stored value
 * above 10 hides the button and shows a closing dialog. Only one dialog is tracked in adDialog, so
 * showDialog calls are preceded by dismissDialog.
 */
package com.quarevan.coinmaker;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdcolonyAdActivity extends AppCompatActivity {

    private Button watchButton;
    /**
     * Set only in onRequestFilled, and replaced when a later request fills after an expiry.
     */
    private AdColonyInterstitial adColonyAd;

    private SharedPreferences prefs;
    private int counter;

    /**
     * Holds the last dialog built by showDialog, so dismissDialog can cancel it before the
     * reference is replaced.
     */
    private AlertDialog adDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adcolony_ad);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        watchButton = findViewById(R.id.watch_button);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The startup dialog goes up first; if the counter check below passes, it is cancelled and
        // swapped for the complete dialog.
        loadAds();
        dismissDialog();
        showDialog("startup");

        // A missing key defaults to 10, which is not above 10, so only a stored 11 or more hides
        // the button. From the default, one watch stores 11, so the next visit to this screen
        // shows the complete dialog.
        counter = prefs.getInt(getString(R.string.adcolony_counter), 10);
        if (counter > 10) {
            watchButton.setVisibility(View.INVISIBLE);
            dismissDialog();
            showDialog("complete");
        }
    }

    private void dismissDialog() {
        if (adDialog != null && adDialog.isShowing()) {
            adDialog.cancel();
        }
    }

    /**
     * type is matched ignoring case; an unmatched type still creates and shows a dialog with
     * nothing set on the builder.
     */
    private void showDialog(String type) {

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(AdcolonyAdActivity.this);
        if (type.equalsIgnoreCase("startup")) {
            builder.setTitle("INFO")
                    .setMessage("Please follow as instructed as these are third party offers "
                            + "and we cannot provide much assistance for these.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setCancelable(true);
        } else if (type.equalsIgnoreCase("noAds")) {
            builder.setTitle("OOPS!")
                    .setMessage("Currently no Ads available.\n\nPlease come back again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is not cancelable, so OK is the way out, and it leaves
                            // the screen through onBackPressed.
                            onBackPressed();
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false);
        } else if (type.equalsIgnoreCase("complete")) {
            builder.setTitle("OOPS!")
                    .setMessage("You have completed all the offers available to you for today.\n\n"
                            + "Please come back again tomorrow.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false);
        }

        adDialog = builder.create();
        adDialog.show();
    }

    private void loadAds(){
        // The listener drives the screen: a filled request enables the button and stores the ad,
        // an unfilled one replaces any dialog with noAds, and expiry starts a fresh request
        // through loadAds, which also registers the reward listener again.
        AdColony.requestInterstitial("YOUR_ADCOLONY_ZONE_ID", new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                watchButton.setBackgroundResource(android.R.color.holo_green_light);
                watchButton.setEnabled(true);
                adColonyAd = ad;
            }
            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                dismissDialog();
                showDialog("noAds");
            }
            @Override
            public void onOpened(AdColonyInterstitial ad) {
            }
            @Override
            public void onClosed(AdColonyInterstitial ad) {
                // Destroying the closed ad and finishing means the screen ends once the ad closes.
                ad.destroy();
                finish();
            }
            @Override
            public void onExpiring(AdColonyInterstitial ad) {
                loadAds();
            }
            @Override
            public void onLeftApplication(AdColonyInterstitial ad) {
            }
        });
        // The reward listener is registered with AdColony as a whole rather than on this request,
        // and only a successful reward credits the user.
        AdColony.setRewardListener(new AdColonyRewardListener() {
            @Override
            public void onReward(AdColonyReward reward) {
                Log.d("Zone 2 Ad: ", String.valueOf(reward.success()));
                if (reward.success()){
                    ((CoinMakerApplication) getApplication()).startReward("ADCOLONY", 5, 'S');
                }
            }
        });
    }

    public void watchAd(View view) {
        if (watchButton.isEnabled()){
            // The counter is stored before show() is called, so a watch is counted on the tap,
            // whether or not a reward later succeeds.
            incrementCounter();
            adColonyAd.show();
        } else {
            Toast toast = Toast.makeText(this, "Please wait till the button turns green.",
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Writes the value read in onCreate plus one; the counter field itself is not updated, and
     * apply() saves asynchronously.
     */
    private void incrementCounter() {
        //Get an Editor object
        SharedPreferences.Editor prefEditor = prefs.edit();
        //Increase counter by 1
        prefEditor.putInt(getString(R.string.adcolony_counter), counter + 1);
        prefEditor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
