/*
 * Signs a new user up before each case and keeps the intent registration starts, so every test
 * builds its own home screen from it. Tests seed the default preferences with game chances,
 * cooldowns and ad counters, and drive the main looper, alarms and settings through Robolectric
 * shadows. They then read started intents, dialogs and view texts to check the drawer, the
 * first-visit intro, daily counter resets, the countdown, chance recovery, the clock check and
 * live balance updates.
 */
package com.quarevan.coinmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 to 8: the home screen, game chances and timers, the clock check, the live balance. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private String email;
    private Intent mainIntent;
    private SharedPreferences prefs;
    private CoinMakerApplication app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        email = TestServer.newEmail();
        RegistrationActivity registration = TestServer.signUp(email, "");
        // Reusing the exact intent registration started builds the home screen as sign-up opens
        // it, and tests may add extras to it, as the referral case does.
        mainIntent = shadowOf(registration).getNextStartedActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(registration);
        app = (CoinMakerApplication) registration.getApplication();
    }

    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // idle runs only what is already due without moving the clock, so delayed work such as the
        // intro needs a further idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String started(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // An intent without a component is reported by its data URI, as for the rate item, which
        // opens a store page rather than a screen.
        return intent == null ? null : intent.getComponent() == null ? intent.getData().toString()
                : intent.getComponent().getShortClassName();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsBalanceAndTheUserInTheDrawer() {
        MainActivity main = main();
        assertEquals("0", text(main, R.id.coin_bank));
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Test User", ((TextView) header.findViewById(R.id.navUsername)).getText().toString());
        assertEquals(email, ((TextView) header.findViewById(R.id.navUser_id)).getText().toString());
        ImageView picture = header.findViewById(R.id.navImage);
        // getCreatedFromResId confirms the drawer picture came from the default profile picture
        // resource.
        assertEquals(R.mipmap.ic_profile_pic, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = main();
        // Intents left from sign-up and from opening the home screen are cleared first, so each
        // menu action is matched with the single intent it starts.
        shadowOf(main).clearNextStartedActivities();
        android.view.Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_invite, R.id.nav_earnings, R.id.nav_notifications, R.id.nav_payout,
                R.id.nav_support, R.id.nav_howto, R.id.nav_rate};
        String[] screens = {".InviteFriendsActivity", ".EarningsActivity", ".NotificationsActivity",
                ".PayoutActivity", ".HelpMeActivity", ".HowToActivity", "market://details?id=com.quarevan.coinmaker"};
        // Menu items and expected targets are paired by index, so both arrays must stay in the
        // same order.
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i], started(main));
        }
    }

    @Test
    public void firstVisitOpensTheIntroOnceAndItsButtonClosesIt() {
        MainActivity main = main();
        shadowOf(main).clearNextStartedActivities();
        // The intro is started after a delay, so two seconds of looper time pass before it is
        // looked for.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), intro.getComponent().getClassName());
        DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, intro).setup().get();
        dummy.closeFirst(null);
        assertTrue(dummy.isFinishing());

        // A second home screen opened after the intro was closed starts nothing within the same
        // delay, so the intro shows only once.
        MainActivity again = main();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void invalidReferralShowsItsDialogAndANewDayResetsTheAdCounters() {
        // ad_date is seeded with a value other than the current one and all three counters are
        // nonzero, so opening the home screen must treat it as a new day and zero them.
        prefs.edit().putString("ad_date", "0000").putInt("inmobi_counter", 7)
                .putInt("adcolony_counter", 4).putString("admob_counter", "5:6").commit();
        mainIntent.putExtra("INVALID_CODE", true);
        main();
        assertEquals(0, prefs.getInt("inmobi_counter", -1));
        assertEquals(0, prefs.getInt("adcolony_counter", -1));
        assertEquals("0:0", prefs.getString("admob_counter", null));
        assertEquals("Referral code is invalid.", TestServer.dialogMessage());
    }

    @Test
    public void aChanceOpensTheGameThroughTheInterstitial() {
        MainActivity main = main();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.wheel_button_layout).performClick();
        assertEquals(".ObjectWheelActivity", started(main));
    }

    @Test
    public void withoutAChanceTheCountdownShowsMinutesAndSeconds() {
        // 125000 ms is two minutes five seconds, and a moment passes before the text is read. The
        // pattern accepts "2:0" to "2:5", with seconds unpadded.
        prefs.edit().putBoolean("tile_chance", false)
                .putLong("time_keeper_tile", System.currentTimeMillis() + 125000).commit();
        MainActivity main = main();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.tile_button_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(main, R.id.timer_textView2), text(main, R.id.timer_textView2).matches("2:[0-5]"));
    }

    @Test
    public void chancesComeBackWhenTheirTimeHasPassedOrTheirAlarmFires() {
        // A wheel time of 1 ms is long past, so opening restores that chance and clears its time
        // to 0. The tile time lies ten minutes ahead on both the wall and elapsed clocks, so that
        // chance stays gone.
        prefs.edit().putBoolean("wheel_chance", false).putLong("time_keeper_wheel", 1)
                .putBoolean("tile_chance", false).putLong("time_keeper_tile", System.currentTimeMillis() + 600000)
                .putLong("real_time_keeper_tile", SystemClock.elapsedRealtime() + 600000).commit();
        MainActivity main = main();
        assertTrue(prefs.getBoolean("wheel_chance", false));
        assertEquals(0, prefs.getLong("time_keeper_wheel", -1));
        assertFalse(prefs.getBoolean("tile_chance", false));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tile_availability_icon).getVisibility());

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Firing the scheduled alarm now stands in for the ten minutes passing and gives the tile
        // chance back without waiting.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("tile_chance", false));
        assertEquals(0, prefs.getLong("time_keeper_tile", -1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tile_availability_icon).getVisibility());
    }

    @Test
    public void anUntrustedClockShowsTheTimeError() {
        // With automatic time switched off and the last sync an hour (3600000 ms) before the
        // wall-clock base, the clock check fails and shows TIME ERROR.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        app.setLastSyncTime(app.getWallClockBase() - 3600000);
        MainActivity main = main();
        assertEquals("TIME ERROR", TestServer.dialogTitle());
        shadowOf(main).clearNextStartedActivities();
        TestServer.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive button sends the user to the system date settings.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aRewardMovesTheBalanceOnTheServerAndOnScreen() {
        MainActivity main = main();
        // Each reward lands after one second of looper time, first 7 and then 3, for a balance of
        // 10.
        app.startReward("INMOBI", 7, 'S');
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(7, app.getBalance());
        assertEquals("7", text(main, R.id.coin_bank));
        app.startReward("ADCOLONY", 3, 'S');
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(10, app.getBalance());
        // A closed home screen no longer watches the balance
        int watching = app.getBalanceService().countObservers();
        // Taking a second home screen from create through destroy must leave the observer count
        // unchanged, so whatever it registers is gone once it is destroyed.
        Robolectric.buildActivity(MainActivity.class, mainIntent).setup().pause().stop().destroy();
        assertEquals(watching, app.getBalanceService().countObservers());
    }
}
