/*
 * Shows the dummy layout, and when closeFirst is called with the tapped view, finishes with fade
 * animations instead of the default transition.
 */
package com.quarevan.coinmaker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy);

    }

    public void closeFirst(View view) {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
