/*
 * Tests TimeSyncChecker.resolveTime, which returns the current wall-clock time when the clocks
 * agree and 1 in the cases these tests treat as untrusted. setUp stores the baselines as though a
 * sign-in had just happened with the server agreeing: wall-clock base, elapsed-realtime base and
 * last sync time, all taken now. Each test then shifts a baseline or the clock and toggles
 * Settings.Global.AUTO_TIME, showing that a mismatch is tolerated only with automatic time on.
 */
package com.quarevan.coinmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7's rules: the device time is trusted only as TimeSyncChecker says. */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncCheckerTest {

    private CoinMakerApplication app;

    @Before
    public void setUp() {
        app = CoinMakerApplication.getInstance();
        // The baselines a sign-in saves, with the server's time agreeing
        app.setWallClockBase(System.currentTimeMillis());
        // The elapsed base is taken together with the wall base, so any later difference between
        // the two clocks shows a change to the wall clock.
        app.setElapsedBase(SystemClock.elapsedRealtime());
        app.setLastSyncTime(System.currentTimeMillis());
    }

    @Test
    public void eachCallJudgesTheClocksAfresh() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        TimeSyncChecker checker = new TimeSyncChecker();
        // The equality relies on the clock not moving between the two reads.
        assertEquals(System.currentTimeMillis(), checker.resolveTime(app));
        // The user sets the wall clock an hour ahead: the elapsed clock does not follow
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 3600000);
        // The same checker, called again after the wall clock jumps 3600000 ms while elapsed time
        // stays put, returns 1, so nothing from the first call is kept.
        assertEquals(1, checker.resolveTime(app));
    }

    @Test
    public void aServerMismatchTrustsTheDeviceOnlyWithAutomaticTime() {
        // A last sync 3600000 ms before the wall base stands for the server's time disagreeing
        // with the device.
        app.setLastSyncTime(app.getWallClockBase() - 3600000);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // With automatic time on, the checker returns a real time, so anything above 1.
        assertTrue(new TimeSyncChecker().resolveTime(app) > 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertEquals(1, new TimeSyncChecker().resolveTime(app));
    }

    @Test
    public void aDriftSinceSignInIsTrustedOnlyWithAutomaticTime() {
        // An elapsed base 600000 ms ahead of now makes wall time and elapsed time since sign-in
        // differ by that amount.
        app.setElapsedBase(SystemClock.elapsedRealtime() + 600000);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        assertTrue(new TimeSyncChecker().resolveTime(app) > 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertEquals(1, new TimeSyncChecker().resolveTime(app));
    }
}
