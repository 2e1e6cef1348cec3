package com.quarevan.coinmaker;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

/**
 * This class determines whether the phone clock can be trusted or not.
 * If it cannot, 1 is returned instead of the current time.
 */
class TimeSyncChecker {

    /**
     * Returns the current wall-clock time when it agrees with the server and the device clocks,
     * or else when automatic time is on, otherwise 1. The three baselines are read once, at
     * construction, from values SignInTask or LoginTask set.
     */
    private final Long storedTime; // The last sync time taken from the server timestamp
    private final Long wallClockBase; // The saved System time in milliseconds
    private final Long elapsedBase; // The saved elapsed time since the last boot
    /**
     * Both flags are judged afresh on each call.
     */
    private Boolean wallClockMatch = false; // Flag to define if the saved system time matches the stored time
    private Boolean elapsedMatch = false; // Flag to define if time since last boot is accurate

    TimeSyncChecker() {
        storedTime = CoinMakerApplication.getInstance().getLastSyncTime();
        wallClockBase = CoinMakerApplication.getInstance().getWallClockBase();
        elapsedBase = CoinMakerApplication.getInstance().getElapsedBase();
    }


    long resolveTime(Context context) {

        // The current wall clock time, which the user can change
        Long wallClockNow = System.currentTimeMillis();

        // Wall clock time passed since the saved system time
        Long wallClockCurrent = System.currentTimeMillis() - wallClockBase;

        // Elapsed time passed since the saved elapsed time
        Long elapsedCurrent = SystemClock.elapsedRealtime() - elapsedBase;

        // Set the return code
        long returnValue = 1L;

        // Check if the saved system time matches the time stored from the server
        wallClockMatch = (storedTime > wallClockBase ? storedTime - wallClockBase : wallClockBase - storedTime) < 120000L;

        // Check if current time differences match and their difference does not exceed 120sec, so they can be regarded as same
        elapsedMatch = (wallClockCurrent > elapsedCurrent ? wallClockCurrent - elapsedCurrent : elapsedCurrent - wallClockCurrent) < 120000L;

        // When either check fails, the result depends only on the AUTO_TIME setting.
        if (wallClockMatch && elapsedMatch) {
            returnValue = wallClockNow; // if matching, the current time can be used
        } else {
            // Otherwise the current time is only used when automatic time is enabled in the settings
            int auto_time = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
            if (auto_time == 1) {
                Log.d("SyncTime:   ", "Second condition");
                returnValue = wallClockNow;
            }
        }

        return returnValue;
    }

    // Get the elapsed real time
    long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
