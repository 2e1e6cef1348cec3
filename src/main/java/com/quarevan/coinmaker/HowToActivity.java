/*
 * Shows a static how-to screen from its layout, with no other logic.
 */
package com.quarevan.coinmaker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class HowToActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to);
    }
}
