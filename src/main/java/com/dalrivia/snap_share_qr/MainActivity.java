/*
 * Hosts four action bar tabs (scan, history, settings, web). Each tab has a FragmentTabListener
 * that creates its fragment once and swaps it into the container given by getContainerId. onCreate
 * asks the user to turn on location if every provider is off, applies a saved language, builds the
 * tabs, checks Play services, prepares a location request and builds apiClient with this activity
 * registered as its callbacks. apiClient's b() and c() are called from onStart and onStop.
 * Location updates start from onResume or the a(Bundle) callback and stop in onPause, and the
 * latest fix is kept in the public location field. The static tabFragment and currentFragment are
 * shared with the fragments.
 */
package com.dalrivia.snap_share_qr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationRequest;
import com.dalrivia.snap_share_qr.b.PreferenceStore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity
        implements com.google.android.gms.common.api.f.b,
        com.google.android.gms.common.api.f.c, com.google.android.gms.location.d {

    private static final String TAG = MainActivity.class.getSimpleName();

    private Map<TabType, ActionBar.Tab> tabs;
    /**
     * Static, so the static FragmentTabListener can reach it. It is set by setTabFragment and
     * cleared when a tab is unselected.
     */
    private static ScanFragment tabFragment;

    /**
     * Public and static. Whichever fragment a caller stores here receives every onActivityResult
     * of this activity, whatever the request code.
     */
    public static Fragment currentFragment;

    private RelativeLayout scanTabView;

    private RelativeLayout historyTabView;

    private RelativeLayout settingsTabView;

    /**
     * Holds the most recent fix passed to a(Location); it stays null until the first update
     * arrives.
     */
    public Location location;
    boolean updatesEnabled = true;
    private LocationRequest locationRequest;
    private com.google.android.gms.common.api.f apiClient;

    /**
     * Wraps a ready-made Dialog so the fragment manager can show it. setDialog must be called
     * before show, because onCreateDialog only returns the stored instance.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private Dialog dialog = null;

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return this.dialog;
        }
    }

    /**
     * On API 14 and above the fragments go straight into the window content. On older versions the
     * support library's action bar content id is used instead.
     */
    public static int getContainerId() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return android.R.id.content;
        else
            return R.id.action_bar_activity_content;
    }

    /**
     * this class contains TabListener implementations for all Action Bar Tabs.
     * The selected/unselected tabs contain different fragments which are managed
     * by the corresponding FragmentTabListener class.
     */
    public static class FragmentTabListener<T extends Fragment>
            implements ActionBar.TabListener {

        private final Activity activity;

        private final Class<T> fragmentClass;
        private Fragment fragment;

        public FragmentTabListener(Activity activity, Class<T> cls) {
            this.activity = activity;
            this.fragmentClass = cls;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The fragment is created only on the first selection. Later selections reuse the same
            // instance, so its fields survive tab switches.
            if (fragment == null) {
                fragment = Fragment.instantiate(activity, fragmentClass.getName());
            }
            ft.replace(getContainerId(), fragment);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // When a ScanFragment has registered itself, its popBackStack is called and the
            // reference is cleared. Any exception is only logged, so the tab switch still goes
            // through.
            if(MainActivity.tabFragment != null) {
                try {
                    tabFragment.popBackStack();
                    tabFragment = null;
                }
                catch (Exception e) {
                    Log.w(TAG, "Error removing fragment: "+ e.getLocalizedMessage());
                }
            }
            // Removes the fragment; the listener keeps the instance, so reselection adds it again.
            ft.remove(fragment);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // nothing to do on reselection
        }
    }

    /**
     * Uses request code 9000, the same code as the resolution started in a(a_2). When no dialog is
     * returned for the code, nothing is shown.
     */
    private void showPlayServicesErrorDialog(int code) {

        Dialog errorDialog = com.google.android.gms.common.f.a(code,
                this, 9000);
        if (errorDialog != null) {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            errorFragment.show(getSupportFragmentManager(), "Location Updates");
        }
    }

    /**
     * Checks availability of playServices
     *
     * @return true if available, false otherwise
     */
    private boolean checkPlayServices() {
        int resultCode = com.google.android.gms.common.f.a(this);
        // Zero means the services are available; any other code shows the library's own error
        // dialog with request code 0, when it has one for the code.
        if (resultCode != 0) {
            Dialog errorDialog = com.google.android.gms.common.f.a(resultCode,
                    this, 0);
            if (errorDialog != null)
                errorDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Implementation of {@link com.google.android.gms.common.api.f.b}.
     */
    @Override
    public void a(int cause) {
        // Only logs the cause; location updates are not touched here.
        Log.i(TAG, "onConnectionSuspended: " + cause);
    }

    /**
     * Implementation of {@link com.google.android.gms.location.d}.
     */
    @Override
    public void a(Location location) {
        // Overwrites the stored location with each update; no earlier fix is kept.
        this.location = location;
        Log.i(TAG, "New location: "+ location.toString());
    }

    /**
     * Implementation of {@link com.google.android.gms.common.api.f.b}.
     */
    @Override
    public void a(Bundle connectionHint) {
        Log.i(TAG, "onConnected");
        // updatesEnabled is initialized to true in this class, so with it unchanged, connecting
        // starts updates.
        if(updatesEnabled)
            startLocationUpdates();
    }

    public void setScanTabView(RelativeLayout scanTabView) {
        this.scanTabView = scanTabView;
    }


    /**
     * Implementation of {@link com.google.android.gms.common.api.f.c}.
     */
    @Override
    public void a(com.google.android.gms.common.a_2 connectionResult) {
        Log.i(TAG, "onConnectionFailed: " + connectionResult.e());
        /*
         * Google Play services can resolve some errors it detects. If the error
         * has a resolution, try sending an Intent to start a Google Play
         * services activity that can resolve error.
         */
        if (connectionResult.a()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.a(
                        this,
                        9000);

            } catch (IntentSender.SendIntentException e) {
                // Log the error
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            /*
             * If no resolution is available, display a dialog to the
             * user with the error.
             */
            showPlayServicesErrorDialog(connectionResult.c());
        }
    }

    /**
     * Only SCAN, HISTORY, SETTINGS and WEB are put into the map in onCreate, so HOME looks up
     * null.
     */
    public void selectTab(TabType tab) {
        ActionBar.Tab selectedTab = tabs.get(tab);
        getSupportActionBar().selectTab(selectedTab);
    }

    public void setTabFragment(ScanFragment tabFragment) {
        MainActivity.tabFragment = tabFragment;
    }

    /**
     * Instantiates a new fragment on each call and adds the transaction to the back stack, so Back
     * returns to the fragment it replaced.
     */
    public void showFragment(Class cls) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = Fragment.instantiate(this, cls.getName());
        fragmentTransaction.replace(MainActivity.getContainerId(), fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    /**
     * Changes only this activity's resources, so strings read afterwards use the new language.
     * This is why onCreate calls it before building the tabs, whose labels come from those
     * resources.
     */
    public void setLanguage(String language) {
        Locale locale = new Locale(language);
        locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    public void setHistoryTabView(RelativeLayout historyTabView) {
        this.historyTabView = historyTabView;
    }

    public void setSettingsTabView(RelativeLayout settingsTabView) {
        this.settingsTabView = settingsTabView;
    }

    /**
     * Sets up the location request
     */
    protected void createLocationRequest() {
        // Must exist before apiClient connects, because startLocationUpdates passes this request
        // from the a(Bundle) callback.
        locationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        locationRequest.a(60000L);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        locationRequest.b(60000L);

        locationRequest.a(100);
    }

    /**
     * Looks tabs up by position 0 to 3, which matches the order onCreate adds scan, history,
     * settings and web. Each of those tabs needs a custom view holding the matching title id.
     * Called before the tabs exist, getTabAt has nothing to return.
     */
    public void setupTabIcons() {
        ActionBar.Tab scanTab = getSupportActionBar().getTabAt(0);
        View scanTabView  = scanTab.getCustomView();
        TextView scanTextView = (TextView)scanTabView.findViewById(R.id.scan_tab_icon_title);

        ActionBar.Tab historyTab = getSupportActionBar().getTabAt(1);
        View historyTabView  = historyTab.getCustomView();
        TextView historyTextView = (TextView)historyTabView.findViewById(R.id.history_tab_icon_title);

        ActionBar.Tab settingsTab = getSupportActionBar().getTabAt(2);
        View settingsTabView  = settingsTab.getCustomView();
        TextView settingsTextView = (TextView)settingsTabView.findViewById(R.id.settings_tab_icon_title);

        ActionBar.Tab webTab = getSupportActionBar().getTabAt(3);
        View webTabView  = webTab.getCustomView();
        TextView webTextView = (TextView)webTabView.findViewById(R.id.dalrivia_tab_icon_title);

        scanTextView.setText(PayloadUtils.getStringById(this, R.string.scan));
        historyTextView.setText(PayloadUtils.getStringById(this, R.string.history));
        settingsTextView.setText(PayloadUtils.getStringById(this, R.string.settings));
        webTextView.setText(PayloadUtils.getStringById(this, R.string.web));
    }

    /**
     * @desc This method gets called when on onPause() is invoking.
     */
    protected void stopLocationUpdates() {
        Log.i(TAG, "stopLocationUpdates");
        // Removes this activity as the listener only when apiClient.d() returns true; otherwise
        // nothing happens.
        if (apiClient.d()) {
            com.google.android.gms.location.e.b.a(apiClient, this);
            Log.i(TAG, "Location update stopped .......................");
        }
    }

    public void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        // The prompt appears only when both the GPS and the network provider are off; one enabled
        // provider is enough to skip it. The dialog cannot be dismissed by Back and is not shown
        // again when the user returns from settings.
        if (!gpsEnabled && !networkEnabled ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String enableGpsMessage = getString(R.string.enable_GPS);
            builder.setMessage(enableGpsMessage)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
            builder.setNegativeButton(getString(R.string.no_label), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * @desc This method gets called when on onResume() is invoking.
     */
    protected void startLocationUpdates() {
        Log.i(TAG, "startLocationUpdates");
        // The final argument to {@code requestLocationUpdates()} is a LocationListener
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            com.google.android.gms.location.e.b.a(apiClient, locationRequest, this);
            Log.i(TAG, "Location update started ..............: " );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(currentFragment != null) {
            // The super call runs first, and then the result is also passed on to the stored
            // fragment.
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_obsolete);

        checkLocationEnabled();

        PreferenceStore preferenceStore = new PreferenceStore();
        // An empty string, the default when nothing has been saved, leaves the system language in
        // place.
        String language = preferenceStore.load("Language", "", this);
        if(!language.equals(""))
            setLanguage(language);

        //setup action bar for tabs
        ActionBar ab = getSupportActionBar();
        // tab navigation mode
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayUseLogoEnabled(false);
        ab.setHomeButtonEnabled(false);
        ab.setDisplayShowCustomEnabled(true);

        tabs = new HashMap<>();

        // The first tab added becomes the selected one, so its listener places StartScanFragment
        // in the container as the activity starts.
        ActionBar.Tab tab = ab.newTab().setText(R.string.scan)
                    .setTabListener(new FragmentTabListener<>(MainActivity.this, StartScanFragment.class));
        // The view stored through setScanTabView is a separate inflation of the same layout, not
        // the instance set as the tab's custom view. The same holds for history and settings
        // below.
        setScanTabView((RelativeLayout) getLayoutInflater().inflate(R.layout.scan_tab_view, null));
        tab.setCustomView((RelativeLayout) getLayoutInflater().inflate(R.layout.scan_tab_view, null));

        ab.addTab(tab);
        tabs.put(TabType.SCAN, tab);

        ab.newTab().setText(R.string.history)
                .setTabListener(new FragmentTabListener<>(this, HistoryFragment.class));
        setHistoryTabView((RelativeLayout) getLayoutInflater().inflate(R.layout.history_tab_view, null));

        tab = ab.newTab().setText(R.string.history)
                .setTabListener(new FragmentTabListener<>(this, HistoryFragment.class));
        tab.setCustomView((RelativeLayout) getLayoutInflater().inflate(R.layout.history_tab_view, null));

        ab.addTab(tab);
        tabs.put(TabType.HISTORY, tab);

        ab.newTab().setText(R.string.settings)
                .setTabListener(new FragmentTabListener<>(this, SettingsFragment.class));
        setSettingsTabView((RelativeLayout) getLayoutInflater().inflate(R.layout.settings_tab_view, null));

        tab = ab.newTab().setText(R.string.settings)
                .setTabListener(new FragmentTabListener<>(this, SettingsFragment.class));
        tab.setCustomView((RelativeLayout) getLayoutInflater().inflate(R.layout.settings_tab_view, null));

        ab.addTab(tab);
        tabs.put(TabType.SETTINGS, tab);

        tab = ab.newTab().setText(R.string.web)
                .setTabListener(new FragmentTabListener<>(this, WebFragment.class));

        tab.setCustomView((RelativeLayout) getLayoutInflater().inflate(R.layout.web_tab_view, null));
        ab.addTab(tab);

        // The web tab gets no separate stored view, unlike the other three.
        tabs.put(TabType.WEB, tab);

        // Check if Google Play Services is available
        if (!checkPlayServices()) {
            Log.i(TAG, "isGooglePlayServicesAvailable FAIL");
        }

        createLocationRequest();

        // Built in onCreate so it exists before onStart calls b() on it. This activity is
        // registered as both the f.b and the f.c callback, which are the a(...) overloads above.
        apiClient = new com.google.android.gms.common.api.f.a_2(this)
                .a(com.google.android.gms.location.e.a)
                .a((com.google.android.gms.common.api.f.b) this)
                .a((com.google.android.gms.common.api.f.c) this)
                .b();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if user triggered a Back event
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Runs after super.onPause; it is guarded by apiClient.d() inside stopLocationUpdates.
        stopLocationUpdates();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // When apiClient.d() returns false here, updates are instead started later by the
        // a(Bundle) callback.
        if (apiClient.d()) {
            startLocationUpdates();
            Log.d(TAG, "Location update resumed .....................");
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        apiClient.b();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        apiClient.c();
    }

    /**
     * The map uses these as keys; HOME is never given a tab.
     */
    public enum TabType {
        HOME, SCAN, HISTORY, SETTINGS, WEB
    }
}
