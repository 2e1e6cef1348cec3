package com.quarevan.coinmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the replacement server of stubs/server as its own process, once for the JVM, unless one
 * is already listening; runs the app's AsyncTasks on the calling thread, so that a request has
 * its answer when the call that started it returns; gives the host's media player the coin sound;
 * and signs the Google stand-in out.
 */
final class TestServer {

    private static int accounts;

    static void start() throws Exception {
        Auth.GoogleSignInApi.signOut(null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(200, 0);
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        if (listening()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process server = new ProcessBuilder(java, "stubs/server/CoinServer.java",
                "stubs/server/server.properties", "target/server.jks", "coinmaker").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.destroy();
            }
        });
        for (int i = 0; i < 150 && !listening(); i++) {
            Thread.sleep(200);
        }
    }

    private static boolean listening() {
        for (int port : new int[]{80, 443}) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.getPort();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /** A new email each call, on a device of its own. */
    static String newEmail() {
        return "user" + (++accounts) + "-" + System.nanoTime() + "@example.com";
    }

    /** Registration of a new Google user on a device of its own. */
    static RegistrationActivity signUp(String email, String referralCode) {
        return signUp(email, referralCode, "device-" + email);
    }

    /** Registration as a user does it: the Google button, then the picker's answer. */
    static RegistrationActivity signUp(String email, String referralCode, String device) {
        Auth.GoogleSignInApi.signOut(null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, device);
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ref_code)).setText(referralCode);
        activity.findViewById(R.id.btn_google_signIn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        Intent account = new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Test User")
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "token-" + email);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, account);
        return activity;
    }

    /** A new user signed up, and the home screen opened once, which sets the day's ad counters. */
    static CoinMakerApplication signUpToMain() {
        RegistrationActivity registration = signUp(newEmail(), "");
        Robolectric.buildActivity(MainActivity.class).setup();
        return (CoinMakerApplication) registration.getApplication();
    }

    /** Takes a host name out of the hosts file, so that it no longer resolves; restoreHosts puts it back. */
    static void removeHost(String name) throws IOException {
        List<String> kept = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/hosts"))) {
            if (!line.endsWith(" " + name)) {
                kept.add(line);
            }
        }
        Files.write(Paths.get("target/hosts"), kept);
    }

    static void restoreHosts() throws IOException {
        Files.copy(Paths.get("stubs/server/hosts"), Paths.get("target/hosts"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Clicks a button of the dialog showing last, as the user would. */
    static void clickDialog(int which) {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The title of the dialog showing last, or null when none shows. */
    static String dialogTitle() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        android.widget.TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    /** The message of the dialog showing last. */
    static String dialogMessage() {
        android.widget.TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
