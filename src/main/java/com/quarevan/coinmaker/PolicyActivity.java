/*
 * Shows one of two policy pages in a WebView, chosen by the integer extra LOAD_URL: 1 loads the
 * terms resource and 2 the privacy resource.
 */
package com.quarevan.coinmaker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class PolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        WebView webView = findViewById(R.id.policy_view);
        // A missing extra reads as 0, which matches neither branch, so the title and WebView stay
        // unset.
        if (getIntent().getIntExtra("LOAD_URL", 0) == 1) {
            setTitle("Terms & Conditions");
            webView.loadUrl(getString(R.string.terms_and_condition));
        } else if (getIntent().getIntExtra("LOAD_URL", 0) == 2) {
            setTitle("Privacy Policy");
            webView.loadUrl(getString(R.string.privacy_policy));
        }
    }
}
