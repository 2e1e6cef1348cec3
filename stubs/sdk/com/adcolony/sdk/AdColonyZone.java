/* Stand-in for AdColony (stubs/): the zone of a request that was not filled. */
package com.adcolony.sdk;

public class AdColonyZone {
}
