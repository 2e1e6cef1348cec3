/*
 * Lets the user watch a rewarded interstitial ad and keeps a watch count in shared preferences.
 * onCreate loads a banner and the interstitial, then shows an info dialog. If the stored count is
 * 10 or more, it hides the watch button and shows a closing dialog instead. The ad listener turns
 * the button green once the ad is ready, asks the application object to start a reward when the
 * reward action completes, and finishes the activity when the ad is dismissed. A load failure
 * shows a no-ads dialog whose button leaves the screen. The dialog field holds the one message
 * dialog that dismissDialog can cancel before another is shown.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

public class InMobiAdActivity extends AppCompatActivity {

    private final String logTag = InMobiAdActivity.class.getSimpleName();
    private Button watchButton;
    private SharedPreferences prefs;
    /**
     * Read once in onCreate; incrementCounter stores counter + 1 without updating this field.
     */
    private int counter;
    private InMobiInterstitial interstitial;
    /**
     * Last dialog built by showMessageDialog, or null before the first one.
     */
    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_mobi_ad);

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        watchButton = findViewById(R.id.watch_button);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        interstitial = new InMobiInterstitial(InMobiAdActivity.this, 0L /* InMobi placement id */, new InMobiInterstitial.InterstitialAdListener2() {
            @Override
            public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                Log.d(logTag, "Unable to load interstitial ad (error message: " + inMobiAdRequestStatus.getMessage());
                // Replaces whatever message dialog is up, startup or closing, with the no-ads
                // dialog.
                dismissDialog();
                showMessageDialog("noAds");
            }

            @Override
            public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
                Log.d(logTag, "onAdReceived");
            }

            @Override
            public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                Log.d(logTag, "onAdLoadSuccessful");
                // Green is only a hint; watchInmobi checks isReady again before showing.
                if (inMobiInterstitial.isReady())
                    watchButton.setBackgroundResource(android.R.color.holo_green_light);
                else
                    Log.d(logTag, "onAdLoadSuccessful inMobiInterstitial not ready");
            }

            // The reward is started only here, after the ad reports its reward action, not when
            // the ad is merely shown.
            @Override
            public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                ((CoinMakerApplication) getApplication()).startReward("INMOBI", 5, 'S');
                Log.d(logTag, "onAdRewardActionCompleted " + map.size());
            }

            @Override
            public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                Log.d(logTag, "onAdDisplayFailed FAILED");
            }

            @Override
            public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
                Log.d(logTag, "onAdWillDisplay " + inMobiInterstitial);
            }

            @Override
            public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                Log.d(logTag, "onAdDisplayed " + inMobiInterstitial);
            }

            @Override
            public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                Log.d(logTag, "onAdInteraction " + inMobiInterstitial);
            }

            @Override
            public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                Log.d(logTag, "onAdDismissed " + inMobiInterstitial);
                // Closing the ad also closes this screen, returning the user to the previous one.
                finish();
            }

            @Override
            public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
                Log.d(logTag, "onUserWillLeaveApplication " + inMobiInterstitial);
            }
        });
        /* Load the interstitial ad.*/
        interstitial.load();

        dismissDialog();
        showMessageDialog("startup");

        // With no stored value the default of 10 counts as complete and hides the button. A count
        // of 10 or more swaps the startup dialog for the non-cancelable closing dialog.
        counter = prefs.getInt(getString(R.string.inmobi_counter), 10);
        if (counter >= 10) {
            watchButton.setVisibility(View.INVISIBLE);
            dismissDialog();
            showMessageDialog("complete");
        }
    }

    /**
     * The count is stored before show(), so a watch counts even if display fails or no reward
     * follows; when the ad is not ready, a centered toast asks the user to wait.
     */
    public void watchInmobi(View view) {
        if (interstitial.isReady()) {
            incrementCounter();
            interstitial.show();
        } else {
            Toast toast = Toast.makeText(InMobiAdActivity.this, "Ad is still Loading. Please wait till the button turns green.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Cancels only a dialog that is still showing; the field keeps its reference.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Builds one of three dialogs chosen by a case-insensitive reason. noAds and complete cannot
     * be cancelled by back or outside taps, so their OK button is the only way out and it leaves
     * the screen; startup can be dismissed freely. Any other reason gives a dialog with none of
     * these parts.
     */
    private void showMessageDialog(String reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (reason.equalsIgnoreCase("startup")) {
            builder.setTitle("INFO").setMessage("Please follow as instructed as these are third party offers and we cannot provide much assistance for these.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).setCancelable(true);
        }else if (reason.equalsIgnoreCase("noAds")){
            builder.setTitle("OOPS!").setMessage("Currently no Ads available.\n\nPlease come back again later.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No override of onBackPressed exists here, so the default path finishes the
                    // activity.
                    onBackPressed();
                    dialog.cancel();
                }
            }).setCancelable(false);
        }else if (reason.equalsIgnoreCase("complete")){
            builder.setTitle("OOPS!").setMessage("You have completed all the offers available to you for today.\n\nPlease come back again tomorrow.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.cancel();
                }
            }).setCancelable(false);
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * apply saves the write asynchronously; the stored value is what the next onCreate reads.
     */
    private void incrementCounter() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(R.string.inmobi_counter), counter + 1);
        editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
