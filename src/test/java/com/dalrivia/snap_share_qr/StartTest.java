package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertEquals(4, activity.getSupportActionBar().getTabCount());
        assertTrue(RuntimeEnvironment.getApplication().checkSelfPermission(android.Manifest.permission.CAMERA) == 0);
    }
}
