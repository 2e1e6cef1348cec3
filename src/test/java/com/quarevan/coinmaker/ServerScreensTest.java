/*
 * Drives the payout, earnings, notifications and help screens against the local test server, with
 * a newly signed-up user in every test. setUp starts the server, or reuses one already running,
 * and signs a user through to the home screen. earnAndPayOut then credits coins through a reward
 * and walks the Paytm payout dialogs, and several tests build on that state. A server that gives
 * no answer is simulated by taking its host out of the hosts file, and each test that does so
 * restores the hosts in a finally block. Tasks run on the calling thread, so most steps only idle
 * the main looper before reading the UI.
 */
package com.quarevan.coinmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 to 16: earnings history, notifications, payout, help request. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    /**
     * Application of the user signed up in setUp; the payout tests read its balance before and
     * after each request.
     */
    private CoinMakerApplication app;

    @Before
    public void setUp() throws Exception {
        // Has to run before the sign-up, because it also makes AsyncTasks run synchronously and
        // brings up the server the registration request goes to.
        TestServer.start();
        // Every test gets a new email and its own device id, so balances and payout history from
        // earlier tests never carry over.
        app = TestServer.signUpToMain();
    }

    /**
     * Depth-first search that returns the first EditText under a view, or null when there is none;
     * it reaches the phone field inside the payout dialog, which the test does not look up by id.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Children are tried in layout order, so when a dialog holds several EditTexts the first
        // one found wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Earns coins through a reward, then pays 100 of them out to Paytm through the payout screen. */
    private PayoutActivity earnAndPayOut(int earned) {
        // Credits the coins before the payout screen opens, so the balance starts at the earned
        // amount.
        app.startReward("ADCOLONY", earned, 'S');
        PayoutActivity payout = Robolectric.buildActivity(PayoutActivity.class).setup().get();
        // Row 0 of the Paytm list is the 100-coin option; clicking it opens the dialog that asks
        // for a phone number.
        shadowOf((ListView) payout.findViewById(R.id.paytm_listView)).performItemClick(0);
        EditText phone = editTextIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // A five-digit number is refused with a toast and the dialog stays open, so the same
        // EditText can be filled again below.
        phone.setText("98765");
        TestServer.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The phone number you have entered seems to be incorrect", ShadowToast.getTextOfLatestToast());
        phone.setText("9876543210");
        TestServer.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A ten-digit number leads to a confirmation dialog that repeats it; that dialog's
        // positive button sends the payout request.
        assertEquals("Is you phone number 9876543210 correct", TestServer.dialogMessage());
        TestServer.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Idles once more so the result dialog of the payout answer is showing when the caller
        // reads its title.
        shadowOf(Looper.getMainLooper()).idle();
        return payout;
    }

    @Test
    public void aPayoutDecrementsTheBalanceThenAsksForARating() {
        // 150 earned minus the 100-coin payout leaves the 50 checked below.
        PayoutActivity payout = earnAndPayOut(150);
        assertEquals("SUCCESSFUL", TestServer.dialogTitle());
        assertEquals(50, app.getBalance());
        // Dismissing the success dialog opens the rating prompt, which appears only after a
        // successful payout.
        TestServer.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rate App", TestServer.dialogTitle());
        assertEquals(3, ((ListView) payout.findViewById(R.id.freecharge_listView)).getAdapter().getCount());
    }

    @Test
    public void aPayoutWithNoAnswerIsUnsuccessful() throws Exception {
        // With the payout host gone the request gets no answer; the finally block puts the host
        // back even when an assertion inside earnAndPayOut fails.
        TestServer.removeHost("payout-server.example");
        try {
            earnAndPayOut(150);
        } finally {
            TestServer.restoreHosts();
        }
        assertEquals("UNSUCCESSFUL", TestServer.dialogTitle());
        // The balance stays at the 150 earned: a payout that gets no answer deducts nothing.
        assertEquals(150, app.getBalance());
    }

    @Test
    public void aSecondPayoutWithNoAnswerIsUnsuccessfulAfterAFirstSuccess() throws Exception {
        // 250 earned and a first payout of 100 leave 150, which the failed second attempt must not
        // change.
        PayoutActivity payout = earnAndPayOut(250);
        assertEquals("SUCCESSFUL", TestServer.dialogTitle());
        TestServer.removeHost("payout-server.example");
        try {
            // Repeats the payout steps directly and skips the wrong-number check; the first
            // positive click accepts the number, the second confirms the send.
            shadowOf((ListView) payout.findViewById(R.id.paytm_listView)).performItemClick(0);
            editTextIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("9876543210");
            TestServer.clickDialog(DialogInterface.BUTTON_POSITIVE);
            TestServer.clickDialog(DialogInterface.BUTTON_POSITIVE);
        } finally {
            TestServer.restoreHosts();
        }
        assertEquals("UNSUCCESSFUL", TestServer.dialogTitle());
        assertEquals(150, app.getBalance());
    }

    @Test
    public void notEnoughCoinsIsRefused() {
        // No reward is credited in this test, so the balance falls short of the first FreeCharge
        // option and the click is refused before any dialog opens.
        PayoutActivity payout = Robolectric.buildActivity(PayoutActivity.class).setup().get();
        shadowOf((ListView) payout.findViewById(R.id.freecharge_listView)).performItemClick(0);
        assertEquals("You don't have enough coins", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void earningsShowTheTotalsAndOneRowPerPayout() {
        // Earns 120 and pays out 100, so the totals read 120 earned and 100 spent, with one payout
        // row.
        earnAndPayOut(120);
        EarningsActivity earnings = Robolectric.buildActivity(EarningsActivity.class).setup().get();
        // The earnings are requested when the screen is created; idling hands the answer to the
        // main thread before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Total earned: 120", ((TextView) earnings.findViewById(R.id.earned_textView)).getText().toString());
        assertEquals("Total spent: 100", ((TextView) earnings.findViewById(R.id.spent_textView)).getText().toString());
        ListAdapter rows = ((ListView) earnings.findViewById(R.id.list)).getAdapter();
        assertEquals(1, rows.getCount());
        // Each row is a Map, and the amount is kept as the string "100", not as a number.
        assertEquals("100", ((Map<?, ?>) rows.getItem(0)).get("amount"));
    }

    @Test
    public void notificationsListOneRowPerNotice() {
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter rows = ((ListView) screen.findViewById(R.id.list)).getAdapter();
        assertEquals(2, rows.getCount());
        // The test server returns two notices; row 1 is the second of them.
        assertEquals("Payouts reach you within 24 hours.", ((Map<?, ?>) rows.getItem(1)).get("notice"));
    }

    @Test
    public void noticesFetchedWhileTheScreenIsPausedStillShow() {
        // Replaces setUp's synchronous executor with one that only queues tasks, so the notice
        // fetch can run after the screen is paused.
        final List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });
        ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class).setup();
        // Pausing before the queued fetch runs makes its answer arrive while the screen is not in
        // the foreground.
        controller.pause();
        for (Runnable fetch : queued) {
            fetch.run();
        }
        // Delivers the fetch result to the main thread while the activity is still paused; it
        // resumes only afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        // No dialog left showing and a list holding both notices show that a result arriving
        // during the pause is still applied after resume.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, ((ListView) controller.get().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aHelpRequestIsCheckedThenSent() {
        // A 100-coin payout gives the payment-issue spinner one history entry to offer.
        earnAndPayOut(100);
        HelpMeActivity help = Robolectric.buildActivity(HelpMeActivity.class).setup().get();
        Spinner issues = help.findViewById(R.id.issue_spinner);
        assertEquals(6, issues.getAdapter().getCount());
        EditText description = help.findViewById(R.id.issue_description);

        // sendHelp is the button handler, called here with a null view; with no issue selected it
        // only toasts.
        help.sendHelp(null);
        assertEquals("Please select your issue", ShadowToast.getTextOfLatestToast());
        // Issue 3 reveals the payment spinner; idling lets the selection listener run before its
        // visibility is checked.
        issues.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner payments = help.findViewById(R.id.pay_issue_spinner);
        assertEquals(View.VISIBLE, payments.getVisibility());
        // Row 1 is the single payout, labelled "Rs. 100 dated " plus a date the test does not pin
        // down; row 0 leaves no payment chosen, as the next sendHelp shows.
        assertEquals(2, payments.getAdapter().getCount());
        assertTrue(payments.getAdapter().getItem(1).toString().startsWith("Rs. 100 dated "));
        help.sendHelp(null);
        assertEquals("Please select form your payment history", ShadowToast.getTextOfLatestToast());

        // Issue 4 asks for a description: empty gives "Cannot be empty", the 9 characters of "too
        // short" give the length error, and the 34-character sentence passes the 20-character
        // minimum.
        issues.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        help.sendHelp(null);
        assertEquals("Cannot be empty", description.getError().toString());
        description.setText("too short");
        help.sendHelp(null);
        assertEquals("At least 20 characters long", description.getError().toString());
        description.setText("The wheel stopped turning halfway.");
        help.sendHelp(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast());
        // A successful send finishes the screen.
        assertTrue(help.isFinishing());
    }

    @Test
    public void aBlockedUserCanStillAskForHelp() {
        // The server answers this email with the block code, as StartAndSignInTest checks.
        TestServer.signUp("blocked@example.com", "");
        Intent intent = new Intent().putExtra("CODE", "block");
        // A CODE extra of "block" opens help in the mode the block notice uses, where the issue
        // spinner is hidden and only a description is asked for.
        HelpMeActivity help = Robolectric.buildActivity(HelpMeActivity.class, intent).setup().get();
        assertEquals(View.INVISIBLE, help.findViewById(R.id.issue_spinner).getVisibility());
        assertEquals(help.getString(R.string.describe_issue), ((TextView) help.findViewById(R.id.issue_heading)).getText().toString());
        ((EditText) help.findViewById(R.id.issue_description)).setText("My account was blocked by mistake.");
        // No issue is selected, yet the request is sent, because in this mode only the description
        // is checked.
        help.sendHelp(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(help.isFinishing());
    }
}
