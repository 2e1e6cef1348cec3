/*
 * Follows the same flow as c$1, but builds the a from clickUrl, the params map, val$c and c.j.a
 * plus one, and hands it to clickManager through c.access$2600. Unlike c$1, failures are reported
 * rather than dropped.
 */
package com.inmobi.rendering.clicks;

import com.inmobi.commons.core.configs.h;

import java.util.Map;

/**
 * Worker thread that pings a click URL with extra parameters
 */
final class c$2 extends Thread {

  final String clickUrl;
  final c clickManager;
  final Map params;
  final boolean val$c;

  c$2(c clickPinger, String clickUrl, Map params) {
    this.clickManager = clickPinger;
    this.clickUrl = clickUrl;
    this.params = params;
    // val$c is true for every instance; it fills the third argument of the a constructor.
    this.val$c = true;
  }

  @Override
  public final void run() {
    try {
      final h config = new h();
      com.inmobi.commons.core.configs.b.a().a(config, null);
      if (!config.f) {
        a clickData =
            new a(clickUrl, params, val$c, c.j.a + 1);
        c.access$2600(clickManager, clickData);
      }
    } catch (Exception e) {
      // A caught exception is wrapped in a com.inmobi.commons.core.d.b and passed to
      // com.inmobi.commons.core.d.c.a().a.
      com.inmobi.commons.core.d.c.a()
          .a(new com.inmobi.commons.core.d.b(e));
    }
  }
}
