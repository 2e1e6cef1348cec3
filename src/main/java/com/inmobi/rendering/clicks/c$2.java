package com.inmobi.rendering.clicks;

import com.inmobi.commons.core.configs.h;

import java.util.Map;

/**
 * Worker thread that pings a click URL with extra parameters
 */
final class c$2 extends Thread {

  final String val$a;
  final c this$0;
  final Map val$b;
  final boolean val$c;

  c$2(c clickPinger, String clickUrl, Map params) {
    this.this$0 = clickPinger;
    this.val$a = clickUrl;
    this.val$b = params;
    this.val$c = true;
  }

  @Override
  public final void run() {
    try {
      final h config = new h();
      com.inmobi.commons.core.configs.b.a().a(config, null);
      if (!config.f) {
        a clickData =
            new a(val$a, val$b, val$c, c.j.a + 1);
        String tag = c.a_4;
        new StringBuilder("Received click (").append(clickData.b)
            .append(") for pinging over HTTP");
        c.access$2600(this$0, clickData);
      }
    } catch (Exception e) {
      String tag = c.a_4;
      new StringBuilder("SDK encountered unexpected error in pinging click; ").append(e.getMessage());
      com.inmobi.commons.core.d.c.a()
          .a(new com.inmobi.commons.core.d.b(e));
    }
  }
}
