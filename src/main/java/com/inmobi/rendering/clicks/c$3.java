/*
 * Same flow as c$1: it fills an h, and when its f flag is false it passes a new a built from
 * clickUrl, trackable, true and c.j.a plus one to clickManager through c.access$2600.
 */
package com.inmobi.rendering.clicks;

import com.inmobi.commons.core.configs.h;

/**
 * Thread which pings click data in a WebView
 */
public final class c$3 extends Thread {

    final String clickUrl;
    final boolean trackable;
    final c clickManager;

    public c$3(c clickPinger, String clickUrl, boolean trackable) {
        this.clickManager = clickPinger;
        this.clickUrl = clickUrl;
        this.trackable = trackable;
    }

    @Override
    public final void run() {
        try {
            final h config = new h();
            com.inmobi.commons.core.configs.b.a().a(config, null);
            if (!config.f) {
                // The third argument is true here and false in c$1, the only difference between
                // the two threads.
                a clickData =
                        new a(clickUrl, trackable, true, c.j.a + 1);
                c.access$2600(clickManager, clickData);
            }
        } catch (Exception e) {
        }
    }
}
