/*
 * Runs a one-chance tile-picking screen. onCreate loads a banner ad and a rewarded video ad,
 * builds nine tile values from a randomly chosen preset, shuffles them into nine text views, and
 * then shows either a start dialog or a daily-limit dialog. The first tile tap writes the pick to
 * shared preferences, keeps the matching shuffled value in revealedValue, and animates that tile
 * away so the claim and reveal buttons appear. Claiming plays the rewarded video if it is loaded;
 * otherwise it opens a five-character captcha dialog that retries the claim on a correct answer.
 * Ad callbacks bump the stored counter, pass revealedValue to the application on reward, and save
 * two future timestamps before the screen finishes.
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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class LuckyTilesActivity extends AppCompatActivity implements
        View.OnClickListener, RewardedVideoAdListener{

    private Button tileOne;
    private Button tileTwo;
    private Button tileThree;
    private Button tileFour;
    private Button tileFive;
    private Button tileSix;
    private Button tileSeven;
    private Button tileEight;
    private Button tileNine;

    private Button claimPrizeButton;
    private Button revealTilesButton;

    private TextView textOne;
    private TextView textTwo;
    private TextView textThree;
    private TextView textFour;
    private TextView textFive;
    private TextView textSix;
    private TextView textSeven;
    private TextView textEight;
    private TextView textNine;

    /**
     * Shuffled copy of tileValues. Index i is both the number shown in the i-th text view and the
     * value won by tapping the i-th tile.
     */
    private ArrayList<Integer> shuffledValues;
    private int[] tileValues;
    /**
     * Set by vanishTile on the first pick. Once it is true, onClick ignores taps, and
     * onBackPressed uses it to decide whether to warn before leaving.
     */
    private Boolean tileChosen;
    private int revealedValue;
    /**
     * Set when the ad is shown or when the user confirms leaving, so the next back press saves
     * timestamps and exits instead of warning again.
     */
    private Boolean prizeClaimed = false;
    private CoinMakerApplication application;

    private RewardedVideoAd rewardedVideoAd;
    private SharedPreferences prefs;
    private TimeSyncChecker timeKeeper;

    /**
     * Expected captcha answer, rebuilt by generateCaptcha from the first five entries of
     * captchaChars.
     */
    private String captchaText = "";
    private ArrayList<Character> captchaChars;

    /**
     * Last dialog created by showDialog; dismissDialog cancels it only while it is still showing.
     */
    private AlertDialog alertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucky_tiles);
        application = (CoinMakerApplication)getApplication();
        AdView adView = findViewById(R.id.adView_tiles);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The rewarded ad starts loading here so it has time to load before claimTilesPrize checks
        // isLoaded.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        rewardedVideoAd.loadAd(getString(R.string.tile_reward_id), new AdRequest.Builder().build());

        timeKeeper = new TimeSyncChecker();
        prefs = PreferenceManager.getDefaultSharedPreferences(LuckyTilesActivity.this);
        // Must be assigned before any tap, because onClick unboxes this Boolean and a null would
        // throw.
        tileChosen = false;

        // Order matters: views are bound first, and showTileValues reads the shuffledValues list
        // that initTileValues builds.
        bindViews();
        initTileValues();
        showTileValues();

        // The counter is stored as "first:second" and defaults to "0:0"; only the part after the
        // colon, which this screen counts, is compared, and as text, so "20" matches but "020" does not.
        String []admobCounter = prefs.getString(getString(R.string.admob_counter), "0:0").split(":", 2);
        if(admobCounter[1].equalsIgnoreCase("20")){
            showDialog("complete");
        }else{
            showDialog("startup");
        }
    }

    private void initTileValues(){
        int []valuesCombinationOne = {1,2,3,4,5,6,4,3,1};
        int []valuesCombinationTwo = {1,2,3,4,5,4,3,2,1};
        int []valuesCombinationThree = {1,2,3,4,5,7,6,2,1};
        int []valuesCombinationFour = {1,9,3,2,12,6,3,8,9};
        int []valuesCombinationFive = {9,2,10,3,9,6,8,8,9};

        int combination;
        // "EEE" with Locale.US gives an English three-letter day name whatever the device
        // language, so the comparison with "Mon" is stable.
        String today = new SimpleDateFormat("EEE", Locale.US).format(new Date());
        Random r = new Random(System.currentTimeMillis());
        if(today.equalsIgnoreCase("Mon")){
            // nextInt(5)+1 gives 1 to 5 on Mondays, while other days get nextInt(3)+1, which is 1
            // to 3. Presets four and five, with values up to 12, can therefore appear only on
            // Mondays.
            combination = r.nextInt(5) + 1;
        }else{
            combination = r.nextInt(3) + 1;
        }
        
        // Every number the draw above can produce has a case, so tileValues is always assigned
        // here.
        switch (combination) {
            case 1:
                tileValues = valuesCombinationOne.clone();
                break;
            case 2:
                tileValues = valuesCombinationTwo.clone();
                break;
            case 3:
                tileValues = valuesCombinationThree.clone();
                break;
            case 4:
                tileValues = valuesCombinationFour.clone();
                break;
            case 5:
                tileValues = valuesCombinationFive.clone();
                break;
        }

        // The values are copied into a list so Collections.shuffle can reorder them while
        // tileValues keeps the preset order.
        shuffledValues = new ArrayList<>();
        for(int value : tileValues){
            shuffledValues.add(value);
        }
        Collections.shuffle(shuffledValues);
    }

    private void bindViews() {
        textOne = findViewById(R.id.txt_one);
        textTwo = findViewById(R.id.txt_two);
        textThree = findViewById(R.id.txt_three);
        textFour = findViewById(R.id.txt_four);
        textFive = findViewById(R.id.txt_five);
        textSix = findViewById(R.id.txt_six);
        textSeven = findViewById(R.id.txt_seven);
        textEight = findViewById(R.id.txt_eight);
        textNine = findViewById(R.id.txt_nine);

        tileOne = findViewById(R.id.tile_one);
        tileTwo = findViewById(R.id.tile_two);
        tileThree = findViewById(R.id.tile_three);
        tileFour = findViewById(R.id.tile_four);
        tileFive = findViewById(R.id.tile_five);
        tileSix = findViewById(R.id.tile_six);
        tileSeven = findViewById(R.id.tile_seven);
        tileEight = findViewById(R.id.tile_eight);
        tileNine = findViewById(R.id.tile_nine);

        claimPrizeButton = findViewById(R.id.claim_prize);
        revealTilesButton = findViewById(R.id.reveal_tiles);

        tileOne.setOnClickListener(this);
        tileTwo.setOnClickListener(this);
        tileThree.setOnClickListener(this);
        tileFour.setOnClickListener(this);
        tileFive.setOnClickListener(this);
        tileSix.setOnClickListener(this);
        tileSeven.setOnClickListener(this);
        tileEight.setOnClickListener(this);
        tileNine.setOnClickListener(this);
    }

    private void showTileValues() {
        textOne.setText(String.valueOf(shuffledValues.get(0)));
        textTwo.setText(String.valueOf(shuffledValues.get(1)));
        textThree.setText(String.valueOf(shuffledValues.get(2)));
        textFour.setText(String.valueOf(shuffledValues.get(3)));
        textFive.setText(String.valueOf(shuffledValues.get(4)));
        textSix.setText(String.valueOf(shuffledValues.get(5)));
        textSeven.setText(String.valueOf(shuffledValues.get(6)));
        textEight.setText(String.valueOf(shuffledValues.get(7)));
        textNine.setText(String.valueOf(shuffledValues.get(8)));
    }

    @Override
    public void onClick(View v) {
        if(!tileChosen) {
            // The tile timer is stamped only when the stored value is exactly 0; a missing key
            // reads as 1, so nothing is written then. For example, with now = 1000 the stored
            // start becomes 901000, and the elapsed-realtime key gets its own reading plus 900000.
            Long now = timeKeeper.resolveTime(this);
            SharedPreferences.Editor editor = prefs.edit();
            Long startTime = prefs.getLong(getString(R.string.time_keeper_tile), 1);
            if(startTime == 0){
                Long newStartTime = now + 900000L;
                editor.putLong(getString(R.string.time_keeper_tile), newStartTime);
                Long rtNow = timeKeeper.getElapsedRealtime();
                Long rtNewStartTime = rtNow + 900000L;
                editor.putLong(getString(R.string.real_time_keeper_tile), rtNewStartTime);
            }
            // The chance flag is cleared as soon as any first tap lands, before the tile's value
            // is read.
            editor.putBoolean(getString(R.string.tile_chance), false);
            editor.apply();

            // Each branch reads the same index that showTileValues wrote to the matching text
            // view, so the value won equals the number under the tapped tile.
            if (v.getId() == R.id.tile_one) {
                revealedValue = shuffledValues.get(0);
                vanishTile(tileOne);
            } else if (v.getId() == R.id.tile_two) {
                revealedValue = shuffledValues.get(1);
                vanishTile(tileTwo);
            } else if (v.getId() == R.id.tile_three) {
                revealedValue = shuffledValues.get(2);
                vanishTile(tileThree);
            } else if (v.getId() == R.id.tile_four) {
                revealedValue = shuffledValues.get(3);
                vanishTile(tileFour);
            } else if (v.getId() == R.id.tile_five) {
                revealedValue = shuffledValues.get(4);
                vanishTile(tileFive);
            } else if (v.getId() == R.id.tile_six) {
                revealedValue = shuffledValues.get(5);
                vanishTile(tileSix);
            } else if (v.getId() == R.id.tile_seven) {
                revealedValue = shuffledValues.get(6);
                vanishTile(tileSeven);
            } else if (v.getId() == R.id.tile_eight) {
                revealedValue = shuffledValues.get(7);
                vanishTile(tileEight);
            } else if (v.getId() == R.id.tile_nine) {
                revealedValue = shuffledValues.get(8);
                vanishTile(tileNine);
            }
        }
    }

    private void vanishTile(final Button tile) {
        // Set before the animation starts, so taps made during the animation are already ignored
        // by onClick.
        tileChosen = true;

        Animation vibrateAndVanish = AnimationUtils.loadAnimation(this, R.anim.vibrate_and_vanish);
        vibrateAndVanish.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The claim and reveal buttons appear only once the chosen tile's animation has
                // ended.
                tile.setVisibility(View.INVISIBLE);
                claimPrizeButton.setVisibility(View.VISIBLE);
                revealTilesButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        tile.setAnimation(vibrateAndVanish);
        tile.startAnimation(vibrateAndVanish);
    }

    public void claimTilesPrize(View view) {
        // prizeClaimed is set before the ad shows, so a back press after that exits without the
        // warning dialog.
        if (rewardedVideoAd.isLoaded()) {
            prizeClaimed = true;
            rewardedVideoAd.show();
        } else {
            // The captcha must be generated before showDialog, because buildCaptchaView reads
            // captchaChars. Any open dialog is cancelled first, so only one stays on screen.
            generateCaptcha();
            dismissDialog();
            showDialog("captcha");
        }
    }

    public void revealAll(View view) {
        // Hides all nine tile buttons but leaves tileChosen and prizeClaimed unchanged.
        tileOne.setVisibility(View.INVISIBLE);
        tileTwo.setVisibility(View.INVISIBLE);
        tileThree.setVisibility(View.INVISIBLE);
        tileFour.setVisibility(View.INVISIBLE);
        tileFive.setVisibility(View.INVISIBLE);
        tileSix.setVisibility(View.INVISIBLE);
        tileSeven.setVisibility(View.INVISIBLE);
        tileEight.setVisibility(View.INVISIBLE);
        tileNine.setVisibility(View.INVISIBLE);
    }

    private void dismissDialog(){
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.cancel();
        }
    }

    /**
     * A what value that matches none of the named cases, such as "unavail", falls through to the
     * error dialog, whose OK finishes the activity.
     */
    private void showDialog(String what){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if(what.equalsIgnoreCase("startup")){
            builder.setTitle("INFORMATION")
                    .setMessage("Please follow as instructed:\n\n" +
                            "Select a Tile for which you have only one chance.\n\n" +
                            "When you Claim your prize you may be asked for CAPTCHA verification.\n\n" +
                            "Enter the correct CAPTCHA to claim your prize.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false);
        }else if(what.equalsIgnoreCase("chance")){
            builder.setTitle("WARNING")
                    .setMessage("If you go back now you will loose your one chance.\n\n" +
                            "Are you sure you want to go back?")
                    .setPositiveButton("Claim Prize", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Fires the claim button's click handling, then closes this warning.
                            claimPrizeButton.performClick();
                            dialog.cancel();

                        }
                    })
                    .setNegativeButton("Go back", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set before onBackPressed so that call takes the save-and-exit path
                            // instead of reopening this warning.
                            prizeClaimed = true;
                            onBackPressed();
                        }
                    })
                    .setCancelable(true);
        }else if(what.equalsIgnoreCase("captcha")){
            View captchaView = buildCaptchaView();
            final EditText captchaInput = captchaView.findViewById(R.id.cap_text);

            builder.setTitle("SUSPECTED ACTIVITY")
                    .setMessage("Entered the word below.")
                    .setView(captchaView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The comparison ignores case, so for the captcha "aB3xQ", typing
                            // "AB3XQ" is also accepted. A wrong entry only shows a toast and
                            // leaves the captcha unchanged.
                            if(captchaInput.getText().toString().equalsIgnoreCase(captchaText)){
                                captchaInput.setText("");
                                claimPrizeButton.performClick();
                                dialog.cancel();
                            }else{
                                Toast toast = Toast.makeText(LuckyTilesActivity.this, "Please enter correct CAPTCHA",
                                        Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP ,0 ,100);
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
        }else if(what.equalsIgnoreCase("complete")){
            builder.setTitle("OOPS!")
                    .setMessage("You have collected all the coins available to you for today.\n\n" +
                            "Please come back again tomorrow.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishes the screen because the stored counter has already reached
                            // its daily count.
                            LuckyTilesActivity.this.finish();
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false);
        }else{
            builder.setTitle("ERROR")
                    .setMessage("Can't connect to the server at the moment.\n\nPlease come back again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LuckyTilesActivity.this.finish();
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false);
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    private View buildCaptchaView() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with no parent because the dialog hosts this view through setView.
        View promptsView = layoutInflater.inflate(R.layout.captcha_dialog_layout, null);

        TextView cap1 = promptsView.findViewById(R.id.cap1);
        TextView cap2 = promptsView.findViewById(R.id.cap2);
        TextView cap3 = promptsView.findViewById(R.id.cap3);
        TextView cap4 = promptsView.findViewById(R.id.cap4);
        TextView cap5 = promptsView.findViewById(R.id.cap5);

        // Needs generateCaptcha to have run first, with at least five entries in captchaChars.
        cap1.setText(captchaChars.get(0).toString());
        cap2.setText(captchaChars.get(1).toString());
        cap3.setText(captchaChars.get(2).toString());
        cap4.setText(captchaChars.get(3).toString());
        cap5.setText(captchaChars.get(4).toString());

        return promptsView;
    }

    private void generateCaptcha() {
        // The pool holds 62 characters: 26 upper-case letters, 10 digits and 26 lower-case
        // letters.
        char [] captcha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
        captchaChars = new ArrayList<>();

        for(char c: captcha){
            captchaChars.add(c);
        }
        Collections.shuffle(captchaChars);
        
        // the expected answer is the first five shuffled characters shown in the dialog
        captchaText = "";
        int i=0;
        // The loop runs for i = 0 to 4, joining the same five characters that buildCaptchaView
        // shows in cap1 to cap5.
        do{
            captchaText = captchaText.concat(String.valueOf(captchaChars.get(i)));
            i++;
        }while(i < 5);
    }

    /**
     * Unlike onClick, this overwrites both keys every time it is called. It runs when the ad
     * opens, when it closes, and on a back press that exits.
     */
    private void saveTimeKeeper(){
        Long now = timeKeeper.resolveTime(this);
        SharedPreferences.Editor editor = prefs.edit();

        Long newStartTime = now + 900000L;
        editor.putLong(getString(R.string.time_keeper_tile), newStartTime);

        Long rtNow = timeKeeper.getElapsedRealtime();
        Long rtNewStartTime = rtNow + 900000L;
        editor.putLong(getString(R.string.real_time_keeper_tile), rtNewStartTime);
        editor.apply();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Passes the value of the chosen tile; revealedValue stays 0 until a tile has been picked.
        application.startReward("ADMOB", revealedValue, 'T');
    }

    @Override
    public void onRewardedVideoAdOpened() {
        saveTimeKeeper();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Timestamps are saved before finishing, so the board is never shown again after the ad.
        saveTimeKeeper();
        finish();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // Logs the ad error code before anything else is done.
        Log.d(LuckyTilesActivity.class.getSimpleName(), "Ad load failed: error " + i);
        dismissDialog();
        // The load was started in onCreate and finishes later, so the activity may already be
        // destroyed, and a dialog cannot be shown for a destroyed activity.
        if(!this.isDestroyed()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.tile_chance), false);
            editor.apply();

            // "unavail" matches no named case, so the error dialog appears and its OK finishes the
            // screen.
            showDialog("unavail");
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoStarted() {

        // The empty default makes this skip the update when no counter has been stored.
        String counter = prefs.getString(getString(R.string.admob_counter), "");
        if(counter.length() >= 1) {
            String[] counterArray = counter.split(":", 2);

            // Only the part after the first colon is incremented, for example "2:19" becomes
            // "2:20". The next onCreate then matches "20" and shows the daily-limit dialog.
            int count = Integer.parseInt(counterArray[1]);
            count++;

            String newCounter = counterArray[0] + ":" + String.valueOf(count);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.admob_counter), newCounter);
            editor.apply();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onBackPressed(){
        // Warns only when a tile has been picked but not yet claimed or given up; every other case
        // saves the timestamps and leaves.
        if(tileChosen && !prizeClaimed) {
            showDialog("chance");
        }else {
            saveTimeKeeper();
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        // Forwards the activity's resume to the rewarded ad before the superclass runs.
        rewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Forwards the activity's pause to the rewarded ad before the superclass runs.
        rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the rewarded ad after the superclass has run its own teardown.
        rewardedVideoAd.destroy(this);
        System.gc();
    }
}
