package com.dalrivia.snap_share_qr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start. Robolectric is its host here, and this class does the host's part and no more:
 * it starts SplashScreen as the launcher would, starts the permission screen that Dexter opens and
 * taps Allow there as a user would, with the splash paused behind it and resumed after, lets the
 * splash delay pass, starts the MainActivity that SplashScreen opened and writes a PNG of that
 * screen to target/start.png.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the app from its launcher activity and returns the main screen it opens. */
    public static ActivityController<MainActivity> launch() {
        // The launch intent is resolved from the manifest, as the launcher would resolve it, so
        // the activity built here is whichever one the manifest marks as its launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start and resume, so SplashScreen has already asked Dexter for
        // permissions when it returns.
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup();

        // Robolectric queues started intents and starts nothing, so the permission screen's intent
        // is read here and built as an activity of its own.
        Intent permissionScreen = shadowOf(splash.get()).getNextStartedActivity();
        // The permission screen covers the splash, so the splash is paused before that screen
        // starts and resumed after it.
        splash.pause();
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, permissionScreen).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter.get()).getLastRequestedPermission();
        // Null when nothing was asked; then no permission result is delivered.
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            dexter.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Cleared so the intent read after the delay is the one SplashScreen starts, not one
        // queued during the permission step.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        splash.resume();
        // This must be at least the splash delay; otherwise no MainActivity intent is queued yet
        // and main is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        // Posted work such as fragment transactions and layout runs first, so the decor view has
        // its size; createBitmap throws on a width or height of 0.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main screen is in " + png.getAbsolutePath());
    }
}
