/*
 * Checks the main screen reached after sign-in under Robolectric: the starting home fragment,
 * bottom bar and drawer navigation, home tiles, the Bluetooth and location prompts, the back-press
 * confirmation and the web page screen. setUp creates ann, sets her id on the WMSenseHub singleton
 * and her mail in the REGEDIT preferences, and turns Bluetooth on, so MainActivity starts as
 * signed in without the login screen. Tests take launched intents one at a time, and read the
 * fragment in flContent only after idling the main looper.
 */
package tic.sensecure;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import tic.sensecure.activity.FaqActivity;
import tic.sensecure.activity.HistoryListActivity;
import tic.sensecure.activity.LoginActivity;
import tic.sensecure.activity.MainActivity;
import tic.sensecure.activity.UserActivity;
import tic.sensecure.fragment.HomeFragment;
import tic.sensecure.fragment.MapFragment;
import tic.sensecure.fragment.MyLockFragment;
import tic.sensecure.fragment.SettingsFragment;
import tic.sensecure.skin.BluetoothView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen after a log in, its drawer, home tiles, web pages and settings. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private String userId;

    @Before
    public void setUp() {
        Phone.setUp(true);
        Phone.backend();
        userId = Phone.account("ann", "ann@example.com", "password1");
        // The drawer's access-code address is expected to contain this id.
        WMSenseHub.getInstance().setUserId(userId);
        Phone.app().getSharedPreferences("REGEDIT", 0).edit().putString("MAIL", "ann@example.com").apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Idles after start, so work posted during creation, such as the first fragment, has run
     * before any assertion.
     */
    private static MainActivity main() {
        MainActivity main = Phone.start(new Intent(Phone.app(), MainActivity.class));
        Phone.idle(0);
        return main;
    }

    /**
     * Idles first, so a pending fragment transaction from a click is applied before flContent is
     * read.
     */
    private static Fragment content(AppCompatActivity main) {
        Phone.idle(0);
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /**
     * The first text inside the Bluetooth bar, "Connect" or "Disconnect" in these tests.
     */
    private static String barTitle(Activity main) {
        return Phone.texts(main.findViewById(R.id.bluetooth_view)).get(0);
    }

    /**
     * Takes the next launched intent off Robolectric's queue, so each call sees a different
     * launch; fails when nothing was started.
     */
    private static Intent started(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void mainScreen() {
        MainActivity main = main();
        assertTrue(content(main) instanceof HomeFragment);
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon());
        // With Bluetooth on, the bar reads "Connect", its background is enabled and no prompt is
        // shown.
        assertEquals("Connect", barTitle(main));
        assertTrue(main.findViewById(R.id.bluetooth_bg).isEnabled());
        assertTrue(Phone.dialogTexts().isEmpty());

        BottomNavigationView bar = (BottomNavigationView) main.findViewById(R.id.bottom_bar);
        bar.setSelectedItemId(R.id.bottombar_lock);
        assertTrue(content(main) instanceof MyLockFragment);
        bar.setSelectedItemId(R.id.bottombar_place);
        assertTrue(content(main) instanceof MapFragment);
        bar.setSelectedItemId(R.id.bottombar_settings);
        assertTrue(content(main) instanceof SettingsFragment);
        // The settings page shows the hub's server name after a "Server: " prefix.
        assertTrue(Phone.texts(content(main).getView()).contains("Server: " + WMSenseHub.getInstance().getServerName()));
        bar.setSelectedItemId(R.id.bottombar_home);
        assertTrue(content(main) instanceof HomeFragment);

        main.findViewById(R.id.btn_faq).performClick();
        assertEquals("http://www.smartlock.example/faq.html", started(main).getStringExtra(FaqActivity.EXTRA_URL));

        // Back asks for confirmation: Cancel keeps the screen and OK finishes it.
        main.onBackPressed();
        Phone.clickDialogButton("Cancel");
        assertFalse(main.isFinishing());
        main.onBackPressed();
        Phone.clickDialogButton("OK");
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothAndLocationOffArePrompted() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With both GPS and Bluetooth off, the location prompt comes first; only after Back does
        // the Bluetooth prompt show.
        shadowOf((LocationManager) Phone.app().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = main();
        assertTrue(Phone.dialogTexts().contains("Turn On Location"));
        Phone.clickDialogButton("Back");
        assertTrue(Phone.dialogTexts().contains("Enable Bluetooth"));
        // While Bluetooth is off, the bar reads "Disconnect" and its background is disabled; OK
        // then requests Bluetooth to be enabled.
        assertEquals("Disconnect", barTitle(main));
        assertFalse(main.findViewById(R.id.bluetooth_bg).isEnabled());
        Phone.clickDialogButton("OK");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started(main).getAction());
    }

    @Test
    public void drawerItems() {
        MainActivity main = main();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nvView);
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Each row is a drawer item id, the activity it must start and the URL extra it must
        // carry, null where none is passed; the access-code page joins the server name with ann's
        // id.
        Object[][] items = {
                {R.id.lock_history, HistoryListActivity.class.getName(), null},
                {R.id.lock_myusers, UserActivity.class.getName(), null},
                {R.id.nav_help, FaqActivity.class.getName(), "http://www.smartlock.example/faq.html"},
                {R.id.tnc, FaqActivity.class.getName(), "http://www.smartlock.example/tnc.html"},
                {R.id.lock_purchase, FaqActivity.class.getName(), "http://www.smartlock.example/purchase.html"},
                {R.id.lock_access_code, FaqActivity.class.getName(),
                        WMSenseHub.getInstance().getServerName() + "/app/requestaccess.php?userid=" + userId},
        };
        for (Object[] item : items) {
            // Each item is chosen with the drawer open, and idling 1000 gives the drawer time to
            // close before that is checked.
            layout.openDrawer(Gravity.START);
            drawer.getMenu().performIdentifierAction((Integer) item[0], 0);
            Intent next = started(main);
            assertEquals(item[1], next.getComponent().getClassName());
            assertEquals(item[2], next.getStringExtra(FaqActivity.EXTRA_URL));
            Phone.idle(1000);
            assertFalse(layout.isDrawerOpen(Gravity.START));
        }
        drawer.getMenu().performIdentifierAction(R.id.lock_mylock, 0);
        assertTrue(content(main) instanceof MyLockFragment);
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertTrue(content(main) instanceof SettingsFragment);

        // Email opens a chooser wrapping a mail intent whose first recipient is the support
        // address.
        drawer.getMenu().performIdentifierAction(R.id.email_us, 0);
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@smartlock.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Signing out starts the login screen and finishes the main screen.
        drawer.getMenu().performIdentifierAction(R.id.sign_out, 0);
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeTiles() {
        MainActivity main = main();
        main.findViewById(R.id.frag_main_1).performClick();
        assertTrue(content(main) instanceof MyLockFragment);
        // Popping the back stack returns to the home fragment, so the remaining tiles can be
        // clicked.
        main.getSupportFragmentManager().popBackStackImmediate();
        main.findViewById(R.id.frag_main_2).performClick();
        assertEquals(HistoryListActivity.class.getName(), started(main).getComponent().getClassName());
        main.findViewById(R.id.frag_main_3).performClick();
        assertEquals(FaqActivity.class.getName(), started(main).getComponent().getClassName());
        // The fourth tile swaps in the map fragment instead of starting an activity.
        main.findViewById(R.id.frag_main_4).performClick();
        assertTrue(content(main) instanceof MapFragment);
    }

    @Test
    public void webPage() {
        FaqActivity faq = Phone.start(new Intent(Phone.app(), FaqActivity.class)
                .putExtra(FaqActivity.EXTRA_URL, "http://www.smartlock.example/faq.html"));
        // The page loads exactly the URL passed in EXTRA_URL, and the toolbar's up arrow,
        // delivered as android.R.id.home, finishes the screen.
        assertEquals("http://www.smartlock.example/faq.html", shadowOf((WebView) faq.findViewById(R.id.faq_webview)).getLastLoadedUrl());
        assertNotNull(((Toolbar) faq.findViewById(R.id.toolbar_faq)).getNavigationIcon());
        faq.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(faq.isFinishing());
    }
}
