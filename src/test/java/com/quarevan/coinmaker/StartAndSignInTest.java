/*
 * Tests the launch route through SplashScreenActivity, Google registration and the screen each
 * server answer code opens, a returning user's login, and the policy pages. setUp starts the
 * server, and tearDown restores the hosts file so a host removed in one test stays removed in no
 * other. next reduces the next started intent to "shortClassName:CODE", or null when nothing was
 * started. launch builds the splash from the package's launcher intent, as the home screen would.
 * The email chosen selects the server's answer, and removing a host makes a request go unanswered.
 */
package com.quarevan.coinmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 4: start and route, registration, login of a returning user, the policy pages. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /**
     * Runs even when a test fails with a host still removed, so later tests see every host.
     */
    @After
    public void tearDown() throws Exception {
        TestServer.restoreHosts();
    }

    /**
     * Unlike SimpleScreensTest's helper, this one omits EXIT and returns null when no activity was
     * started.
     */
    private static String next(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName() + ":" + intent.getStringExtra("CODE");
    }

    /**
     * Uses the launcher intent instead of a bare intent, so the splash starts the way a tap on the
     * app icon starts it.
     */
    private static SplashScreenActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quarevan.coinmaker");
        return Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
    }

    @Test
    public void launcherOpensRegistrationForANewUser() {
        // Nothing is saved in preferences yet, so the splash routes straight to registration.
        assertEquals(".RegistrationActivity:null", next(launch()));
    }

    @Test
    public void offlineShowsRetryAndExit() throws Exception {
        // With google.com unresolvable the splash treats the device as offline and shows a dialog
        // with retry and exit buttons.
        TestServer.removeHost("google.com");
        SplashScreenActivity splash = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A retry while still offline shows a new dialog object, so comparing identities tells a
        // retry apart from the old dialog staying up.
        TestServer.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Dialog retried = ShadowDialog.getLatestDialog();
        assertTrue("still offline: a new dialog", retried != dialog && retried.isShowing());
        TestServer.restoreHosts();
        // With the host back, the same retry button moves on to registration.
        TestServer.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(".RegistrationActivity:null", next(splash));
        TestServer.removeHost("google.com");
        SplashScreenActivity second = launch();
        // The negative button of the offline dialog finishes the splash.
        TestServer.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
    }

    @Test
    public void exitExtraAndDoubleBackFinish() {
        // A splash started with the EXIT extra finishes during setup instead of routing anywhere.
        Intent exit = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class).putExtra("EXIT", true);
        assertTrue(Robolectric.buildActivity(SplashScreenActivity.class, exit).setup().get().isFinishing());
        SplashScreenActivity splash = launch();
        // The first back press does not finish; only a second one does.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registrationSavesTheUserAndOpensMain() {
        // signUp derives the device id from the email, so this account is also alone on its
        // device.
        String email = TestServer.newEmail();
        RegistrationActivity registration = TestServer.signUp(email, "");
        Intent main = shadowOf(registration).getNextStartedActivity();
        assertEquals(null, main.getStringExtra("CODE"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra("INVALID_CODE", true));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(registration);
        // user_details holds "name;email;photo", with "empty" when the picker's answer carried no
        // photo URL.
        assertEquals("Test User;" + email + ";empty", prefs.getString("user_details", null));
        // device_details begins with the ANDROID_ID, which signUp set to "device-" plus the email.
        assertTrue(prefs.getString("device_details", "").startsWith("device-" + email + ";"));
        assertEquals(6, prefs.getString("invite_code", "").length());
        assertFalse(prefs.getString("sec_id", "").isEmpty());
        assertTrue(prefs.getBoolean("wheel_chance", false));
        assertTrue(registration.isFinishing());
    }

    @Test
    public void eachAnswerCodeOpensItsScreen() {
        // The server answers these three emails with block, warn and ban, and each answer opens
        // the matching DialogActivity notice.
        assertEquals(".DialogActivity:block", next(TestServer.signUp("blocked@example.com", "")));
        assertEquals(".DialogActivity:warn", next(TestServer.signUp("warned@example.com", "")));
        assertEquals(".DialogActivity:ban", next(TestServer.signUp("banned@example.com", "")));

        // A referral code that is nobody's own code
        Intent main = shadowOf(TestServer.signUp(TestServer.newEmail(), "NOCODE")).getNextStartedActivity();
        // An unknown referral code does not stop registration: MainActivity opens with
        // INVALID_CODE set.
        assertTrue(main.getBooleanExtra("INVALID_CODE", false));
        // Another user's own code is valid
        RegistrationActivity first = TestServer.signUp(TestServer.newEmail(), "");
        // The first user's own invite code, read from preferences, serves as the referral code of
        // the next user.
        String code = PreferenceManager.getDefaultSharedPreferences(first).getString("invite_code", "");
        main = shadowOf(TestServer.signUp(TestServer.newEmail(), code)).getNextStartedActivity();
        assertFalse(main.getBooleanExtra("INVALID_CODE", true));

        // A fourth account on one device reaches the limit
        String device = TestServer.newEmail();
        // The same device string is reused as ANDROID_ID for all four sign-ups; newEmail here only
        // supplies a unique value.
        for (int i = 0; i < 3; i++) {
            TestServer.signUp(TestServer.newEmail(), "", device);
        }
        RegistrationActivity limited = TestServer.signUp(TestServer.newEmail(), "", device);
        assertEquals(".DialogActivity:limit", next(limited));
    }

    @Test
    public void missingFieldOrNoAnswerOpensTheErrorScreenAndTheNextAccountKeepsNoOldPhoto() throws Exception {
        // Signing out first makes the button open the account picker again.
        com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(null);
        RegistrationActivity noToken = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        noToken.findViewById(R.id.btn_google_signIn).performClick();
        // A picker answer with a photo URL but no idToken lacks a field the registration needs, so
        // the error notice opens.
        shadowOf(noToken).receiveResult(shadowOf(noToken).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().putExtra("email", TestServer.newEmail()).putExtra("displayName", "N").putExtra("photoUrl", "http://coinapp.example/me.png"));
        assertEquals(".DialogActivity:error", next(noToken));
        // The second attempt on the same activity has a token but no photo; "empty" in
        // user_details shows the first attempt's photo URL was not kept.
        noToken.findViewById(R.id.btn_google_signIn).performClick();
        String second = TestServer.newEmail();
        shadowOf(noToken).receiveResult(shadowOf(noToken).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().putExtra("email", second).putExtra("displayName", "M").putExtra("idToken", "t"));
        assertEquals("M;" + second + ";empty", PreferenceManager.getDefaultSharedPreferences(noToken).getString("user_details", null));

        // With server.example unresolvable the registration request gets no answer, which also
        // opens the error notice.
        TestServer.removeHost("server.example");
        assertEquals(".DialogActivity:error", next(TestServer.signUp(TestServer.newEmail(), "")));
    }

    @Test
    public void returningUserLogsIn() {
        String email = TestServer.newEmail();
        RegistrationActivity registration = TestServer.signUp(email, "");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(registration);
        // With first_signing_condition set and a balance of -1, the launch takes the login path;
        // the balance then reads 0 from the login answer.
        prefs.edit().putBoolean("first_signing_condition", true).commit();
        CoinMakerApplication app = (CoinMakerApplication) registration.getApplication();
        app.setBalance(-1);
        assertEquals(".MainActivity:null", next(launch()));
        assertEquals(0, app.getBalance());

        // A sec_id the server does not accept turns the login answer into the error code.
        prefs.edit().putString("sec_id", "wrong").commit();
        assertEquals(".DialogActivity:error", next(launch()));

        TestServer.signUp("banned@example.com", "");
        prefs.edit().putBoolean("first_signing_condition", true).commit();
        // The flag is set again after this sign-up, so the launch logs in as the banned account
        // and the ban answer opens its notice.
        assertEquals(".DialogActivity:ban", next(launch()));
    }

    @Test
    public void policyLinksOpenTheirPages() {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        registration.findViewById(R.id.terms_text).performClick();
        Intent terms = shadowOf(registration).getNextStartedActivity();
        // The intent the link started is replayed into a new PolicyActivity, so the page receives
        // the same extras.
        PolicyActivity page = Robolectric.buildActivity(PolicyActivity.class, terms).setup().get();
        assertEquals("Terms & Conditions", page.getTitle().toString());
        // The WebView loads exactly the URL held in the string resource for that page.
        assertEquals(page.getString(R.string.terms_and_condition),
                shadowOf((WebView) page.findViewById(R.id.policy_view)).getLastLoadedUrl());

        registration.findViewById(R.id.priv_text).performClick();
        page = Robolectric.buildActivity(PolicyActivity.class, shadowOf(registration).getNextStartedActivity()).setup().get();
        assertEquals("Privacy Policy", page.getTitle().toString());
        assertEquals(page.getString(R.string.privacy_policy),
                shadowOf((WebView) page.findViewById(R.id.policy_view)).getLastLoadedUrl());
    }
}
