/* Stand-in for Google Mobile Ads (stubs/): an ad request and its builder. */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /** Test devices matter only to the real network; here every ad is a test ad. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
