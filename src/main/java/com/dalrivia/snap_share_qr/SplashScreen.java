/*
 * Shows the home_fragment layout and asks the user, through Dexter, for camera, contacts, fine
 * location and phone-call permissions. When the request finishes, or reports an error, it waits
 * splashDelay and then opens MainActivity with fade animations and closes itself. The main screen
 * opens whether or not the permissions were granted.
 */
package com.dalrivia.snap_share_qr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class SplashScreen extends Activity {
    /**
     * Milliseconds, as postDelayed takes them. The 3-second wait counts from the end of the
     * permission request, not from launch.
     */
    private static int splashDelay = 3000;

    private static final String TAG = SplashScreen.class.getSimpleName();

    /**
     * This method has the responsibility of request the available Permissions,
     * Should granted them
     */
    private void requestPermissions() {
        Log.i(TAG, "managePermissions");
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CALL_PHONE)
                .withListener(new MultiplePermissionsListener()  {

                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // The request goes on to the system, and the main screen opens once it is
                        // answered, whether permissions are granted, denied, or raise an error.
                        token.continuePermissionRequest();
                        Log.i(TAG,"Permission granted, num(s): "+permissions.size());
                    }

                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        startMainActivity();
                        // Logs whether every permission was granted; MainActivity starts either
                        // way.
                        Log.i(TAG,"Permission granted, num(s): "+report.areAllPermissionsGranted());

                    }
                })
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        Log.i(TAG,"Warn: "+ error.toString());
                        // Errors are logged and lead on to the main screen, as on the normal path.
                        startMainActivity();
                    }
                })
                .check();
    }

    protected void startMainActivity() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(SplashScreen.this, MainActivity.class);
                startActivity(i);
                // Called right after startActivity, so the fade applies to this switch of
                // activities.
                overridePendingTransition(R.anim.activityfadein, R.anim.splashfadeout);

                // close this activity
                finish();
            }
        }, splashDelay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.home_fragment);

        requestPermissions();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
   }
}
