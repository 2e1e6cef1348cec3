/*
 * Runs the home screen of a coin-earning app. It shows the user's coin balance, a wheel button and
 * a tile button that each grant a play chance once a stored unlock time has passed, entry points
 * to ad-reward screens, and a navigation drawer. Chance state lives in SharedPreferences as a
 * boolean flag plus a keeper time per game. On each resume the activity resolves the current time,
 * grants chances that are due, arms an alarm for each pending one and refreshes the availability
 * icons. Tapping a game or ad button records a pendingAction, shows an interstitial if one is
 * loaded, and opens the matching screen when the ad closes, or at once if no ad is ready. Balance
 * changes arrive through the Observer update callback; onPause cancels the countdowns and
 * unregisters the receivers that onResume registered.
 */
package com.quarevan.coinmaker;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, Observer {

    /**
     * Filled by loadUserDetails and read again by setupNavigationDrawer, so loadUserDetails must
     * run first.
     */
    private String[] userDetails;

    private LinearLayout wheelButtonLayout;
    private LinearLayout tileButtonLayout;

    private TextView coinBank;
    private TextView wheelTimerText;
    private TextView tileTimerText;
    private ImageView coinIcon;
    private ImageView wheelAvailabilityIcon;
    private ImageView tileAvailabilityIcon;

    /**
     * Wall-clock millis of the previous back press; it starts at 0, so the first press only shows
     * the exit hint.
     */
    private long lastBackPress;
    private SharedPreferences prefs;

    //animations
    private Animation zoomAnimation;
    private Animation wheelAnimation;
    private Animation tileAnimation;
    private Animation chanceAnimation;

    //Audios
    private MediaPlayer mediaPlayer;

    //Receivers and timers
    private BroadcastReceiver wheelReceiver = null;
    private BroadcastReceiver tileReceiver = null;
    private CountDownTimer wheelTimer = null;
    private CountDownTimer tileTimer = null;
    /**
     * Created afresh in each checkTimeKeepers call; animateTimerView reads it, so a countdown can
     * only be shown after onResume has run once.
     */
    private TimeSyncChecker timeKeeper;

    //Booleans
    private Boolean wheelTimerActive = false;
    /**
     * Each flag is true while its countdown text is fading in and out; it stops a second tap from
     * restarting the animation, and it is cleared when the animation ends or a chance becomes
     * available.
     */
    private Boolean tileTimerActive = false;


    private CoinMakerApplication application;

    //Ad stuffs
    private InterstitialAd interstitialAd;
    /**
     * Names the screen to open after the interstitial: INMOBI, ADCOLONY, WHEEL, TILE or empty;
     * startPendingActivity resets it before launching.
     */
    private String pendingAction = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Banner ads
        final AdView bannerAd = findViewById(R.id.adView);
        AdRequest bannerAdRequest = new AdRequest.Builder()
                .build();
        bannerAd.loadAd(bannerAdRequest);

        //Interstitial Ads
        interstitialAd = createInterstitialAd();
        // Starts loading the first interstitial early so it may be ready by the time a button is
        // tapped.
        loadAdRequest();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written before the delayed launch, so DummyActivity opens only on the first
        // run recorded in these preferences; it starts 2000 ms after onCreate, with no animation
        // and kept out of the recents list.
        if(!prefs.getBoolean(getString(R.string.first_signing_condition),false)){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.first_signing_condition),true);
            editor.apply();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent dummyActivity = new Intent(MainActivity.this,DummyActivity.class);
                    dummyActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    dummyActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(dummyActivity);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            },2000);

        }

        // Must be assigned before loadUserDetails, which stores the user fields on it.
        application = (CoinMakerApplication) getApplication();
        // After this, update() runs on every balance notification until onDestroy, but it only
        // acts while the home screen is active.
        application.getBalanceService().addObserver(this);

        // Order matters: loadUserDetails fills userDetails, initViews finds coinBank, and
        // setupNavigationDrawer needs both to fill the header and write the starting balance.
        loadUserDetails();
        initViews();
        setupNavigationDrawer();

        Intent intent = getIntent();
        // A missing extra defaults to false, so the referral error shows only when the starting
        // intent asks for it.
        if (intent.getBooleanExtra("INVALID_CODE", false)) {
            showErrorDialog("REFERRAL");
        }

        setClickListeners();

        //New day check. This means reset adcolony and adcounter
        String adDate = prefs.getString(getString(R.string.ad_date),"");
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd", Locale.US);
        Date date = new Date();
        String todaysDate = sdf.format(date);

        // Counters reset whenever today's month-and-day key differs from the stored one; for
        // example, stored 0311 and today 0312 zeroes all three counters and stores 0312. The AdMob
        // counter is kept as a two-part string whose reset value is 0:0.
        if(!todaysDate.equalsIgnoreCase(adDate)){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(getString(R.string.ad_date),todaysDate);
            prefsEditor.putInt(getString(R.string.adcolony_counter),0);
            prefsEditor.putInt(getString(R.string.inmobi_counter),0);
            prefsEditor.putString(getString(R.string.admob_counter),"0:0");
            prefsEditor.apply();
        }
    }

    //Resolve time and show chances if deserved
    private void checkTimeKeepers(){

        // A resolveTime result of exactly 1 is treated below as a device clock error, and no
        // chances are granted or alarms armed.
        timeKeeper = new TimeSyncChecker();

        long timeKeeperWheelInMillis = prefs.getLong(getString(R.string.time_keeper_wheel), 0);
        Boolean hasWheelChance = prefs.getBoolean(getString(R.string.wheel_chance), false);

        long timeKeeperTileInMillis = prefs.getLong(getString(R.string.time_keeper_tile), 0);
        Boolean hasTileChance = prefs.getBoolean(getString(R.string.tile_chance), false);

        if(timeKeeper.resolveTime(this) == 1){
            showErrorDialog("time");
        }else {

            //offer chances based on time resolved
            if ((timeKeeper.resolveTime(this) > timeKeeperWheelInMillis) && !hasWheelChance) {
                // A keeper time that has passed grants the chance and zeroes the keeper. With no
                // stored keeper, the default 0 is exceeded by any later time, so the chance is
                // granted. A chance already held is left as it is.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.wheel_chance), true);
                editor.putLong(getString(R.string.time_keeper_wheel), 0);
                editor.apply();
            }

            if ((timeKeeper.resolveTime(this) > timeKeeperTileInMillis) && !hasTileChance) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(R.string.tile_chance), true);
                editor.putLong(getString(R.string.time_keeper_tile), 0);
                editor.apply();
            }

            // Only keepers still non-zero at this point, meaning chances not yet due, get alarms.
            scheduleTimers();

        }
    }

    /*
    Part of the setup of activity is done below
     */

    //load user details from shared preferences
    private void loadUserDetails() {
        // Stored as "name;email" or "name;email;photoUrl". At least two fields are required because
        // index 1 is read unconditionally.
        userDetails = prefs.getString(getString(R.string.user_details), "")
                .split(";");

        application.setDisplayName(userDetails[0]);
        application.setEmail(userDetails[1]);
        application.setSecureId(prefs.getString(getString(R.string.sec_id),""));
        // Lets update() apply balance changes; onPause clears this and onResume sets it again.
        application.setHomeScreenActive(true);

        // Ties AdColony rewards to the user's email as the user ID, with test mode switched on.
        com.adcolony.sdk.AdColony.setAppOptions(com.adcolony.sdk.AdColony.getAppOptions().setUserID(userDetails[1]).setTestModeEnabled(true));
    }

    //initialize views
    private void initViews() {
        wheelButtonLayout = findViewById(R.id.wheel_button_layout);
        tileButtonLayout = findViewById(R.id.tile_button_layout);

        coinBank = findViewById(R.id.coin_bank);
        wheelTimerText = findViewById(R.id.timer_textView1);
        tileTimerText = findViewById(R.id.timer_textView2);

        wheelAvailabilityIcon = findViewById(R.id.wheel_availability_icon);
        tileAvailabilityIcon = findViewById(R.id.tile_availability_icon);

        //Crazy hrs labels
        TextView crazyHrs1 = findViewById(R.id.crazy_hrs1);
        TextView crazyHrs2 = findViewById(R.id.crazy_hrs2);

        coinIcon = findViewById(R.id.coin_icon);

        // Wheel and tile load separate instances of the same animation so that each can carry its
        // own end listener.
        wheelAnimation = AnimationUtils.loadAnimation(this, R.anim.come_and_go);
        tileAnimation = AnimationUtils.loadAnimation(this, R.anim.come_and_go);
        zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_out);
        chanceAnimation = AnimationUtils.loadAnimation(this, R.anim.chance_animation);

        //show the crazy hrs labels if it happens to be monday

        String currentDay = new SimpleDateFormat("EEE", Locale.US).format(new Date());
        // The EEE pattern with Locale.US yields English short names such as Mon, so the check does
        // not depend on the device language.
        if (currentDay.equalsIgnoreCase("Mon")) {
            crazyHrs1.setVisibility(View.VISIBLE);
            crazyHrs2.setVisibility(View.VISIBLE);
        }

    }

    //setup click listeners
    private void setClickListeners() {
        wheelButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a chance, the tap goes through the interstitial flow to the wheel game;
                // without one, it shows the countdown to the next chance unless the countdown is
                // already showing.
                if (isChanceAvailable(1)) {
                    pendingAction = "WHEEL";
                    showInterstitialOrProceed();
                } else {
                    if (!wheelTimerActive) {
                        wheelTimerActive = true;
                        animateTimerView(wheelTimerText);
                    }
                }

            }
        });

        tileButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the wheel button, keyed to the tile chance and the tile countdown.
                if (isChanceAvailable(2)) {
                    pendingAction = "TILE";
                    showInterstitialOrProceed();
                } else {
                    if (!tileTimerActive) {
                        tileTimerActive = true;
                        animateTimerView(tileTimerText);
                    }

                }
            }
        });
    }

    //Show an error dialog
    private void showErrorDialog(String dialogType) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Non-cancelable, so the user must either open the date settings or leave. Returning from
        // settings triggers onResume, which runs checkTimeKeepers and shows this dialog again
        // while the clock is still judged wrong.
        if (dialogType.equalsIgnoreCase("time")) {
            dialogBuilder.setTitle("TIME ERROR")
                    .setMessage("it seems like your device time is incorrect.\n\nPlease correct your device time")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                            startActivity(intent);

                        }
                    })
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            //exit loop by resetting activity
                            Intent intent1 = new Intent(getApplicationContext(), SplashScreenActivity.class);
                            // CLEAR_TOP removes the activities above an existing
                            // SplashScreenActivity in the task and hands it the EXIT extra; finish
                            // closes this one either way.
                            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent1.putExtra("EXIT", true);
                            startActivity(intent1);
                            finish();

                        }
                    });
        }else if (dialogType.equalsIgnoreCase("REFERRAL")) {
            dialogBuilder.setTitle("ERROR")
                    .setMessage("Referral code is invalid.")
                    .setCancelable(true);

        }


        dialogBuilder.create().show();
    }

    /**
     * Nav drawer
     */
    private void setupNavigationDrawer() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        TextView username = headerView.findViewById(R.id.navUsername);
        TextView email = headerView.findViewById(R.id.navUser_id);
        ImageView profilePic = headerView.findViewById(R.id.navImage);

        //Initialize coinBank with balance
        updateCoinBank(application.getBalance(),true);

        //display user image if any; an account without one is saved with "empty"
        if (userDetails.length == 3 && !userDetails[2].equals("empty")) {
            // Picasso loads the photo asynchronously and passes it through CircleTransform before
            // it reaches the header image.
            Picasso.with(this)
                    .load(userDetails[2])
                    .transform(new CircleTransform())
                    .into(profilePic);
        }else {
            profilePic.setImageResource(R.mipmap.ic_profile_pic);
        }

        // append keeps any text the header layout already holds in front of the name and email.
        username.append(userDetails[0]);
        email.append(userDetails[1]);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_invite) {

            startActivity(new Intent(this, InviteFriendsActivity.class));

        }else if (id == R.id.nav_earnings) {

            startActivity(new Intent(this, EarningsActivity.class));

        }else if (id == R.id.nav_notifications) {

            startActivity(new Intent(this, NotificationsActivity.class));

        }else if (id == R.id.nav_payout) {

            startActivity(new Intent(this,PayoutActivity.class));

        }else if (id == R.id.nav_support) {

            startActivity(new Intent(this, HelpMeActivity.class));

        } else if (id == R.id.nav_rate) {

            // Opens the store app's page for this package. On API 21 and up, NEW_DOCUMENT takes
            // the place of the deprecated CLEAR_WHEN_TASK_RESET, and NO_HISTORY keeps the store
            // page off the back stack so returning lands here.
            Uri uri = Uri.parse("market://details?id=" +  getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);


            if (Build.VERSION.SDK_INT >= 21) {
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                //noinspection deprecation
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }

            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // When no app handles the market scheme, the same listing is opened as a web page
                // in a browser.
                Intent goToMarketWebsite = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id="
                                + "com.quarevan.coinmaker"));
                startActivity(goToMarketWebsite);
            }

        }else if (id == R.id.nav_howto) {

            startActivity(new Intent(this, HowToActivity.class));

        }

        // Every item, including one with no matching branch, closes the drawer and reports the
        // selection as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * furthur setup of actvity
     */

    //menu listener to show nav drawer
    public void menuSelected(View view) {
        // Opens the drawer from the left edge; the View argument is not read.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
    }


    private Boolean isChanceAvailable(int button) {
        Boolean isChanceAvailable;

        // 1 selects the wheel flag; any other value reads the tile flag.
        if (button == 1) {
            isChanceAvailable = prefs.getBoolean(getString(R.string.wheel_chance), false);
        } else {
            isChanceAvailable = prefs.getBoolean(getString(R.string.tile_chance), false);
        }

        return isChanceAvailable;
    }

    private void animateTimerView(TextView view) {

        view.setVisibility(View.VISIBLE);

        // An identity comparison with the looked-up wheel text view decides the branch, so any
        // other view is treated as the tile countdown.
        if (view == findViewById(R.id.timer_textView1)) {
            view.setAnimation(wheelAnimation);
            view.startAnimation(wheelAnimation);

            // The countdown lives only as long as the come-and-go animation. When the animation
            // ends, the text hides and the timer is cancelled and nulled, so the next tap starts a
            // fresh one from the current time.
            wheelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    wheelTimerActive = false;
                    wheelTimerText.setVisibility(View.INVISIBLE);
                    cancelTimers('W');
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The remaining time is the stored keeper minus the resolved current time; for
            // example, keeper 900000 and now 780000 give a 120000 ms countdown.
            Long curTime = timeKeeper.resolveTime(this);

            Long wheelTime = prefs.getLong(getString(R.string.time_keeper_wheel), 0);

            Long timeRemaining = wheelTime - curTime;

            // A countdown that is still running is kept rather than restarted.
            if (wheelTimer == null) {
                startWheelTimer(timeRemaining);
            }


        } else {

            view.setAnimation(tileAnimation);
            view.startAnimation(tileAnimation);

            tileAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tileTimerActive = false;
                    tileTimerText.setVisibility(View.INVISIBLE);
                    cancelTimers('T');
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Long curTime = timeKeeper.resolveTime(this);

            Long tileTime = prefs.getLong(getString(R.string.time_keeper_tile), 0);

            Long timeRemaining = tileTime - curTime;

            if (tileTimer == null) {
                startTileTimer(timeRemaining);
            }

        }

    }

    private void startWheelTimer(long duration) {
        // Ticks every 1000 ms and shows whole minutes and leftover seconds without padding. For
        // example, 125000 ms shows 2:5, and 3700000 ms shows 61:40 because minutes are not wrapped
        // into hours.
        wheelTimer = new CountDownTimer(duration, 1000) {
            @Override
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {

                String sDuration = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                        + ":" + (String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        % 60));

                wheelTimerText.setText(sDuration);
            }

            @Override
            public void onFinish() {
                // On finish only the text is hidden; the chance itself is granted by the alarm
                // receiver or by the next checkTimeKeepers.
                wheelTimerText.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    private void startTileTimer(long duration) {
        // Same format and behavior as startWheelTimer, writing to the tile countdown text.
        tileTimer = new CountDownTimer(duration, 1000) {
            @Override
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {

                String sDuration = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                        + ":" + (String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        % 60));

                tileTimerText.setText(sDuration);
            }

            @Override
            public void onFinish() {
                tileTimerText.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    //update coin bank
    private void updateCoinBank(final int newBalance, Boolean isActivityStart) {

        if(isActivityStart){
            coinBank.setText(String.valueOf(newBalance));
        }else{
            // Relies on coinBank already holding a plain integer, which setupNavigationDrawer
            // writes in onCreate before onResume reaches here.
            int oldBalance = Integer.parseInt(coinBank.getText().toString());
            // An unchanged balance does nothing, so a resume with no new coins stays silent.
            if (oldBalance != newBalance) {
                coinIcon.setAnimation(zoomAnimation);
                coinIcon.startAnimation(zoomAnimation);
                // The previous player is released before a new one is made, so rapid balance
                // changes keep only one player alive.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(this, R.raw.coin_fall_music);
                mediaPlayer.start();
                // The number changes 300 ms after the zoom and sound begin; newBalance is final so
                // the delayed runnable can read it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        coinBank.setText(String.valueOf(newBalance));
                    }
                }, 300);
            }
        }


    }

    //alarms go off 6 seconds before the stored real times
    private void scheduleTimers() {

        long alarmTimeWheel = prefs.getLong(getString(R.string.time_keeper_wheel), 0);
        long realAlarmTimeWheel = prefs.getLong(getString(R.string.real_time_keeper_wheel), 0);

        // A zero keeper means the chance was already granted, so no alarm is needed. The alarm
        // uses the separate real-time value; for example, a stored real time of 120000 arms it for
        // 114000 on the elapsed-realtime clock.
        if (alarmTimeWheel != 0) {
            scheduleWheelAlarm((realAlarmTimeWheel - 6000));
        }

        long alarmTimeTile = prefs.getLong(getString(R.string.time_keeper_tile), 0);
        long realAlarmTimeTile = prefs.getLong(getString(R.string.real_time_keeper_tile), 0);

        if (alarmTimeTile != 0) {
            scheduleTileAlarm((realAlarmTimeTile - 6000));
        }
        // Runs after both alarms are armed, bringing the icons in line with the flags
        // checkTimeKeepers just wrote.
        updateAvailabilityIcons();
    }

    private void scheduleWheelAlarm(Long alarmTime) {
        // A fresh token for each scheduling. FLAG_UPDATE_CURRENT below writes it into the shared
        // PendingIntent, so when the alarm fires only the receiver registered by this call
        // matches, and receivers from earlier calls return early.
        final String alarmToken = UUID.randomUUID().toString();
        Intent intent = new Intent("com.quarevan.coinmaker.WHEEL_TIMES_UP");
        // setPackage limits delivery of the broadcast to this app.
        intent.setPackage(getPackageName());
        intent.putExtra("ALARM_TOKEN", alarmToken);

        IntentFilter intentFilter = new IntentFilter("com.quarevan.coinmaker.WHEEL_TIMES_UP");
        wheelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!alarmToken.equals(intent.getStringExtra("ALARM_TOKEN"))) {
                    return;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // A zero keeper means the chance was already granted elsewhere, so the broadcast
                // changes nothing.
                long wheelKeeper = prefs.getLong(getString(R.string.time_keeper_wheel), 0);
                if (wheelKeeper != 0) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.wheel_chance), true);
                    editor.putLong(getString(R.string.time_keeper_wheel), 0);
                    editor.apply();
                    updateAvailabilityIcons();
                }
            }
        };

        // Registered on every resume and unregistered in onPause, so the alarm updates state only
        // while this screen is in front; otherwise the next checkTimeKeepers grants the chance.
        registerReceiver(wheelReceiver, intentFilter);

        // Request code 11994 identifies the wheel alarm; setting it again with the same
        // PendingIntent replaces the earlier alarm instead of adding one.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 11994, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    alarmTime, pIntent);
        }
    }

    private void scheduleTileAlarm(Long alarmTime) {
        final String alarmToken = UUID.randomUUID().toString();
        Intent intent = new Intent("com.quarevan.coinmaker.TILE_TIMES_UP");
        intent.setPackage(getPackageName());
        intent.putExtra("ALARM_TOKEN", alarmToken);

        IntentFilter intentFilter = new IntentFilter("com.quarevan.coinmaker.TILE_TIMES_UP");
        tileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!alarmToken.equals(intent.getStringExtra("ALARM_TOKEN"))) {
                    return;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                long tileKeeper = prefs.getLong(getString(R.string.time_keeper_tile), 0);
                if (tileKeeper != 0) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.tile_chance), true);
                    editor.putLong(getString(R.string.time_keeper_tile), 0);
                    editor.apply();
                    updateAvailabilityIcons();
                }

            }
        };

        registerReceiver(tileReceiver, intentFilter);

        // Request code 21994 keeps the tile alarm apart from the wheel alarm, so each can be
        // replaced on its own.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 21994, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    alarmTime, pIntent);
        }
    }

    private void updateAvailabilityIcons() {
        // Reads the flags fresh from preferences, so it reflects writes made by the receivers and
        // by checkTimeKeepers.
        Boolean wheelIcon = prefs.getBoolean(getString(R.string.wheel_chance), false);
        Boolean tileIcon = prefs.getBoolean(getString(R.string.tile_chance), false);

        if (wheelIcon) {
            wheelAvailabilityIcon.setVisibility(View.VISIBLE);
            wheelAvailabilityIcon.setAnimation(chanceAnimation);
            wheelAvailabilityIcon.startAnimation(chanceAnimation);
            // A held chance hides any running countdown text and clears the flag so that a later
            // countdown can show again.
            wheelTimerText.setVisibility(View.INVISIBLE);
            wheelTimerActive = false;
        }else {
            wheelAvailabilityIcon.setVisibility(View.INVISIBLE);
        }


        if (tileIcon) {
            tileAvailabilityIcon.setVisibility(View.VISIBLE);
            tileAvailabilityIcon.setAnimation(chanceAnimation);
            tileAvailabilityIcon.startAnimation(chanceAnimation);
            tileTimerText.setVisibility(View.INVISIBLE);
            tileTimerActive = false;
        }else {
            tileAvailabilityIcon.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Listeners & methods for ads
     */

    public void earnCoinInmobi(View view) {
        // The ad reward buttons go through the same interstitial flow as the games.
        pendingAction = "INMOBI";
        showInterstitialOrProceed();
    }

    public void earnCoinAdcolony(View view) {
        pendingAction = "ADCOLONY";
        showInterstitialOrProceed();
    }

    //based on pending action start this activity
    private void startPendingActivity() {
        // pendingAction is cleared before each launch, so a later ad close cannot open the same
        // screen twice. Any value not matched, including TILE and an empty string, opens
        // LuckyTilesActivity.
        if (pendingAction.equalsIgnoreCase("INMOBI")) {
            pendingAction = "";
            startActivity(new Intent(this, InMobiAdActivity.class));

        } else if (pendingAction.equalsIgnoreCase("ADCOLONY")) {
            pendingAction = "";
            startActivity(new Intent(this, AdcolonyAdActivity.class));

        } else if (pendingAction.equalsIgnoreCase("WHEEL")) {
            pendingAction = "";
            startActivity(new Intent(this, ObjectWheelActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            pendingAction = "";
            startActivity(new Intent(this, LuckyTilesActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private InterstitialAd createInterstitialAd() {
        InterstitialAd ad = new InterstitialAd(this);
        ad.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        ad.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // A new ad is built and loaded for the next show before the pending screen opens.
                reloadInterstitialAd();
                startPendingActivity();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load is only logged; showInterstitialOrProceed then finds no loaded ad
                // and opens the screen directly.
                Log.d(MainActivity.class.getSimpleName(), "Interstitial ad error:   " + String.valueOf(errorCode));
            }

            @Override
            public void onAdLoaded(){

            }
        });

        return ad;
    }

    private void loadAdRequest() {

        // The request registers one test device so that it receives test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("01F75E16AB6D98BE54A56AFF923034B2")
                .build();
        interstitialAd.loadAd(adRequest);

    }

    private void reloadInterstitialAd() {
        // Replaces the field with a new ad and listener; the old instance is dropped.
        interstitialAd = createInterstitialAd();
        loadAdRequest();
    }

    private void showInterstitialOrProceed() {
        // With a loaded ad, the screen opens from onAdClosed; otherwise a reload starts and the
        // screen opens at once, without waiting for an ad.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }else {
            reloadInterstitialAd();
            startPendingActivity();
        }
    }

    /**
     * Activity lifecycle methods
     */



    @Override
    public void onDestroy() {

        // Stops update() calls to this activity once it is destroyed.
        application.getBalanceService().deleteObserver(this);

        if (mediaPlayer != null) {
            // Full teardown, so a player left from the last coin sound frees its resources.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }


        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        application.setHomeScreenActive(true);

        // Picks up any balance change made while another screen was in front, animating only if
        // the balance differs from the value shown.
        updateCoinBank(application.getBalance(),false);

        // Runs on each resume so that chances which came due while away are granted and alarms are
        // re-armed.
        checkTimeKeepers();

    }

    @Override
    public void onPause() {
        super.onPause();

        application.setHomeScreenActive(false);

        // 'B' cancels both countdowns; their texts show again only after a new tap.
        cancelTimers('B');

        //unregister broadcast receivers

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the catch logs; each receiver has its own try, so a failure on one still lets
            // the other be unregistered.
            if (wheelReceiver != null) {
                unregisterReceiver(wheelReceiver);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (tileReceiver != null) {
                unregisterReceiver(tileReceiver);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // Exit needs two presses within 2000 ms. For example, presses at 10000 and 11500 exit
            // because 12000 is later than 11500, while a second press at 12500 only shows the hint
            // again and restarts the window.
            if (lastBackPress + 2000 > System.currentTimeMillis()) {
                Intent intent1 = new Intent(getApplicationContext(), SplashScreenActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.putExtra("EXIT", true);
                startActivity(intent1);
                finish();

            } else {
                Toast.makeText(getBaseContext(), "Press again to exit", Toast.LENGTH_SHORT).show();
            }
            lastBackPress = System.currentTimeMillis();

        }
    }

    //Cancel timers
    private void cancelTimers(char value) {

        // 'W' cancels the wheel countdown, 'T' the tile one, and any other char both; nulling the
        // field lets animateTimerView start a new one.
        if (value == 'W') {
            if (wheelTimer != null) {
                wheelTimer.cancel();
                wheelTimer = null;
            }
        } else if (value == 'T') {
            if (tileTimer != null) {
                tileTimer.cancel();
                tileTimer = null;
            }
        } else {
            if (wheelTimer != null) {
                wheelTimer.cancel();
                wheelTimer = null;
            }

            if (tileTimer != null) {
                tileTimer.cancel();
                tileTimer = null;
            }
        }
    }

    @Override
    public void update(Observable observable, Object value) {

        // Notifications that arrive while another screen is in front are skipped; onResume reads
        // the balance directly instead.
        if(application.isHomeScreenActive()) {
            // Takes the count from the service rather than from the notification argument.
            int newBalance = application.getBalanceService().getCount();
            updateCoinBank(newBalance,false);
        }

    }
}
