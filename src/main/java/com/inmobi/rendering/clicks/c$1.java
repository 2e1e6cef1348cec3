package com.inmobi.rendering.clicks;

import com.inmobi.commons.core.configs.h;

/**
 * Thread which sends click data to the server over HTTP
 */
public final class c$1 extends Thread {

    final c val$c;
    final String val$a;
    final boolean val$b;
    public c$1(c clickPinger, String clickUrl, boolean trackable) {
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
                        new a(val$a, val$b, false, c.j.a + 1);
                String tag = c.a_4;
                new StringBuilder("Received click (").append(clickData.b)
                        .append(") for pinging over HTTP");
                c.access$2600(val$c, clickData);
            }
        } catch (Exception e) {
            String tag = c.a_4;
            new StringBuilder("SDK encountered unexpected error in pinging click; ").append(e.getMessage());
        }
    }
}
