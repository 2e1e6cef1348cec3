/*
 * Shows a screen whose heading, message and buttons are chosen by the CODE string extra, one of
 * error, block, ban, warn, update, limit or rooted. The button handlers positiveClick and
 * negativeClick branch on the same code. Block, ban, limit and rooted exit through
 * SplashScreenActivity, and warn moves to MainActivity after checking the application's banned
 * flag. Update opens the store listing, error just closes, and the negative button leads to
 * HelpMeActivity. Back closes the screen except for update, which needs a second press within two
 * seconds.
 */
package com.quarevan.coinmaker;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class DialogActivity extends AppCompatActivity {

    private String code = "";
    /**
     * Time in milliseconds of the previous back press; it is 0 until the first press, so the first
     * press shows the toast.
     */
    private long lastBackPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        // Touches outside the window do not close it, so the user must pick a button or press
        // back.
        setFinishOnTouchOutside(false);

        final TextView headView = findViewById(R.id.dialog_head);
        final TextView textView = findViewById(R.id.dialog_text);
        final Button positiveButton = findViewById(R.id.positive_btn);
        final Button negativeButton = findViewById(R.id.negative_btn);

        // Codes are compared ignoring case; a value outside the list keeps the layout's default
        // texts and buttons.
        code = getIntent().getStringExtra("CODE");

        if (code.equalsIgnoreCase("error")) {
            headView.setText(R.string.error_text);
            textView.setText(getString(R.string.traffic_msg));
            negativeButton.setVisibility(View.INVISIBLE);
        } else if (code.equalsIgnoreCase("block")) {
            headView.setText(R.string.access_blocked_text);
            textView.setText(getString(R.string.diff_acct_msg));
            // Block and ban keep the negative button, relabelled contact us, which negativeClick
            // turns into a HelpMeActivity launch.
            negativeButton.setText(R.string.contact_us);
        } else if (code.equalsIgnoreCase("ban")) {
            headView.setText(R.string.access_denied_text);
            textView.setText(getString(R.string.banned_msg));
            negativeButton.setText(R.string.contact_us);
        } else if (code.equalsIgnoreCase("warn")) {
            headView.setText(R.string.warning_text);
            textView.setText(getString(R.string.suspect_msg));
            negativeButton.setVisibility(View.INVISIBLE);
        } else if (code.equalsIgnoreCase("update")) {
            headView.setText(R.string.update_available_text);
            textView.setText(getString(R.string.update_msg));
            positiveButton.setText(R.string.update_text);
            negativeButton.setVisibility(View.INVISIBLE);
        } else if (code.equalsIgnoreCase("limit")) {
            headView.setText(R.string.limit_reached_text);
            textView.setText(R.string.limit_msg);
            negativeButton.setVisibility(View.INVISIBLE);
        } else if (code.equalsIgnoreCase("rooted")) {
            headView.setText(R.string.device_rooted_text);
            textView.setText(R.string.rooted_msg);
            negativeButton.setVisibility(View.INVISIBLE);
        }
    }

    public void positiveClick(View view) {
        if(code.equalsIgnoreCase("block") || code.equalsIgnoreCase("ban")
                || code.equalsIgnoreCase("limit") || code.equalsIgnoreCase("rooted")) {

            // CLEAR_TOP drops activities above an existing SplashScreenActivity in the task, and
            // EXIT=true is passed for it to act on; this screen then finishes.
            Intent splashIntent = new Intent(this, SplashScreenActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            splashIntent.putExtra("EXIT", true);
            startActivity(splashIntent);
            finish();
        } else if(code.equalsIgnoreCase("warn")) {
            // Warn goes on only after continueAfterCheck reads the application's banned flag.
            continueAfterCheck();
        } else if(code.equalsIgnoreCase("update")) {
            // The market scheme opens this package's store page in whichever app handles that
            // scheme.
            Uri uri =
                    Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket =
                    new Intent(Intent.ACTION_VIEW, uri);
            // Both branches add NO_HISTORY, so the store screen is not kept in the back stack, and
            // MULTIPLE_TASK alongside a document or reset flag. API 21 and up use NEW_DOCUMENT,
            // and older versions use the deprecated CLEAR_WHEN_TASK_RESET.
            if (Build.VERSION.SDK_INT >= 21) {
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                //noinspection deprecation
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            // If no activity handles the link, the exception is swallowed and this screen stays as
            // it is; on success it also stays open behind the store.
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // No app store installed to open the link
            }
        } else if(code.equalsIgnoreCase("error")) {
            finish();
        }
    }

    /**
     * CODE is forwarded only for block and ban, and other codes reach HelpMeActivity with no
     * extra; this screen finishes either way.
     */
    public void negativeClick(View view) {
        Intent helpIntent = new Intent(this, HelpMeActivity.class);
        if (code.equalsIgnoreCase("block")) {
            helpIntent.putExtra("CODE", "block");
        } else if (code.equalsIgnoreCase("ban")) {
            helpIntent.putExtra("CODE", "ban");
        }
        startActivity(helpIntent);
        finish();
    }

    private void continueAfterCheck() {
        // A banned user gets a dialog whose buttons open help with CODE ban or exit through the
        // splash screen; neither path finishes this activity.
        if(((CoinMakerApplication) getApplicationContext()).isBanned()) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.banned_msg))
                    .setNegativeButton("Contact us", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent helpIntent = new Intent
                                    (DialogActivity.this, HelpMeActivity.class);
                            helpIntent.putExtra("CODE", "ban");
                            startActivity(helpIntent);
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent splashIntent = new Intent(DialogActivity.this,
                                    SplashScreenActivity.class);
                            splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            splashIntent.putExtra("EXIT", true);
                            startActivity(splashIntent);
                        }
                    })
                    .create()
                    .show();
        } else {
            // When the user is not banned, MainActivity starts and this screen finishes, so back
            // does not return here.
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if(code.equalsIgnoreCase("update")) {
            // Exit needs two presses within 2000 ms. A press at t shows the toast, one at t+1500
            // exits, and one at t+2500 shows the toast again, because every press resets
            // lastBackPressTime.
            if(lastBackPressTime + 2000 > System.currentTimeMillis()) {
                Intent splashIntent = new Intent(getApplicationContext(),
                        SplashScreenActivity.class);
                splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                splashIntent.putExtra("EXIT", true);
                startActivity(splashIntent);
            } else {
                Toast.makeText(getBaseContext(),
                        "Press again to exit",
                        Toast.LENGTH_SHORT).show();
            }
            lastBackPressTime = System.currentTimeMillis();
        } else {
            // For every other code, back simply closes this screen.
            finish();
        }
    }
}
