/* Stand-in for the InMobi SDK (stubs/): the click configuration the click threads read. */
package com.inmobi.commons.core.configs;

public class h {

    /** True when click pinging is switched off. */
    public boolean f;
}
