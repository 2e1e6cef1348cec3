/* Stand-in for the InMobi SDK (stubs/): a click to ping. */
package com.inmobi.rendering.clicks;

import java.util.Collections;
import java.util.Map;

final class a {

    /** The URL to ping. */
    final String b;
    /** Extra request headers. */
    final Map<?, ?> headers;
    final int attempts;

    a(String url, boolean trackable, boolean inWebView, int attempts) {
        this(url, Collections.emptyMap(), inWebView, attempts);
    }

    a(String url, Map<?, ?> headers, boolean inWebView, int attempts) {
        this.b = url;
        this.headers = headers;
        this.attempts = attempts;
    }
}
