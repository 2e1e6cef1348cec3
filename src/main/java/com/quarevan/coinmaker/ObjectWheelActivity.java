/*
 * Runs a prize wheel. A wheel picture is chosen at random, each spin picks one of eight slots and
 * animates the image there, and when the animation ends the slot's coin value is read from the
 * prize table that matches the picture. Three flags count the spins and decide when the respin and
 * claim buttons appear. Claiming shows a rewarded video if one is loaded, and the ad's reward
 * callback passes the last prize to the application; otherwise a five-character captcha dialog
 * must be answered first. Leaving after a spin, or opening or closing the ad, writes a cooldown
 * fifteen minutes ahead into shared preferences, and a counter stored there ends the screen early
 * once it reads 20.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class ObjectWheelActivity extends AppCompatActivity implements
        Animation.AnimationListener, RewardedVideoAdListener {

    private ImageView wheelImage;
    private Button respinButton;
    private Button claimButton;
    private TimeSyncChecker timeKeeper;
    private SharedPreferences prefs;
    /**
     * spun, spunTwice and spunThrice are raised in order on the first, second and third spin, and
     * onAnimationEnd reads them to decide whether a respin is offered.
     */
    private boolean spun = false;
    private boolean spunTwice = false;
    private boolean spunThrice = false;
    /**
     * Set once the user has chosen to leave or an ad is shown, so onBackPressed stops showing the
     * chance warning.
     */
    private boolean skipChanceWarning = false;
    /**
     * Holds 1 to 6, the picture chosen in setupWheel, and selects which prize table computePrize
     * reads.
     */
    private int wheelPicture;
    /**
     * Holds slot 1 to 8 of the last spin, or 0 before any spin; the next spin never repeats it.
     */
    private int lastSlot;
    /**
     * Coins for the last finished spin; this is the amount onRewarded hands to the application.
     */
    private int prizeValue;
    private int[] prizeTable1;
    private int[] prizeTable2;
    private int[] prizeTable3;
    private int[] prizeTable4;
    private int[] prizeTable5;
    private int[] prizeTable6;
    /**
     * A shuffled alphabet whose first five characters form captchaText and fill the captcha
     * dialog.
     */
    private ArrayList<Character> captchaChars;
    private String captchaText = "";
    /**
     * The latest dialog shown, kept so cancelDialog can close it before another one opens.
     */
    private AlertDialog activeDialog = null;
    private CoinMakerApplication app;
    private RewardedVideoAd rewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_wheel);

        app = (CoinMakerApplication) getApplication();

        AdView mAdView = findViewById(R.id.adView_wheel);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
        // Requests from the device with this test id receive test ads instead of live ones.
        rewardedAd.loadAd(getString(R.string.wheel_reward_id),
                new AdRequest.Builder()
                        .addTestDevice("01F75E16AB6D98BE54A56AFF923034B2")
                        .build()
        );

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        timeKeeper = new TimeSyncChecker();
        wheelImage = findViewById(R.id.spinWheel_Image);
        respinButton = findViewById(R.id.reSpin);
        claimButton = findViewById(R.id.claimPrize);
        // 0 means no slot yet, so the first spin may land on any of slots 1 to 8.
        lastSlot = 0;

        setupWheel();
        // Only the part before the colon, which this screen counts, is compared.
        String[] admobCounter = prefs.getString(getString(R.string.admob_counter), "0:0").split(":", 2);
        if (admobCounter[0].equalsIgnoreCase("20")) {
            showInfoDialog("complete");
        } else {
            showInfoDialog("startup");
        }
    }

    /**
     * Click handler for the spin button, so it takes a View. Each call advances the spin flags,
     * draws a slot and starts a rotation whose end triggers onAnimationEnd.
     */
    public void spinWheel(View view) {
        // First spin only
        if(!spun) {
            Long localTime = timeKeeper.resolveTime(this);
            SharedPreferences.Editor editor = prefs.edit();

            // Set time if not set
            Long timer = prefs.getLong(getString(R.string.time_keeper_wheel), 1);
            // Writes only when the stored value is exactly 0; an absent key reads as 1 and is left
            // alone. The cooldown is stored twice, as resolved wall time and as elapsed realtime,
            // each 15 * 60 * 1000 = 900000 ms ahead.
            if (timer == 0) {
                timer = (localTime + 15 * 60 * 1000);
                editor.putLong(getString(R.string.time_keeper_wheel), timer);
                editor.putLong(getString(R.string.real_time_keeper_wheel),
                        timeKeeper.getElapsedRealtime() + 15*60*1000);
            }

            // Clear wheel chance if any
            editor.putBoolean(getString(R.string.wheel_chance),false);
            editor.apply();
        }

        // Order matters: each flag is raised from the one set on the previous call. The first call
        // sets only spun, the second adds spunTwice, and the third adds spunThrice.
        if (spunTwice) spunThrice = true;
        if (spun) spunTwice = true;
        spun = true;
        int slot;

        // Redraws until the slot differs from the last one, so two spins in a row never land on
        // the same slot; the first spin accepts any slot because lastSlot is 0.
        do {
            slot = new Random().nextInt(8) + 1;
        }
        while (slot == lastSlot);

        lastSlot = slot;
        // Slots are 45 degrees apart (360 / 8), and each target is twenty full turns plus an
        // offset: slot 1 gives 7537 = 20 * 360 + 337, and slot 8 gives 7222 = 20 * 360 + 22. The
        // switch always replaces this default, since the slot is 1 to 8.
        int toDegrees = 7537;

        switch (slot) {
            case 1:
                toDegrees = 7537;
                break;
            case 2:
                toDegrees = 7492;
                break;
            case 3:
                toDegrees = 7447;
                break;
            case 4:
                toDegrees = 7402;
                break;
            case 5:
                toDegrees = 7357;
                break;
            case 6:
                toDegrees = 7312;
                break;
            case 7:
                toDegrees = 7267;
                break;
            case 8:
                toDegrees = 7222;
                break;
        }

        // Rotates about the image centre and always starts from 0, so each spin's final angle
        // depends only on the slot, not on where the last spin stopped.
        RotateAnimation rotate = new RotateAnimation(0, toDegrees, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        // Lasts between 7200 and 7559 ms, so spin lengths vary while the end angle stays fixed.
        rotate.setDuration(new Random(System.currentTimeMillis()).
                nextInt(360) + 7200);
        // Keeps the wheel at its final angle after the animation, so the landed slot stays in
        // view.
        rotate.setFillAfter(true);
        rotate.setInterpolator(new DecelerateInterpolator());
        rotate.setAnimationListener(this);

        wheelImage.setAnimation(rotate);
        wheelImage.startAnimation(rotate);
    }

    /**
     * Each table has eight coin values indexed by slot - 1, and table n belongs to picture n. For
     * example, picture 2 with slot 8 pays prizeTable2[7] = 12.
     */
    private void setupWheel() {
        // prize table wheel 1
        prizeTable1 = new int[] {2,8,1,10,9,3,6,5};

        // prize table wheel 2
        prizeTable2 = new int[] {0,7,4,1,3,6,2,12};

        // prize table wheel 3
        prizeTable3 = new int[] {6,0,3,7,5,1,2,4};

        // prize table wheel 4
        prizeTable4 = new int[]{5,3,9,2,6,1,8,7};

        // prize table wheel 5
        prizeTable5 = new int[]{7,9,0,6,3,15,2,4};

        // prize table wheel 6
        prizeTable6 = new int[]{10,1,2,5,3,17,7,4};

        Date date = new Date();
        // Locale.US keeps the short day name in English whatever the device language, so the
        // Monday test matches.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.US);
        String today = sdf.format(date);
        int picture;

        Random rand = new Random(System.currentTimeMillis());
        // Mondays draw from all six pictures and other days only from pictures 1 to 4, so tables 5
        // and 6 are used only on Mondays.
        if (today.equalsIgnoreCase("Mon")) picture = rand.nextInt(6) + 1;
        else  picture = rand.nextInt(4) + 1;
        wheelPicture = picture;

        switch (picture) {
            case 1: Picasso.with(this).load(R.drawable.spin_wheel_1).into(wheelImage);
                    break;
            case 2: Picasso.with(this).load(R.drawable.spin_wheel_2).into(wheelImage);
                    break;
            case 3: Picasso.with(this).load(R.drawable.spin_wheel_3).into(wheelImage);
                    break;
            case 4: Picasso.with(this).load(R.drawable.spin_wheel_4).into(wheelImage);
                    break;
            case 5: Picasso.with(this).load(R.drawable.spin_wheel_5).into(wheelImage);
                    break;
            case 6: Picasso.with(this).load(R.drawable.spin_wheel_6).into(wheelImage);
                    break;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Hidden while spinning so a respin cannot start mid-animation; onAnimationEnd decides
        // whether it comes back.
        respinButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        prizeValue = computePrize();

        // After the third spin the button stays hidden. After the second it returns only for a
        // zero prize, and after the first it always returns, so a third spin is possible only when
        // the second pays 0.
        if (!spunThrice) {
            if ((spunTwice) && (prizeValue == 0))
                respinButton.setVisibility(View.VISIBLE);
            if ((!spunTwice) && (spun))
                respinButton.setVisibility(View.VISIBLE);
        }

        // Every spin sets spun before animating, so this block always runs here; it relabels the
        // buttons and shows claim.
        if(spun) {
            respinButton.setText(R.string.respin_wheel);
            claimButton.setText(R.string.claim_prize);
            claimButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * lastSlot - 1 turns slots 1 to 8 into indices 0 to 7. Returns 0 if wheelPicture matches no
     * table.
     */
    private int computePrize() {
        int coins = 0;
        switch(wheelPicture) {
            case 1: coins = prizeTable1[lastSlot-1];
                break;

            case 2: coins = prizeTable2[lastSlot-1];
                break;

            case 3: coins = prizeTable3[lastSlot-1];
                break;

            case 4: coins = prizeTable4[lastSlot-1];
                break;

            case 5: coins = prizeTable5[lastSlot-1];
                break;

            case 6: coins = prizeTable6[lastSlot-1];
                break;
        }
        return coins;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Claim button handler, also reached through performClick from the dialogs. With a loaded ad
     * it marks the warning as skipped and shows the video, since the ad callbacks then save the
     * timer and finish. Otherwise it makes a new captcha, closes any open dialog and shows the
     * captcha dialog.
     */
    public void claimWheelPrize(View view) {
        if (rewardedAd.isLoaded()) {
            skipChanceWarning = true;
            rewardedAd.show();
        } else {
            generateCaptcha();
            cancelDialog();
            showInfoDialog("captcha");
        }
    }

    private void cancelDialog() {
        if((activeDialog != null) && (activeDialog.isShowing()))
            activeDialog.cancel();
    }

    /**
     * Builds a dialog for the given key, compared ignoring case: startup, chance, captcha or
     * complete. Any other key, such as the "unavail" sent after an ad fails to load, gives the
     * error dialog. The created dialog replaces activeDialog.
     */
    private void showInfoDialog(String action) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        if (action.equalsIgnoreCase("startup")) {
            dialog.setTitle("INFORMATION")
                    .setMessage("Please follow as instructed:\n\nYou can spin the wheel for a maximum of two times.\n\nWhen you Claim your prize you may be asked for CAPTCHA verification.\n\nEnter the correct CAPTCHA to claim your prize.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false);
        } else if (action.equalsIgnoreCase("chance")) {
            dialog.setTitle("WARNING")
                    .setMessage("If you go back now you will loose your one chance.\n\nAre you sure you want to go back?")
                    .setPositiveButton("Claim Prize", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Goes through claimWheelPrize as if the claim button had been tapped.
                            claimButton.performClick();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Go back", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set before calling onBackPressed again, so that call takes the leave
                            // path: it saves the timer and finishes.
                            skipChanceWarning = true;
                            onBackPressed();
                        }
                    })
                    .setCancelable(true);
        } else if (action.equalsIgnoreCase("captcha")) {
            View formElementsView = buildCaptchaView();
            final EditText captchaField = formElementsView.findViewById(R.id.cap_text);

            dialog.setTitle("SUSPECTED ACTIVITY")
                    .setMessage("Entered the word below.")
                    .setView(formElementsView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Case is ignored, so for a captcha such as aB3xZ the answer AB3XZ is
                            // also accepted. On success the claim is retried, which shows the ad
                            // if it has loaded by now and otherwise a fresh captcha.
                            if (captchaField.getText().toString().equalsIgnoreCase(captchaText)) {
                                captchaField.setText("");
                                claimButton.performClick();
                                dialog.cancel();
                            }
                            else    {
                                // A wrong answer only shows this toast; no new captcha is
                                // generated here.
                                Toast toast = Toast.makeText(ObjectWheelActivity.this,
                                        "Please enter correct CAPTCHA", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP, 0, 100);
                                toast.show();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false);
        }  else if (action.equalsIgnoreCase("complete"))  {
            dialog.setTitle("OOPS!")
                    .setMessage("You have collected all the coins available to you for today.\n\nPlease come back again tomorrow.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Ends the screen, since the day's count is used up.
                            finish();
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false);
        } else {
            dialog.setTitle("ERROR")
                    .setMessage("Can't connect to the server at the moment.\n\nPlease come back again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false);
        }
        activeDialog = dialog.create();
        activeDialog.show();
    }

    /**
     * Inflates the captcha layout and puts one of the first five shuffled characters into each of
     * its five text views. generateCaptcha must run first, or captchaChars is null.
     */
    private View buildCaptchaView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View formElementsView = inflater.inflate(R.layout.captcha_dialog_layout, null);
        TextView cap1 = formElementsView.findViewById(R.id.cap1);
        TextView cap2 = formElementsView.findViewById(R.id.cap2);
        TextView cap3 = formElementsView.findViewById(R.id.cap3);
        TextView cap4 = formElementsView.findViewById(R.id.cap4);
        TextView cap5 = formElementsView.findViewById(R.id.cap5);

        cap1.setText(captchaChars.get(0).toString());
        cap2.setText(captchaChars.get(1).toString());
        cap3.setText(captchaChars.get(2).toString());
        cap4.setText(captchaChars.get(3).toString());
        cap5.setText(captchaChars.get(4).toString());

        return formElementsView;
    }

    /**
     * Shuffles all 62 letters and digits and takes the first five as captchaText, so no character
     * repeats within one captcha.
     */
    private void generateCaptcha() {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
        captchaChars = new ArrayList<Character>();
        for (char c : chars) {
            captchaChars.add(c);
        }
        Collections.shuffle(captchaChars);
        captchaText = "";
        int i = 0;
        do {
            captchaText = captchaText.concat(captchaChars.get(i).toString());
            i++;
        }
        while (i < 5);
    }

    /**
     * Starts the cooldown at 900000 ms past the resolved time, stored as wall time and as elapsed
     * realtime under the same keys spinWheel uses.
     */
    private void saveSpinTimer() {
        Long localTime = timeKeeper.resolveTime(this);
        SharedPreferences.Editor editor = prefs.edit();
        Long timer = (localTime + 15 * 60 * 1000);
        editor.putLong(getString(R.string.time_keeper_wheel), timer);
        editor.putLong(getString(R.string.real_time_keeper_wheel),
                timeKeeper.getElapsedRealtime() + 15*60*1000);
        editor.apply();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Pays the prize of the last finished spin; "ADMOB" and 'W' are passed to the application
        // as they stand.
        app.startReward("ADMOB", prizeValue, 'W');
    }

    @Override
    public void onRewardedVideoAdOpened() {
        // The timer is saved again on close; saving here already starts the cooldown as soon as
        // the ad is on screen.
        saveSpinTimer();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        saveSpinTimer();
        // Closing the ad ends the wheel screen, whether or not a reward was granted.
        finish();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Log.d(ObjectWheelActivity.class.getSimpleName(), "Ad load failed: error "+i);

        cancelDialog();

        // The callback can arrive after the screen is destroyed, in which case no preference
        // change or dialog is made. Otherwise the wheel chance is cleared and the error dialog is
        // shown, whose OK finishes the screen.
        if(!isDestroyed()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.wheel_chance),false);
            editor.apply();
            showInfoDialog("unavail");
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoStarted() {
        // The counter is stored as "count:rest"; an empty or absent value is left unchanged.
        String data = prefs.getString(getString(R.string.admob_counter),"");

        if (data.length() >= 1) {
            // Parse stored string
            String[] components = data.split(":",2);
            // For example, "3:x" becomes "4:x". The split limit of 2 keeps any further colons
            // inside rest.
            int count = Integer.parseInt(components[0]);
            String rest = components[1];
            count = count +1;
            String newString = String.valueOf(count)+":"+rest;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.admob_counter),newString);
            editor.apply();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onBackPressed() {
        // After a spin, the first back press warns instead of leaving, and once skipChanceWarning
        // is set, leaving saves the cooldown. Before any spin the screen closes without setting a
        // timer.
        if (spun && !skipChanceWarning)
            showInfoDialog("chance");
        else {
            if (spun) saveSpinTimer();
            finish();
        }
    }

    @Override
    public void onResume(){
        // Forwards the lifecycle to the rewarded ad object; onPause does the same.
        rewardedAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause(){
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the rewarded ad and clears the wheel animation.
        rewardedAd.destroy(this);

        wheelImage.clearAnimation();
        wheelImage.destroyDrawingCache();
        System.gc();
    }
}
