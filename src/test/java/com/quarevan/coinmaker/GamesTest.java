/*
 * Plays the wheel and tiles screens after a fresh sign-up, reading private int fields by
 * reflection to learn the picture, slot and prize the wheel chose. Main-looper time is advanced by
 * hand so spins, ad loads and delays finish, and dialogs are read and clicked through the
 * TestServer helpers. The checks cover the prize tables, respin rules, the captcha shown when a
 * claim comes before the ad, and failed loads. They also cover the cooldown times and the daily
 * caps kept in admob_counter as two colon-separated counts, the wheel's first and the tiles'
 * second.
 */
package com.quarevan.coinmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 10: spin the wheel, lucky tiles. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    private SharedPreferences prefs;
    private CoinMakerApplication app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = TestServer.signUpToMain();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * would throw NoSuchFieldException. setAccessible lets private fields be read.
     */
    private static int intField(Object activity, String name) throws Exception {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(activity);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private static void spin(ObjectWheelActivity wheel) {
        wheel.findViewById(R.id.reSpin).performClick();
        // Eight seconds of looper time lets everything the spin posted run, so slot, prize and
        // button states are settled when read.
        idle(8);
    }

    /** Answers the captcha dialog showing last, rightly or not. */
    private static void answerCaptcha(boolean right) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        // The five shown characters are joined in order, and a right answer is that string in
        // lower case; for example, shown "AbCdE" is typed as "abcde".
        for (int id : new int[]{R.id.cap1, R.id.cap2, R.id.cap3, R.id.cap4, R.id.cap5}) {
            shown.append(((TextView) dialog.findViewById(id)).getText());
        }
        ((EditText) dialog.findViewById(R.id.cap_text)).setText(right ? shown.toString().toLowerCase() : "wrong");
        TestServer.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theWheelPrizeIsClaimedThroughTheRewardedAd() throws Exception {
        ObjectWheelActivity wheel = Robolectric.buildActivity(ObjectWheelActivity.class).setup().get();
        assertEquals("INFORMATION", TestServer.dialogTitle());
        long before = System.currentTimeMillis();
        spin(wheel);
        // Spinning uses up the wheel chance and puts its next time at least fifteen minutes
        // (900000 ms) after the moment just before the spin.
        assertFalse(prefs.getBoolean("wheel_chance", true));
        assertTrue(prefs.getLong("time_keeper_wheel", 0) >= before + 15 * 60 * 1000);
        assertEquals(View.VISIBLE, wheel.findViewById(R.id.claimPrize).getVisibility());
        int picture = intField(wheel, "wheelPicture");
        int slot = intField(wheel, "lastSlot");
        int[][] tables = {{2, 8, 1, 10, 9, 3, 6, 5}, {0, 7, 4, 1, 3, 6, 2, 12}, {6, 0, 3, 7, 5, 1, 2, 4},
                {5, 3, 9, 2, 6, 1, 8, 7}, {7, 9, 0, 6, 3, 15, 2, 4}, {10, 1, 2, 5, 3, 17, 7, 4}};
        // Each row lists the prizes of slots 1 to 8 for one of six wheel pictures, both counted
        // from 1. For example, picture 2 and slot 8 read tables[1][7], which is 12.
        int prize = tables[picture - 1][slot - 1];
        assertEquals(prize, intField(wheel, "prizeValue"));

        wheel.findViewById(R.id.claimPrize).performClick();
        assertEquals(prize, app.getBalance());
        // Starting from zero after sign-up, a wheel claim adds one to the first count and leaves
        // the second alone.
        assertEquals("1:0", prefs.getString("admob_counter", null));
        assertTrue(wheel.isFinishing());
    }

    @Test
    public void respinsFollowTheRulesAndBackWarnsOnce() throws Exception {
        ObjectWheelActivity wheel = Robolectric.buildActivity(ObjectWheelActivity.class).setup().get();
        Button respin = wheel.findViewById(R.id.reSpin);
        assertEquals(View.VISIBLE, respin.getVisibility());
        assertEquals("Spin", respin.getText().toString());
        spin(wheel);
        assertEquals(View.VISIBLE, respin.getVisibility());
        assertEquals("Respin", respin.getText().toString());
        int first = intField(wheel, "lastSlot");
        spin(wheel);
        // A respin must land on a slot different from the one before.
        assertTrue(first != intField(wheel, "lastSlot"));
        boolean zero = intField(wheel, "prizeValue") == 0;
        // After the second spin the button stays only if that spin won nothing, and after the
        // third it is always hidden.
        assertEquals(zero ? View.VISIBLE : View.INVISIBLE, respin.getVisibility());
        spin(wheel);
        assertEquals(View.INVISIBLE, respin.getVisibility());

        // The stored time is cleared so the last assertion can show that leaving sets a fresh
        // future time.
        prefs.edit().putLong("time_keeper_wheel", 0).commit();
        wheel.onBackPressed();
        assertEquals("WARNING", TestServer.dialogTitle());
        assertFalse(wheel.isFinishing());
        // The negative button leaves the screen and starts the wheel cooldown.
        TestServer.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(wheel.isFinishing());
        assertTrue(prefs.getLong("time_keeper_wheel", 0) > System.currentTimeMillis());
    }

    @Test
    public void aClaimBeforeTheAdHasLoadedAsksForTheCaptcha() {
        ObjectWheelActivity wheel = Robolectric.buildActivity(ObjectWheelActivity.class).setup().get();
        // The click handlers are called directly with a null view and no idling, so the claim
        // happens while the ad is still loading.
        wheel.spinWheel(null);
        wheel.claimWheelPrize(null);
        assertEquals("SUSPECTED ACTIVITY", TestServer.dialogTitle());
        answerCaptcha(false);
        assertEquals("Please enter correct CAPTCHA", ShadowToast.getTextOfLatestToast());
        // After the wrong answer, idling lets the screen settle, and the latest dialog is then
        // answered correctly, which closes the screen.
        idle(8);
        answerCaptcha(true);
        assertTrue(wheel.isFinishing());
    }

    @Test
    public void aFailedAdLoadShowsTheErrorAndTheDaysCapShowsComplete() {
        // "20:3" puts the wheel at its cap and the tiles below theirs, and "3:20" does the
        // reverse, so each screen shows OOPS only for its own count.
        prefs.edit().putString("admob_counter", "20:3").commit();
        Robolectric.buildActivity(ObjectWheelActivity.class).setup();
        assertEquals("OOPS!", TestServer.dialogTitle());
        prefs.edit().putString("admob_counter", "3:20").commit();
        Robolectric.buildActivity(LuckyTilesActivity.class).setup();
        assertEquals("OOPS!", TestServer.dialogTitle());
        prefs.edit().putString("admob_counter", "20:3").commit();
        Robolectric.buildActivity(LuckyTilesActivity.class).setup();
        assertEquals("INFORMATION", TestServer.dialogTitle());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ObjectWheelActivity.class).setup();
        // With no network, the ad load fails within two seconds of looper time, which shows ERROR
        // and uses up the wheel chance.
        idle(2);
        assertEquals("ERROR", TestServer.dialogTitle());
        assertFalse(prefs.getBoolean("wheel_chance", true));
        // A failed load on the tiles takes the tile chance, not the wheel's
        prefs.edit().putBoolean("wheel_chance", true).putBoolean("tile_chance", true).commit();
        Robolectric.buildActivity(LuckyTilesActivity.class).setup();
        idle(2);
        assertEquals("ERROR", TestServer.dialogTitle());
        assertFalse(prefs.getBoolean("tile_chance", true));
        assertTrue(prefs.getBoolean("wheel_chance", false));
    }

    @Test
    public void aTileIsPickedRevealedAndClaimed() {
        LuckyTilesActivity tiles = Robolectric.buildActivity(LuckyTilesActivity.class).setup().get();
        int[] texts = {R.id.txt_one, R.id.txt_two, R.id.txt_three, R.id.txt_four, R.id.txt_five,
                R.id.txt_six, R.id.txt_seven, R.id.txt_eight, R.id.txt_nine};
        List<String> values = new ArrayList<>();
        for (int id : texts) {
            values.add(((TextView) tiles.findViewById(id)).getText().toString());
        }
        // A string sort puts "10" and "12" before "2", which is why they come early in the
        // expected lists. Each list is one allowed set of nine tile values.
        Collections.sort(values);
        List<List<String>> combinations = Arrays.asList(Arrays.asList("1", "1", "2", "3", "3", "4", "4", "5", "6"),
                Arrays.asList("1", "1", "2", "2", "3", "3", "4", "4", "5"), Arrays.asList("1", "1", "2", "2", "3", "4", "5", "6", "7"),
                Arrays.asList("1", "12", "2", "3", "3", "6", "8", "9", "9"), Arrays.asList("10", "2", "3", "6", "8", "8", "9", "9", "9"));
        assertTrue(values.toString(), combinations.contains(values));

        // The value under tile five is read before it is clicked so the credited balance can be
        // compared with it.
        int picked = Integer.parseInt(((TextView) tiles.findViewById(R.id.txt_five)).getText().toString());
        tiles.findViewById(R.id.tile_five).performClick();
        // Only the first tile picked is revealed, so clicking tile one afterwards leaves it
        // covered.
        tiles.findViewById(R.id.tile_one).performClick();
        idle(2);
        assertEquals(View.INVISIBLE, tiles.findViewById(R.id.tile_five).getVisibility());
        assertEquals(View.VISIBLE, tiles.findViewById(R.id.tile_one).getVisibility());
        assertFalse(prefs.getBoolean("tile_chance", true));
        tiles.onBackPressed();
        assertEquals("WARNING", TestServer.dialogTitle());

        // revealAll uncovers the remaining tiles, as tile one now shows, and the later claim still
        // pays only the picked value.
        tiles.revealAll(null);
        assertEquals(View.INVISIBLE, tiles.findViewById(R.id.tile_one).getVisibility());
        long before = System.currentTimeMillis();
        tiles.findViewById(R.id.claim_prize).performClick();
        assertEquals(picked, app.getBalance());
        assertEquals("0:1", prefs.getString("admob_counter", null));
        // Claiming puts the tile cooldown at least 900000 ms (fifteen minutes) ahead and adds one
        // to the second count of admob_counter.
        assertTrue(prefs.getLong("time_keeper_tile", 0) >= before + 900000);
        assertTrue(tiles.isFinishing());
    }

    @Test
    public void aTileClaimBeforeTheAdHasLoadedAsksForTheCaptcha() {
        LuckyTilesActivity tiles = Robolectric.buildActivity(LuckyTilesActivity.class).setup().get();
        // Claiming right after opening, before the looper has run, finds no ad loaded and brings
        // up the captcha.
        tiles.claimTilesPrize(null);
        assertEquals("SUSPECTED ACTIVITY", TestServer.dialogTitle());
        answerCaptcha(false);
        assertEquals("Please enter correct CAPTCHA", ShadowToast.getTextOfLatestToast());
    }
}
