/* Stand-in for Google Mobile Ads (stubs/): a banner that shows a plain placeholder once loaded. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest request) {
        MobileAds.fetch(new Runnable() {
            @Override
            public void run() {
                if (MobileAds.isOnline(getContext())) {
                    setText("Ad");
                }
            }
        });
    }
}
