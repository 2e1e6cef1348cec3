package com.inmobi.rendering.clicks;

import com.inmobi.commons.core.configs.h;

/**
 * Thread which pings click data in a WebView
 */
public final class c$3 extends Thread {

    final String val$a;
    final boolean val$b;
    final c val$c;

    public c$3(c clickPinger, String clickUrl, boolean trackable) {
        this.val$c = clickPinger;
        this.val$a = clickUrl;
        this.val$b = trackable;
    }

    @Override
    public final void run() {
        try {
            final h config = new h();
            com.inmobi.commons.core.configs.b.a().a(config, null);
            if (!config.f) {
                a clickData =
                        new a(val$a, val$b, true, c.j.a + 1);
                String tag = c.a_4;
                new StringBuilder("Received click (").append(clickData.b)
                        .append(") for pinging in WebView");
                c.access$2600(val$c, clickData);
            }
        } catch (Exception e) {
            String tag = c.a_4;
            new StringBuilder("SDK encountered unexpected error in pinging click over WebView; ")
                    .append(e.getMessage());
        }
    }
}
