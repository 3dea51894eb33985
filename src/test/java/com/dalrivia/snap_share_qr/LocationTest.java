/*
 * Tests how MainActivity uses location. The activity registers a GPS listener while it is resumed
 * and removes it on pause, and stores each fix in its location field. It asks to turn location on
 * when the GPS and network providers are both off, and shows error dialogs when
 * com.google.android.gms.common.f is set to answer SERVICE_DISABLED. Fixes are fed in and
 * providers switched on or off through Robolectric's ShadowLocationManager. The app is started
 * with AppStart.launch, and HistoryTest.idle lets posted work run.
 */
package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static ShadowLocationManager locationManager() {
        // Returns the shadow of the application's LocationManager, through which the tests count
        // listeners, simulate fixes and switch providers.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static boolean connected(MainActivity activity) throws Exception {
        // The activity's apiClient field is private, so it is read through reflection. The helper
        // returns d() of that object; the test expects true while the activity is resumed and
        // false after it stops.
        java.lang.reflect.Field client = MainActivity.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        return ((com.google.android.gms.common.api.f) client.get(activity)).d();
    }

    @Test
    public void updatesFollowTheActivityAndEachFixIsKept() throws Exception {
        ActivityController<MainActivity> controller = AppStart.launch();
        HistoryTest.idle();
        MainActivity activity = controller.get();
        // After launch, exactly one listener is registered on the GPS provider.
        assertEquals(1, locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.1);
        // simulateLocation hands the fix to the registered listeners, and idle lets that delivery
        // run before the latitude is read.
        locationManager().simulateLocation(fix);
        HistoryTest.idle();
        assertEquals(45.1, activity.location.getLatitude(), 0);

        // Pause removes the listener. Resume adds it back once, and no duplicate appears.
        controller.pause();
        assertEquals(0, locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        controller.resume();
        assertEquals(1, locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(connected(activity));
        controller.pause().stop();
        assertFalse(connected(activity));
    }

    @Test
    public void withLocationOffTheAppAsksToTurnItOnAndShowsNoServicesError() {
        // Both providers are turned off before launch, so that the activity's startup check finds
        // location unavailable.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = AppStart.launch().get();
        HistoryTest.idle();

        // Exactly one dialog is shown. Its positive button starts the system location settings
        // screen.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog enable = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.enable_GPS), String.valueOf(shadowOf(enable).getMessage()));
        enable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HistoryTest.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutTheServicesTheAppShowsTheirError() {
        // setAnswer changes static state shared by every test, so the finally block sets it back
        // to 0 even when an assertion fails.
        com.google.android.gms.common.f.setAnswer(com.google.android.gms.common.f.SERVICE_DISABLED);
        try {
            MainActivity activity = AppStart.launch().get();
            HistoryTest.idle();

            // Counts the shown dialogs whose message contains "code 3" and expects two. A
            // DialogFragment tagged "Location Updates" must also be showing.
            int errors = 0;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains("code 3")) errors++;
            }
            assertEquals(2, errors);
            DialogFragment errorFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Location Updates");
            assertTrue(errorFragment.getDialog().isShowing());
        } finally {
            com.google.android.gms.common.f.setAnswer(0);
        }
    }
}
