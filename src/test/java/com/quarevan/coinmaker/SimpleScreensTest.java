/*
 * Checks the screens that need little server work: the invite screen's code display, sharing and
 * copying, the how-to layout, and the notice variants DialogActivity shows for each CODE extra.
 * The helpers build activities through Robolectric and read their TextViews. started flattens the
 * next started intent into one string, so a single assertEquals checks a whole navigation step.
 * Every notice test builds a fresh DialogActivity for each code it checks.
 */
package com.quarevan.coinmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17 to 19: invite friends, how-to, the notice screens. */
@RunWith(RobolectricTestRunner.class)
public class SimpleScreensTest {

    @Before
    public void setUp() throws Exception {
        // Starts the server and the synchronous task executor only; unlike the other test classes,
        // no user is signed up.
        TestServer.start();
    }

    /**
     * Reads a view's text as a String; the id has to belong to a TextView or the cast fails.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The CODE extra selects which notice DialogActivity shows; the intent names the activity
     * class explicitly.
     */
    private static DialogActivity notice(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("CODE", code);
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    /**
     * Consumes one started intent and describes it as "shortClassName:CODE:EXIT", for example
     * ".SplashScreenActivity:null:true", with EXIT false when absent; an intent without a
     * component, such as the store link, is described by its data string instead.
     */
    private static String started(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getDataString()
                : intent.getComponent().getShortClassName() + ":" + intent.getStringExtra("CODE") + ":" + intent.getBooleanExtra("EXIT", false);
    }

    @Test
    public void theInviteCodeIsShownSharedAndCopied() {
        // The code is stored before the activity is built, because the screen shows it as soon as
        // it is set up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("invite_code", "ABC234").commit();
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        assertEquals("Your invite code: ABC234", text(invite, R.id.invitation_id_text));

        // With checkActivities on, Robolectric rejects intents that no installed activity handles,
        // so the WhatsApp share hits its not-installed toast; it is turned off afterwards so the
        // generic share intent is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        invite.shareWhatsapp(null);
        assertEquals("Whatsapp is not installed.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        invite.shareOthers(null);
        Intent share = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the invite code on a line of its own.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("join using my invitation code:\nABC234"));

        // A long press on the code copies it to the clipboard and confirms with a toast.
        invite.findViewById(R.id.invitation_id_text).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Invite Code Copied", ShadowToast.getTextOfLatestToast());

        invite.findViewById(R.id.invitation_tc).performClick();
        // The terms link opens InviteTermsActivity with neither a CODE nor an EXIT extra.
        assertEquals(".InviteTermsActivity:null:false", started(invite));
        InviteTermsActivity terms = Robolectric.buildActivity(InviteTermsActivity.class).setup().get();
        // The terms screen is only checked to inflate some content.
        assertTrue(((android.view.ViewGroup) terms.findViewById(android.R.id.content)).getChildCount() > 0);
    }

    @Test
    public void howToShowsItsLayout() {
        HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class).setup().get();
        android.view.ViewGroup content = howTo.findViewById(android.R.id.content);
        // The instructions text is the first child of the first view inside the content frame.
        TextView text = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Spin the wheel"));
    }

    @Test
    public void eachNoticeHasItsHeadingTextAndButtons() {
        // The three arrays run in parallel: index i pairs a code with its heading string and its
        // message string.
        String[] codes = {"error", "block", "ban", "warn", "update", "limit", "rooted"};
        int[] headings = {R.string.error_text, R.string.access_blocked_text, R.string.access_denied_text,
                R.string.warning_text, R.string.update_available_text, R.string.limit_reached_text, R.string.device_rooted_text};
        int[] texts = {R.string.traffic_msg, R.string.diff_acct_msg, R.string.banned_msg, R.string.suspect_msg,
                R.string.update_msg, R.string.limit_msg, R.string.rooted_msg};
        for (int i = 0; i < codes.length; i++) {
            DialogActivity screen = notice(codes[i]);
            assertEquals(screen.getString(headings[i]), text(screen, R.id.dialog_head));
            assertEquals(screen.getString(texts[i]), text(screen, R.id.dialog_text));
            // Only the block and ban notices show the negative button, which leads to help; every
            // other code leaves it INVISIBLE.
            boolean help = codes[i].equals("block") || codes[i].equals("ban");
            assertEquals(help ? View.VISIBLE : View.INVISIBLE, screen.findViewById(R.id.negative_btn).getVisibility());
        }
        assertEquals("Update", ((Button) notice("update").findViewById(R.id.positive_btn)).getText().toString());
    }

    @Test
    public void theNoticeButtonsExitContinueUpdateOrAskForHelp() {
        DialogActivity block = notice("block");
        // The positive button on the block notice restarts the splash with EXIT set, which makes
        // the splash finish at once, as StartAndSignInTest checks, and closes the notice.
        block.positiveClick(null);
        assertEquals(".SplashScreenActivity:null:true", started(block));
        assertTrue(block.isFinishing());

        DialogActivity ban = notice("ban");
        ban.negativeClick(null);
        // On the ban notice, the negative button opens help and passes the ban code along.
        assertEquals(".HelpMeActivity:ban:false", started(ban));

        DialogActivity warn = notice("warn");
        warn.positiveClick(null);
        assertEquals(".MainActivity:null:false", started(warn));

        DialogActivity update = notice("update");
        update.positiveClick(null);
        // Update opens the app's store page through a market URI built from the package name.
        assertEquals("market://details?id=com.quarevan.coinmaker", started(update));

        DialogActivity error = notice("error");
        error.positiveClick(null);
        assertTrue(error.isFinishing());
    }

    @Test
    public void backOnTheUpdateScreenExitsOnTheSecondPressOnly() {
        DialogActivity update = notice("update");
        // The first back press on the update notice only warns with a toast.
        update.onBackPressed();
        assertFalse(update.isFinishing());
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        update.onBackPressed();
        // The second press leaves through the splash with EXIT set.
        assertEquals(".SplashScreenActivity:null:true", started(update));

        DialogActivity error = notice("error");
        // On the error notice a single back press is enough to finish.
        error.onBackPressed();
        assertTrue(error.isFinishing());
    }
}
