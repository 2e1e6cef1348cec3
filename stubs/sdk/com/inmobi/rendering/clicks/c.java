/*
 * Stand-in for the InMobi SDK (stubs/): the click manager that the click threads hand a click to.
 * It pings the click's URL with an HTTP GET, trying again up to the click's number of attempts.
 * No WebView exists here, so a click meant for one is pinged over HTTP too.
 */
package com.inmobi.rendering.clicks;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class c {

    static final String TAG = "InMobi click";

    /** Click retry settings: a is the number of retries after the first attempt. */
    static final class j {
        static int a = 2;
    }

    static void access$2600(c clickManager, a click) {
        clickManager.ping(click);
    }

    private void ping(a click) {
        for (int attempt = 0; attempt < click.attempts; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(click.b).openConnection();
                for (Map.Entry<?, ?> header : click.headers.entrySet()) {
                    connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                if (status < 400) {
                    return;
                }
            } catch (IOException e) {
                Log.d(TAG, "Ping failed: " + e.getMessage());
            }
        }
    }
}
