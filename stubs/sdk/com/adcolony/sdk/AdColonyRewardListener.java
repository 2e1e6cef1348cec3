/* Stand-in for AdColony (stubs/): receives the reward of a watched ad. */
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
