/*
 * Opens the web tab of a launched MainActivity and checks, through Robolectric's shadow of its
 * WebView, which start page was loaded and that the refresh, back and forward buttons each reach
 * the WebView exactly once.
 */
package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    @Test
    public void webTabLoadsItsStartPageAndItsButtonsDriveTheWebView() {
        MainActivity activity = AppStart.launch().get();
        activity.selectTab(MainActivity.TabType.WEB);
        HistoryTest.idle();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);

        assertEquals("https://www.vendor.example/", web.getLastLoadedUrl());
        // The stop button is expected to be GONE, not merely invisible, once the start page has
        // been requested.
        assertEquals(View.GONE, activity.findViewById(R.id.btnStop).getVisibility());
        activity.findViewById(R.id.btnRefresh).performClick();
        assertEquals(1, web.getReloadInvocations());

        // Gives the shadow's history two entries before the back and forward buttons are clicked.
        web.pushEntryToHistory("https://www.vendor.example/");
        web.pushEntryToHistory("https://www.vendor.example/next");
        activity.findViewById(R.id.btnBack).performClick();
        assertEquals(1, web.getGoBackInvocations());
        activity.findViewById(R.id.btnForward).performClick();
        assertEquals(1, web.getGoForwardInvocations());
    }
}
