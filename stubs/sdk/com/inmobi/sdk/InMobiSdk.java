/* Stand-in for the InMobi SDK (stubs/): no ad network exists here; ads are played locally. */
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {

    /** Nothing to set up here: the ads are played locally. */
    public static void init(Context context, String accountId) {
    }
}
