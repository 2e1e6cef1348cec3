/*
 * Shows the invite programme terms from a fixed layout, opened from the invite screen.
 */
package com.quarevan.coinmaker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class InviteTermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_terms);
    }
}
