/*
 * Stand-in for Google Play services' location services (a host program that no machine here has),
 * under the name MainActivity calls them by: e.a names the API for the client's builder, and
 * e.b asks the platform's LocationManager for updates and hands each fix to the app's listener.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.f;

import java.util.HashMap;
import java.util.Map;

public final class e {
    /** The location API, added to the client by its builder. */
    public static final Object a = new Object();

    /** The fused location provider. */
    public static final FusedLocationApi b = new FusedLocationApi();

    private e() {
    }

    public static final class FusedLocationApi {
        private final Map<d, LocationListener> listeners = new HashMap<>();

        /** Requests updates: GPS for priority 100 (high accuracy), else the network provider. */
        public void a(f client, LocationRequest request, final d listener) {
            // No connection check here; the real API throws IllegalStateException for an
            // unconnected client.
            a(client, listener);
            LocationListener platformListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.a(location);
                }
            };
            listeners.put(listener, platformListener);
            // Fastest interval is ignored; the real fused provider does not map priority to one
            // platform provider.
            String provider = request.priority == 100
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            manager(client).requestLocationUpdates(provider, request.interval, 0, platformListener,
                    Looper.getMainLooper());
        }

        /** Removes the listener's updates. */
        public void a(f client, d listener) {
            LocationListener platformListener = listeners.remove(listener);
            if (platformListener != null) {
                manager(client).removeUpdates(platformListener);
            }
        }

        private static LocationManager manager(f client) {
            return (LocationManager) client.context.getSystemService(android.content.Context.LOCATION_SERVICE);
        }
    }
}
