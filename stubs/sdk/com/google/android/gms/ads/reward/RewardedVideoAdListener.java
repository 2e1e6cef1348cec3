/* Stand-in for Google Mobile Ads (stubs/): the callbacks of a rewarded video. */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdFailedToLoad(int errorCode);

    /** The video has loaded. */
    void onRewardedVideoAdLoaded();

    /** The video has opened. */
    void onRewardedVideoAdOpened();

    /** The video has started playing. */
    void onRewardedVideoStarted();

    /** The user has left the app from the video. */
    void onRewardedVideoAdLeftApplication();

    /** The video has closed. */
    void onRewardedVideoAdClosed();
}
