/*
 * Controls start-up: it stops with an error if the device lacks Bluetooth LE, then obtains fine
 * location permission before starting a scan. Once the hub reports ready, it opens LoginActivity.
 * requestLocationPermission is the central step and is re-entered from the permission callback,
 * onActivityResult and onPostResume until permission is granted or the user cancels, which
 * finishes the activity. A preference keyed by the permission name records that the user was asked
 * before. returningFromSettings marks a trip to the system app-settings screen so the check runs
 * again when the user comes back.
 */
package tic.sensecure.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.crypto.AppUtils;

public class SplashActivity extends AppCompatActivity {

    private WMSenseHub senseHub;
    private String[] permissions;
    private SharedPreferences preferences;
    /**
     * This flag is set only just before opening app settings. onActivityResult and onPostResume
     * each clear it before acting, so a single return is handled once.
     */
    private boolean returningFromSettings;

    public SplashActivity() {
        super();
        // The hub is used by openLoginAfterDelay to start scanning, while readiness is read
        // separately through the static WMSenseHub.getState().
        senseHub = WMSenseHub.getInstance();
        returningFromSettings = false;
    }

    /**
     * Posting through runOnUiThread lets this be called from any thread. The dialog cannot be
     * cancelled, so OK, which finishes the activity, is the only way out.
     */
    private void showErrorDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SplashActivity.this, R.style.MyAlertDialogStyle)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    private void openLoginAfterDelay() {
        // Scanning starts at once, and the hub state is checked a single time 2500 ms later. Only
        // if it is ready then does LoginActivity open a further 2000 ms later, 4500 ms in total.
        // If it is not ready, nothing is rescheduled and the splash stays on screen. Handler()
        // binds to the calling thread's looper, and every caller here runs on the main thread.
        senseHub.setScanning(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WMSenseHub.getState().isReady()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                            finish();
                        }
                    }, 2000);
                }
            }
        }, 2500);
    }

    @TargetApi(23)
    private void requestLocationPermission() {
        // When the permission is missing there are three paths: explain and ask again if the
        // system allows a rationale, request directly if it was never asked, or offer the settings
        // screen.
        if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(permissions[0])) {
                new AlertDialog.Builder(SplashActivity.this, R.style.MyAlertDialogStyle)
                        .setTitle("Access to Location Permission")
                        .setMessage("This app needs Location permission to locate locks")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Request code 255 routes the user's answer to
                                // onRequestPermissionsResult.
                                requestPermissions(permissions, 255);
                            }
                        })
                        .create()
                        .show();
            } else {
                if (!preferences.getBoolean(permissions[0], false)) {
                    requestPermissions(permissions, 255);
                } else {
                    // Asked before and no rationale allowed: the user has to grant it in the app settings
                    new AlertDialog.Builder(SplashActivity.this, R.style.MyAlertDialogStyle)
                            .setTitle("Access to Location Permission")
                            .setMessage("This app needs Location permission to locate locks")
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    returningFromSettings = true;
                                    // Request code 152 is the one onActivityResult checks for.
                                    startActivityForResult(
                                            new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                                    .setData(Uri.fromParts("package", getPackageName(), null)), 152);
                                }
                            })
                            .create()
                            .show();
                }
            }
            // Remember that the permission has been asked for once
            preferences.edit().putBoolean(permissions[0], true).apply();
        } else {
            // Permission is already granted, so this goes straight to scanning and the delayed
            // login.
            openLoginAfterDelay();
        }
    }

    @Override
    @TargetApi(23)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android calls onActivityResult before onResume, so this branch normally clears
        // returningFromSettings first. The onPostResume check then does nothing, which stops the
        // flow from running twice.
        if (requestCode == 152) {
            returningFromSettings = false;
            if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openLoginAfterDelay();
            } else {
                // Permission is still missing, so the whole decision runs again and the user sees
                // one of the dialogs once more.
                requestLocationPermission();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Returning here leaves preferences and permissions null, and no method that reads them is
        // reached on this path, since returningFromSettings stays false.
        if (!AppUtils.hasBluetoothLe(this)) {
            // the screen closes when the user has read the error, and nothing else starts
            showErrorDialog("BLUETOOTH BLE NOT FOUND", "THIS DEVICE DOES NOT SUPPORT BLUETOOTH BLE!");
            return;
        }
        preferences = getSharedPreferences("REGEDIT", Context.MODE_PRIVATE);

        // Only one permission is requested, and every check elsewhere reads permissions[0].
        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        requestLocationPermission();
    }

    @Override
    @TargetApi(23)
    protected void onPostResume() {
        super.onPostResume();
        // This catches a return from settings that onActivityResult did not handle, making the
        // same choice: continue if granted, otherwise ask again.
        if (returningFromSettings) {
            returningFromSettings = false;
            if (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openLoginAfterDelay();
            } else {
                requestLocationPermission();
            }
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 255: {
                // An empty result (cancelled request) counts as denied
                boolean permit = false;
                // permit ends true only when the array is non-empty and every entry is granted.
                // For example, [GRANTED] gives true, [GRANTED, DENIED] gives false, and [] leaves
                // it false.
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        permit = false;
                        break;
                    }
                    permit = true;
                }
                if (permit)
                    openLoginAfterDelay();
                else {
                    // this.permissions is the field, not the callback parameter of the same name.
                    // If the system still allows a rationale the user is asked again; otherwise
                    // the activity simply finishes.
                    if (shouldShowRequestPermissionRationale(this.permissions[0])) {
                        new AlertDialog.Builder(SplashActivity.this, R.style.MyAlertDialogStyle)
                                .setTitle("Access to Location Permission")
                                .setMessage("This app needs Location permission to locate locks")
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        requestPermissions(SplashActivity.this.permissions, 255);
                                    }
                                })
                                .create()
                                .show();
                    } else finish();
                }
                break;
            }
        }
    }
}
