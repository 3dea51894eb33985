/*
 * Stand-in for Google Play services' connection result (a host program that no machine here has),
 * under the name MainActivity calls it by: the error code of a failed connection. The stand-in
 * has no resolution to offer for any code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class a_2 {
    private final int code;

    public a_2(int code) {
        this.code = code;
    }

    /** Whether the error has a resolution: never here. */
    public boolean a() {
        // Always false here; Play services answer true when the error carries a resolution intent.
        return false;
    }

    /** Starts the resolution; there is none to start. */
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for code " + code);
    }

    /** The error code. */
    public int c() {
        return code;
    }

    /** The error message. */
    public String e() {
        return "location services unavailable (code " + code + ")";
    }
}
