/*
 * Shows the user's invite code from shared preferences and lets them copy or share it as text. A
 * long press copies the code to the clipboard, and the terms text opens the invite terms screen.
 * Two share buttons send the same message: one is aimed at a single messaging app's package, the
 * other at any app that accepts plain text.
 */
package com.quarevan.coinmaker;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class InviteFriendsActivity extends AppCompatActivity {

    private String inviteCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to empty, in which case the shared text ends with no code.
        inviteCode = prefs.getString(getString(R.string.invite_code), "");
        TextView inviteId = findViewById(R.id.invitation_id_text);
        TextView inviteTc = findViewById(R.id.invitation_tc);

        // append keeps the label text already in the view and adds the code after it.
        inviteId.append(inviteCode);
        inviteId.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyInviteCode();
                // Returning false leaves the long press unconsumed, so the view's default
                // long-press handling can still run.
                return false;
            }
        });

        inviteTc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent termIntent = new Intent(InviteFriendsActivity.this, InviteTermsActivity.class);
                startActivity(termIntent);
            }
        });
    }

    public void shareWhatsapp(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Earn cash in your spare time\nhttps://play.google.com/store/apps/details?id=com.quarevan.coinmaker\n\n" + "join using my invitation code:\n" + inviteCode);
        sendIntent.setType("text/plain");
        // With a package set, startActivity throws ActivityNotFoundException when that app is
        // absent, which is caught below as a toast.
        sendIntent.setPackage("com.whatsapp");

        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Whatsapp is not installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void shareOthers(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Earn cash in your spare time\nhttps://play.google.com/store/apps/details?id=com.quarevan.coinmaker\n\n" + "join using my invitation code:\n" + inviteCode);
        sendIntent.setType("text/plain");
        // No package is set, so any app handling plain text can receive it.
        startActivity(sendIntent);
    }

    private void copyInviteCode() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Invite Code", inviteCode);
        // The toast shows whether or not a clipboard service was found.
        if (clipboard != null)
            clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Invite Code Copied", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
