/*
 * Application class holding process-wide state. On creation it stores the application context
 * statically and makes a new ScanPayload in the public field data, which HistoryFragment reaches
 * through getApplication().
 */
package com.dalrivia.snap_share_qr;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

public class MainApplication extends MultiDexApplication {
    private static Context appContext;
    private String language;

    public ScanPayload data;
    protected void initData() {
        data = new ScanPayload();
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("MainApplication", "onCreate method called");

        appContext = getApplicationContext();
        // Runs after the context is stored, so data exists before any activity starts.
        initData();
    }

    @Override
    public void onTerminate() {
        Log.i("MainApplication", "onTerminate method called");
        super.onTerminate();
    }
}
