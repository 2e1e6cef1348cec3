package com.quarevan.coinmaker;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.adcolony.sdk.g;
import com.adcolony.sdk.h;
import com.adcolony.sdk.k;
import com.adcolony.sdk.l;
import com.adcolony.sdk.m;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdcolonyAdActivity extends android.support.v7.app.c {

    private Button watchButton;
    private g adColonyAd;

    private SharedPreferences prefs;
    private int counter;

    private android.support.v7.app.b adDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adcolony_ad);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().a();
        mAdView.a(adRequest);

        watchButton = findViewById(R.id.watch_button);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        loadAds();
        dismissDialog();
        showDialog("startup");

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

    private void showDialog(String type) {

        android.support.v7.app.b.a builder;

        builder = new android.support.v7.app.b.a(AdcolonyAdActivity.this);
        if (type.equalsIgnoreCase("startup")) {
            builder.a("INFO")
                    .b("Please follow as instructed as these are third party offers "
                            + "and we cannot provide much assistance for these.")
                    .a("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .a(true);
        } else if (type.equalsIgnoreCase("noAds")) {
            builder.a("OOPS!")
                    .b("Currently no Ads available.\n\nPlease come back again later.")
                    .a("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                            dialog.cancel();
                        }
                    })
                    .a(false);
        } else if (type.equalsIgnoreCase("complete")) {
            builder.a("OOPS!")
                    .b("You have completed all the offers available to you for today.\n\n"
                            + "Please come back again tomorrow.")
                    .a("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.cancel();
                        }
                    })
                    .a(false);
        }

        adDialog = builder.b();
        adDialog.show();
    }

    private void loadAds(){
        com.adcolony.sdk.a.a("YOUR_ADCOLONY_ZONE_ID", new h() {
            @Override
            public void a(g ad) {
                watchButton.setBackgroundResource(android.R.color.holo_green_light);
                watchButton.setEnabled(true);
                adColonyAd = ad;
            }
            @Override
            public void a(m zone) {
                dismissDialog();
                showDialog("noAds");
            }
            @Override
            public void b(g ad) {
            }
            @Override
            public void c(g ad) {
                ad.d();
                finish();
            }
            @Override
            public void d(g ad) {
                loadAds();
            }
            @Override
            public void f(g ad) {
            }
        });
        com.adcolony.sdk.a.a(new l() {
            @Override
            public void a(k reward) {
                Log.d("Zone 2 Ad: ", String.valueOf(reward.a()));
                if (reward.a()){
                    ((CoinMakerApplication) getApplication()).startReward("ADCOLONY", 5, 'S');
                }
            }
        });
    }

    public void watchAd(View view) {
        if (watchButton.isEnabled()){
            incrementCounter();
            adColonyAd.a();
        } else {
            Toast toast = Toast.makeText(this, "Please wait till the button turns green.",
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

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
