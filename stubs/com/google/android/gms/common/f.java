/*
 * Stand-in for Google Play services' availability check (a host program that no machine here
 * has), under the name MainActivity calls it by. The services count as available when the
 * platform's LocationManager has the GPS or the network provider enabled.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;

public final class f {
    /** The code for services that are there but turned off. */
    public static final int SERVICE_DISABLED = 3;

    private f() {
    }

    /** 0 when available, else SERVICE_DISABLED. */
    public static int a(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return 0;
        }
        return SERVICE_DISABLED;
    }

    /** A plain dialog naming the error code. */
    public static Dialog a(int code, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Location services are not available (code " + code + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
