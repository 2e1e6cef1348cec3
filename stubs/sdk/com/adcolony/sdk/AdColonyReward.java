/* Stand-in for AdColony (stubs/): the reward of a watched ad. */
package com.adcolony.sdk;

public class AdColonyReward {

    private final boolean success;

    AdColonyReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
