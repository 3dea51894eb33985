/*
 * Launches the app through AppStart and checks that the resulting activity is MainActivity with
 * four tabs, that it started no further activity, and that the camera permission stands granted.
 */
package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainActivityOncePermissionsAreGranted() {
        MainActivity activity = AppStart.launch().get();

        assertEquals(MainActivity.class, activity.getClass());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(4, activity.getSupportActionBar().getTabCount());
        // Zero is PackageManager.PERMISSION_GRANTED, so this asserts the camera grant.
        assertTrue(RuntimeEnvironment.getApplication().checkSelfPermission(android.Manifest.permission.CAMERA) == 0);
    }
}
