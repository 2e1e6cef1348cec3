/*
 * Stand-in for Google Mobile Ads (stubs/): no ad network exists here. It keeps the SDK's public
 * names and plays ads locally, with the callbacks a real ad gives.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    /** Nothing to set up here: the ads are played locally. */
    public static void initialize(Context context, String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }

    /** An ad request ends a second later on the main thread, as a network fetch would. */
    public static void fetch(Runnable whenDone) {
        new Handler(Looper.getMainLooper()).postDelayed(whenDone, 1000);
    }

    /** Ads load only with a network connection: the error code of a failed load is 2 (network). */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
