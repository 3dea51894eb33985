/*
 * Hosts an in-app browser: a WebView with JavaScript, built-in zoom and a wide viewport that loads
 * a fixed start address. Refresh, back and forward buttons sit beside a stop button that starts
 * hidden. Each onResume replaces the address with the non-null value returned by the application's
 * getLanguage and loads it, so after a resume the page shown comes from MainApplication instead of
 * the start address.
 */
package com.dalrivia.snap_share_qr;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class WebFragment extends Fragment {

    private WebView webView;
    private Button btnRefresh;
    private Button btnBack;
    private Button btnForward;
    private Button btnStop;
    private String url;

    private void loadPage(String url) {
        webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.web_fragment, container, false);

        // Configuring the webview
        webView = result.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // With LOAD_CACHE_ELSE_NETWORK, a cached copy is used even if it has expired, and the
        // network is used only when no copy exists.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Because AppWebViewClient returns false from shouldOverrideUrlLoading, the WebView opens
        // tapped links itself.
        webView.setWebViewClient(new AppWebViewClient());

        // Loading the start page
        url = "https://www.vendor.example/";

        // onResume runs after onCreateView, so this page can be replaced right away when
        // getLanguage returns a value.
        webView.loadUrl(url);

        btnRefresh = result.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();

            }
        });

        btnBack = result.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check means a tap at either end of the history does nothing.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        btnForward = result.findViewById(R.id.btnForward);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        btnStop = result.findViewById(R.id.btnStop);
        // The button is hidden here, so its listener only runs if something makes it visible
        // again.
        btnStop.setVisibility(View.GONE);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clearCache(true) also removes disk-cached files, so a later load cannot be
                // served from the cache set up above.
                webView.clearCache(true);
                webView.stopLoading();
                webView.clearCache(true);
            }
        });

        return result;
    }


    private class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null value leaves the current url and page as they are.
        String newLocation =  ((MainApplication) getActivity().getApplication()).getLanguage();
        if (newLocation != null) {
            url = newLocation;
            loadPage(url);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
