/*
 * Stand-in for AdColony (stubs/): no ad network exists here. Zones named at configure fill a
 * moment after a request while the device is online; the ad plays through at once.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A request fills after a fixed second when its zone was named at configure and the device is
 * online; AdColony's servers can leave it unfilled for other reasons.
 */
public class AdColony {

    private static final Set<String> zones = new HashSet<>();
    private static Context appContext;
    private static AdColonyAppOptions appOptions = new AdColonyAppOptions();
    private static AdColonyRewardListener rewardListener;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        appContext = activity.getApplicationContext();
        appOptions = options;
        zones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (zones.contains(zoneId) && isOnline()) {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone());
                }
            }
        }, 1000);
        return true;
    }

    private static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        return true;
    }
}
