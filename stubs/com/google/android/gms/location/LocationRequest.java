/*
 * Stand-in for Google Play services' location request (a host program that no machine here has):
 * the interval, fastest interval and priority that MainActivity sets.
 */
package com.google.android.gms.location;

public class LocationRequest {
    long interval;
    long fastestInterval;
    int priority;

    public LocationRequest a(long interval) {
        // Unlike Play services, negative intervals pass here unchecked.
        this.interval = interval;
        return this;
    }

    public LocationRequest b(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }

    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }
}
