/*
 * Walks the app from its launcher activity the way a user would, printing the visible texts of
 * each screen and of any dialog showing on it. Each pass builds the activity named by the last
 * started intent, idles three seconds, prints it, and follows the next started intent. On the
 * registration screen it clicks the Google button and answers the sign-in intent with a made-up
 * account so the walk can continue. It stops when nothing is started or after eight screens.
 */
package com.quarevan.coinmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host, Robolectric (not a test): the application and the launcher
 * activity from the manifest, then each screen the app opens in turn, printed with its texts.
 * On the registration screen, Sign in with Google is clicked and a demo account picked. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestServer.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quarevan.coinmaker");
        // The cap of eight screens stops two screens that keep starting each other from looping
        // forever.
        for (int screens = 0; intent != null && screens < 8; screens++) {
            // Passing the started intent into the build hands the new activity the same extras the
            // app put on it.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            show(activity);
            if (activity instanceof RegistrationActivity) {
                System.out.println("(Sign in with Google clicked)");
                activity.findViewById(R.id.btn_google_signIn).performClick();
            }
            intent = shadowOf(activity).getNextStartedActivity();
            // Robolectric never runs the sign-in request, so its result is delivered by hand, and
            // whatever the screen starts in reply becomes the next step.
            if (intent != null && GoogleSignInApi.ACTION_SIGN_IN.equals(intent.getAction())) {
                Intent account = new Intent()
                        .putExtra(GoogleSignInApi.EXTRA_EMAIL, "demo@example.com")
                        .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Demo User")
                        .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "demo-token");
                System.out.println("(Google account picked: demo@example.com)");
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, account);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void show(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so nothing beneath it is printed even
        // if marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents print along with
        // plain texts; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
