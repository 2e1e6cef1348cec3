/* Stand-in for AdColony (stubs/): the app's options. */
package com.adcolony.sdk;

/**
 * Options are only stored here; unlike AdColony, nothing sends the user ID on.
 */
public class AdColonyAppOptions {

    private String userId;
    private boolean testMode;

    public AdColonyAppOptions setUserID(String userId) {
        this.userId = userId;
        return this;
    }

    public AdColonyAppOptions setTestModeEnabled(boolean enabled) {
        this.testMode = enabled;
        return this;
    }
}
