/*
 * Launches the app through the manifest's launcher intent and checks what the first screen does
 * with Bluetooth LE and the location permission. Depending on the device, it opens the login
 * screen, shows an error and closes, asks again with a rationale, or sends the user to the app's
 * settings. Each test sets up the device itself and drives the screen through Phone.
 */
package tic.sensecure;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tic.sensecure.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started from the manifest's launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Activity launch() {
        Intent launcher = Phone.app().getPackageManager().getLaunchIntentForPackage("tic.sensecure");
        return Phone.start(launcher);
    }

    @Test
    public void grantedLocationOpensTheLoginScreen() {
        Phone.setUp(true);
        Activity splash = launch();
        // The screen moves on only after a delay, so 5 s of looper time is run.
        Phone.idle(5000);
        assertTrue(WMSenseHub.getState().isReady());
        Activity login = Phone.follow(splash);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noBluetoothLeShowsTheErrorAndCloses() {
        // Phone.setUp is not called, so the Bluetooth LE feature is absent while location is
        // granted.
        shadowOf(Phone.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Activity splash = launch();
        Phone.idle(5000);
        assertTrue(Phone.dialogTexts().contains("BLUETOOTH BLE NOT FOUND"));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        Phone.clickDialogButton("OK");
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedLocationWithRationaleAsksAgain() {
        Phone.setUp(false);
        Activity splash = launch();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, true);
        // The request code is passed as the test has it, and -1 is the denied result for the one
        // permission.
        splash.onRequestPermissionsResult(255, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        Phone.idle(0);
        assertTrue(Phone.dialogTexts().contains("Access to Location Permission"));
        Phone.clickDialogButton("Cancel");
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedBeforeLeadsToTheAppSettings() {
        Phone.setUp(false);
        // A stored true under the permission's name makes the screen skip the request and show the
        // settings dialog at once.
        Phone.app().getSharedPreferences("REGEDIT", 0).edit().putBoolean(android.Manifest.permission.ACCESS_FINE_LOCATION, true).apply();
        Activity splash = launch();
        assertTrue(Phone.dialogTexts().contains("This app needs Location permission to locate locks"));
        Phone.clickDialogButton("Grant");
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Permission is granted before the result and resume arrive, as if the user turned it on
        // in settings.
        shadowOf(Phone.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // back from the settings: the result comes in, then the screen resumes
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Phone.resume(splash);
        Phone.idle(5000);
        assertEquals(LoginActivity.class, Phone.follow(splash).getClass());
        // the login screen opens once, later resumes open nothing more
        assertEquals(settings.getAction(), shadowOf(splash).getNextStartedActivity().getAction());
        // Resuming again after the login screen was taken must start nothing further.
        Phone.resume(splash);
        Phone.idle(5000);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
