/*
 * Stand-in for Google Play services' location listener (a host program that no machine here has),
 * under the name MainActivity implements it by.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface d {
    void a(Location location);
}
