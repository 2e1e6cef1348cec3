/* Stand-in for Google Mobile Ads (stubs/): the callbacks of a rewarded video. */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdFailedToLoad(int errorCode);

    /** The video has loaded. */
    void x_();

    /** The video has opened. */
    void w_();

    /** The video has started playing. */
    void y_();

    /** The user has left the app from the video. */
    void z_();

    /** The video has closed. */
    void d();
}
