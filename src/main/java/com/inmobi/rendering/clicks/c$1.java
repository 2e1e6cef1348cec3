/*
 * Runs the click work off the calling thread. It fills a new h through
 * com.inmobi.commons.core.configs.b.a().a. Only when that object's f flag is false does it build
 * an a from clickUrl, trackable, false and c.j.a plus one, and hand it to clickManager via
 * c.access$2600.
 */
package com.inmobi.rendering.clicks;

import com.inmobi.commons.core.configs.h;

/**
 * Thread which sends click data to the server over HTTP
 */
public final class c$1 extends Thread {

    final c clickManager;
    final String clickUrl;
    final boolean trackable;
    public c$1(c clickPinger, String clickUrl, boolean trackable) {
        this.clickManager = clickPinger;
        this.clickUrl = clickUrl;
        this.trackable = trackable;
    }

    @Override
    public final void run() {
        // Any exception ends the thread quietly and is not reported.
        try {
            final h config = new h();
            com.inmobi.commons.core.configs.b.a().a(config, null);
            if (!config.f) {
                a clickData =
                        new a(clickUrl, trackable, false, c.j.a + 1);
                c.access$2600(clickManager, clickData);
            }
        } catch (Exception e) {
        }
    }
}
