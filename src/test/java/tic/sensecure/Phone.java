package tic.sensecure;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Backend;
import tic.sensecure.crypto.AppUtils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone the tests run the app on: Bluetooth LE, location granted, screens and dialogs read as a user sees them. */
public class Phone {

    private static Backend backend;

    /** The backend stand-in, emptied, with the app pointed at it. */
    public static Backend backend() {
        try {
            if (backend == null) {
                backend = new Backend(0);
            }
            backend.clear();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        app().getSharedPreferences("REGEDIT", 0).edit().putString("SERVERNAME", backend.url()).apply();
        WMSenseHub.getInstance().setServerName(backend.url());
        return backend;
    }

    /** Registers an account on the backend and returns its id. */
    public static String account(String name, String email, String password) {
        try {
            backend.update("INSERT INTO `User` (username, email, password) VALUES (?, ?, ?)", name, email, AppUtils.md5(password));
            return backend.rows("SELECT user_id FROM `User` WHERE email = ?", email).get(0).get("user_id");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Takes the phone off the network, or back on. */
    public static void online(boolean online) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with Bluetooth LE and, if granted, the location permission. */
    public static void setUp(boolean locationGranted) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (locationGranted) {
            shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /** Starts the screen the intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows the screen that the given one started last. */
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started from " + from, next != null);
        return start(next);
    }

    /** Runs the main thread for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, as replies from the backend come in. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All texts a view tree shows. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The dialog showing on top, if any. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The texts of the dialog on top, or an empty list if none shows. */
    public static List<String> dialogTexts() {
        Dialog dialog = dialog();
        return dialog == null ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the dialog's button that shows the given text. */
    public static void clickDialogButton(String text) {
        idle(0);
        View button = find(dialog().getWindow().getDecorView(), text);
        assertTrue("no button " + text, button != null);
        button.performClick();
        idle(0);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
