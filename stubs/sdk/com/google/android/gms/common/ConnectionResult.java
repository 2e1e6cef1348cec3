/* Stand-in for Google Play services (stubs/): the result of a failed connection. */
package com.google.android.gms.common;

public class ConnectionResult {
}
