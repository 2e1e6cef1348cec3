/* Stand-in for the InMobi SDK (stubs/): an error event for the telemetry component. */
package com.inmobi.commons.core.d;

public class b {

    final Exception error;

    public b(Exception error) {
        this.error = error;
    }
}
