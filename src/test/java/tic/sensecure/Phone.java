/*
 * Drives the app under Robolectric as a user would and seeds the Backend the app talks to. Tests
 * call setUp for device features and permissions, then backend to empty the database and point
 * both the stored server name and WMSenseHub at it. They then call account, lock and share to
 * insert rows, and signIn before starting screens. Screens started through start keep their
 * ActivityController in controllers, so resume can move them through the lifecycle. idle, waitFor
 * and runUntil run the main looper so posted work and backend replies land, and the dialog helpers
 * read and click whatever dialog is on top.
 */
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

    /**
     * Created on the first call to backend() and kept for the whole JVM, so later tests reuse it
     * after clear().
     */
    private static Backend backend;
    /**
     * Identity keys tie each started activity to its own controller regardless of how Activity
     * equality behaves. resume looks its screen up here, so only screens made by start can be
     * resumed.
     */
    private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.IdentityHashMap<>();

    /** The user comes back to a screen: it pauses and resumes. */
    public static void resume(Activity screen) {
        controllers.get(screen).pause().resume();
        idle(0);
    }

    /** Runs the phone, time passing, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        // Each round moves the looper clock 50 ms and sleeps 5 ms of real time, so a condition
        // gets 1200 rounds, about 60 s of looper time, before the test fails. Unlike waitFor,
        // looper time passes here, so delayed posts come due.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1200);
            idle(50);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The backend stand-in, emptied once the calls of earlier tests are done and their replies dropped, with the app pointed at it. */
    public static Backend backend() {
        try {
            java.util.concurrent.CountDownLatch earlierCallsDone = new java.util.concurrent.CountDownLatch(1);
            // The serial executor runs tasks one at a time in order, so this count-down runs only
            // after every AsyncTask queued by an earlier test has run. The wait gives up after 30
            // s and carries on.
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(earlierCallsDone::countDown);
            earlierCallsDone.await(30, java.util.concurrent.TimeUnit.SECONDS);
            // Resetting the main queue drops replies those tasks posted, so they cannot land in
            // this test's screens.
            shadowOf(Looper.getMainLooper().getQueue()).reset();
            if (backend == null) {
                backend = new Backend(0);
            }
            backend.clear();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The server address goes both into the REGEDIT preferences and onto the WMSenseHub
        // instance, so code reading either place sees it.
        app().getSharedPreferences("REGEDIT", 0).edit().putString("SERVERNAME", backend.url()).apply();
        WMSenseHub.getInstance().setServerName(backend.url());
        return backend;
    }

    /** Registers an account on the backend and returns its id. */
    public static String account(String name, String email, String password) {
        try {
            // The stored password is AppUtils.md5 of the given one. The id is read back by email,
            // taking the first row, so emails are expected to be distinct.
            backend.update("INSERT INTO `User` (username, email, password) VALUES (?, ?, ?)", name, email, AppUtils.md5(password));
            return backend.rows("SELECT user_id FROM `User` WHERE email = ?", email).get(0).get("user_id");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a lock on the backend and returns its id. */
    public static String lock(String name, String serial, String mac, String status, String icon, String battery,
                              String ownerId, double lat, double lng) {
        try {
            backend.update("INSERT INTO `Lock` (lock_name, lock_sno, mac_address, status, icon, battery, owner_id, geo_lat, geo_lng)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", name, serial, mac, status, icon, battery, ownerId, lat, lng);
            // The id is looked up by serial, so each lock in a test needs its own serial.
            return backend.rows("SELECT lock_id FROM `Lock` WHERE lock_sno = ?", serial).get(0).get("lock_id");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Adds a FriendList row giving friendId access to lockId. The tests show permission 1 as a
     * user switch that is on and 0 as one that is off.
     */
    public static void share(String lockId, String friendId, int permission) {
        try {
            backend.update("INSERT INTO `FriendList` (lock_id, friend_id, permission) VALUES (?, ?, ?)", lockId, friendId, permission);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs the account in as the login screen does, with the phone's location tracked as after the start. */
    public static void signIn(String userId, String email) {
        // Sets the same id on WMSenseHub and in preferences and turns scanning on, which is the
        // state screens find after login.
        WMSenseHub.getInstance().setUserId(userId);
        app().getSharedPreferences("REGEDIT", 0).edit().putString("ID", userId).putString("MAIL", email).apply();
        WMSenseHub.getInstance().setScanning(true);
    }

    /** Gives the phone a location fix. */
    public static void locate(double lat, double lng) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The reading carries the current time, and idle(0) then delivers it to listeners already
        // registered.
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(0);
    }

    /** Opens My locks from the main screen's bottom bar and waits for its list. */
    public static tic.sensecure.activity.MainActivity myLocks(int expected) {
        // Bluetooth is switched on before the main screen starts.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tic.sensecure.activity.MainActivity main = start(new Intent(app(), tic.sensecure.activity.MainActivity.class));
        ((android.support.design.widget.BottomNavigationView) main.findViewById(R.id.bottom_bar)).setSelectedItemId(R.id.bottombar_lock);
        waitForCards(main, expected);
        return main;
    }

    public static android.support.v7.widget.RecyclerView waitForCards(Activity screen, int expected) {
        idle(0);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.mylock_rc);
        // Blocks until the adapter reports the expected count. The adapter must already be set, or
        // the condition throws.
        waitFor(() -> list.getAdapter().getItemCount() == expected);
        return list;
    }

    /** The card at a position of a list, laid out. */
    public static View card(android.support.v7.widget.RecyclerView list, int position) {
        // Without a measure and layout pass the list has bound no view holders and the lookup
        // returns null. With 4000 px of height, only positions that fit are found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Takes the phone off the network, or back on. */
    public static void online(boolean online) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network; offline means no active network at all.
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
            // The intent must name its component class. The class is loaded by that name, and
            // setup() takes the screen through create, start and resume before it is returned.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            T activity = controller.setup().get();
            controllers.put(activity, controller);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows the screen that the given one started last. */
    public static <T extends Activity> T follow(Activity from) {
        // Taking the next started intent removes it from the record, so a second call sees a
        // different start or none.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started from " + from, next != null);
        return start(next);
    }

    /** Runs the main thread for the given time. */
    public static void idle(long millis) {
        // idleFor advances the looper clock by the given time and runs everything that falls due;
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, as replies from the backend come in. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is 20 s of real time. The looper clock does not advance, so delayed posts do
        // not come due, while the 20 ms sleeps let background threads deliver replies.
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
        // A last idle runs whatever the awaited change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All texts a view tree shows. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only shown text views count, in depth-first order, so hidden labels are left out and
        // buttons, being text views, are included.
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
        // Searching from the newest shown dialog backwards skips dialogs already dismissed.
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
        // Idling first lets a dialog posted by the last action show. The text match ignores case
        // and takes the first matching text view in depth-first order; with no dialog on top, the
        // lookup throws.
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
