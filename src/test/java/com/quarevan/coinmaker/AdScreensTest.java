/*
 * Drives both reward-ad screens under Robolectric. Each case signs up and opens the launcher, then
 * checks that a loaded ad makes the watch button usable. It also checks that watching bumps that
 * screen's own daily counter in the default preferences and credits five coins, and that a counter
 * already at its limit hides the button behind an OOPS dialog. Finally, losing the network ends in
 * the no-ads message.
 */
package com.quarevan.coinmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 11 and 12: the InMobi and AdColony reward ads. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

    private SharedPreferences prefs;
    private CoinMakerApplication app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = TestServer.signUpToMain();
        // The launcher starts the ad SDKs
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Moves the paused main-looper clock two seconds so that posted and delayed callbacks run,
     * including the one reporting the ad load.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the next ad request ends
        // without an ad.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void anInMobiAdIsWatchedCountedAndCredited() {
        InMobiAdActivity screen = Robolectric.buildActivity(InMobiAdActivity.class).setup().get();
        View watch = screen.findViewById(R.id.watch_button);
        idle();
        // The green background is checked only after idling, once the ad load has been reported to
        // the screen.
        assertEquals(screen.getResources().getColor(android.R.color.holo_green_light),
                ((ColorDrawable) watch.getBackground()).getColor());
        watch.performClick();
        assertEquals(1, prefs.getInt("inmobi_counter", 0));
        assertEquals(5, app.getBalance());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theInMobiLimitHidesTheButtonAndAFailedLoadSaysSo() {
        // commit writes synchronously, so the screen built on the next line already reads the
        // counter at its limit.
        prefs.edit().putInt("inmobi_counter", 10).commit();
        InMobiAdActivity screen = Robolectric.buildActivity(InMobiAdActivity.class).setup().get();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.watch_button).getVisibility());
        assertEquals("OOPS!", TestServer.dialogTitle());

        // The counter is put back to zero so the second screen gets past the limit check and
        // reaches the ad request, which fails because the device is offline.
        prefs.edit().putInt("inmobi_counter", 0).commit();
        offline();
        Robolectric.buildActivity(InMobiAdActivity.class).setup();
        idle();
        assertEquals("Currently no Ads available.\n\nPlease come back again later.", TestServer.dialogMessage());
    }

    @Test
    public void anAdColonyAdIsWatchedCountedAndCredited() {
        AdcolonyAdActivity screen = Robolectric.buildActivity(AdcolonyAdActivity.class).setup().get();
        View watch = screen.findViewById(R.id.watch_button);
        // The button stays disabled until the ad load completes during the idle that follows.
        assertFalse(watch.isEnabled());
        idle();
        assertTrue(watch.isEnabled());
        watch.performClick();
        assertEquals(1, prefs.getInt("adcolony_counter", 0));
        assertEquals(5, app.getBalance());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAdColonyLimitHidesTheButtonAndAnUnfilledRequestSaysSo() {
        prefs.edit().putInt("adcolony_counter", 11).commit();
        AdcolonyAdActivity screen = Robolectric.buildActivity(AdcolonyAdActivity.class).setup().get();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.watch_button).getVisibility());
        assertEquals("OOPS!", TestServer.dialogTitle());

        prefs.edit().putInt("adcolony_counter", 0).commit();
        offline();
        Robolectric.buildActivity(AdcolonyAdActivity.class).setup();
        idle();
        assertEquals("Currently no Ads available.\n\nPlease come back again later.", TestServer.dialogMessage());
    }
}
