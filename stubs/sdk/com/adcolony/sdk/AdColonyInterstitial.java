/* Stand-in for AdColony (stubs/): a filled ad, played through at once. */
package com.adcolony.sdk;

public class AdColonyInterstitial {

    private final AdColonyInterstitialListener listener;
    private boolean used;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    /** Opens, rewards through the reward listener, and closes; an ad plays once. */
    public boolean show() {
        if (used) {
            return false;
        }
        used = true;
        listener.onOpened(this);
        if (AdColony.getRewardListener() != null) {
            AdColony.getRewardListener().onReward(new AdColonyReward(true));
        }
        listener.onClosed(this);
        return true;
    }

    public boolean destroy() {
        used = true;
        return true;
    }
}
