/*
 * Stand-in for Google Play services' availability check (a host program that no machine here
 * has), under the name MainActivity calls it by. The services count as available, as on a device
 * that has them; only a test's own call to setAnswer makes them answer otherwise.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class f {
    /** The code for services that are there but turned off. */
    public static final int SERVICE_DISABLED = 3;

    /** The code that a(Context) answers: 0, available, unless a test has set another. */
    private static int answer = 0;

    private f() {
    }

    /** For tests only: makes a(Context) answer the code, SERVICE_DISABLED say, or 0 again. */
    public static void setAnswer(int code) {
        answer = code;
    }

    /** 0 when available, else the code a test has set. */
    public static int a(Context context) {
        // Ignores the context; the real check inspects the device's installed services.
        return answer;
    }

    /** A plain dialog naming the error code. */
    public static Dialog a(int code, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Location services are not available (code " + code + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
