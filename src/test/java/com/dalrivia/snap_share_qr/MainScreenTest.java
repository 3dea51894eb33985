/*
 * Tests MainActivity's four action-bar tabs: each tab's title and the fragment it puts in the
 * container. Also checks that the home logo opens ScanFragment and that Back returns to
 * StartScanFragment. Tab changes happen through fragment transactions, so shownFragment idles the
 * main looper before reading the container.
 */
package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs pending main-looper work first, so that a just-requested fragment replacement is
     * committed before the lookup.
     */
    private static Fragment shownFragment(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(MainActivity.getContainerId());
    }

    private static String[] tabTitles(MainActivity activity) {
        // The title ids are listed in tab order, so ids[i] must belong to tab i. The activity must
        // not have more tabs than this array has entries.
        int[] ids = {R.id.scan_tab_icon_title, R.id.history_tab_icon_title, R.id.settings_tab_icon_title,
                R.id.dalrivia_tab_icon_title};
        ActionBar bar = activity.getSupportActionBar();
        String[] titles = new String[bar.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) bar.getTabAt(i).getCustomView().findViewById(ids[i])).getText().toString();
        }
        return titles;
    }

    @Test
    public void fourTabsShowTheirTitlesAndTheirFragments() {
        MainActivity activity = AppStart.launch().get();
        String[] expected = {activity.getString(R.string.scan), activity.getString(R.string.history),
                activity.getString(R.string.settings), activity.getString(R.string.web)};

        assertEquals(String.join(",", expected), String.join(",", tabTitles(activity)));
        // Calling setupTabIcons a second time must leave the same four titles.
        activity.setupTabIcons();
        assertEquals(String.join(",", expected), String.join(",", tabTitles(activity)));

        assertTrue(shownFragment(activity) instanceof StartScanFragment);
        activity.selectTab(MainActivity.TabType.HISTORY);
        assertTrue(shownFragment(activity) instanceof HistoryFragment);
        activity.selectTab(MainActivity.TabType.SETTINGS);
        assertTrue(shownFragment(activity) instanceof SettingsFragment);
        activity.selectTab(MainActivity.TabType.WEB);
        assertTrue(shownFragment(activity) instanceof WebFragment);
        // Returning to SCAN shows StartScanFragment, the start screen, and not ScanFragment.
        activity.selectTab(MainActivity.TabType.SCAN);
        assertTrue(shownFragment(activity) instanceof StartScanFragment);
    }

    @Test
    public void logoOpensTheScannerAndBackReturns() {
        MainActivity activity = AppStart.launch().get();

        activity.findViewById(R.id.home_logo).performClick();
        assertTrue(shownFragment(activity) instanceof ScanFragment);

        // Both halves of a Back key press are sent, down and then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shownFragment(activity) instanceof StartScanFragment);
    }
}
