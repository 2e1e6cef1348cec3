/*
 * Stand-in for the InMobi SDK (stubs/): the configuration component. Click pinging is on unless
 * the system property inmobi.clicks.disabled is "true".
 */
package com.inmobi.commons.core.configs;

public class b {

    private static final b instance = new b();

    public static b a() {
        return instance;
    }

    /** Fills the given configuration; the listener would hear of later updates, which never come here. */
    public void a(h config, Object listener) {
        config.f = Boolean.getBoolean("inmobi.clicks.disabled");
    }
}
