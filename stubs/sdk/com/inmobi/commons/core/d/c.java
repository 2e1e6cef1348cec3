/* Stand-in for the InMobi SDK (stubs/): the telemetry component; it logs the events it is given. */
package com.inmobi.commons.core.d;

import android.util.Log;

public class c {

    private static final c instance = new c();

    public static c a() {
        return instance;
    }

    public void a(b event) {
        Log.e("InMobi", "SDK error event", event.error);
    }
}
