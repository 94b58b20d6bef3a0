/*
 * Hosts the main screen: a content frame, flContent, whose fragment is swapped by a bottom bar or
 * a navigation drawer, a toolbar carrying the drawer toggle, and a Bluetooth status view. onCreate
 * builds these and shows HomeFragment on a fresh start. onResume rechecks Bluetooth and GPS each
 * time the activity returns to the foreground, so the status view tracks changes made in system
 * screens. Drawer items either replace the fragment, open other activities (several are
 * FaqActivity pages given a URL), or sign out to LoginActivity. The server name and user id it
 * reads from the hub are those LoginActivity set.
 */
package tic.sensecure.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.crypto.AppUtils;
import tic.sensecure.fragment.HomeFragment;
import tic.sensecure.fragment.MapFragment;
import tic.sensecure.fragment.MyLockFragment;
import tic.sensecure.fragment.SettingsFragment;
import tic.sensecure.skin.BluetoothView;

public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    /**
     * Created in onCreate and used by onOptionsItemSelected, so menu handling depends on onCreate
     * having run.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Null when the system gives no BluetoothManager.
     */
    private BluetoothAdapter bluetoothAdapter;
    private Toolbar toolbar;
    private BluetoothView bluetoothView;
    /**
     * Singleton holding the server name and user id set at login.
     */
    private WMSenseHub hub = WMSenseHub.getInstance();

    private void setupBottomBar(BottomNavigationView bottomNavigationView) {
        // Returning true lets the bar mark the tapped item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                MainActivity.this.showBottomFragment(item);
                return true;
            }
        });
    }

    private void setupNavigationDrawer(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                handleDrawerItem(item);
                return true;
            }
        });
    }

    /**
     * Each tab replaces flContent with a new fragment instance and pushes the change on the back
     * stack. Because onBackPressed below shows a quit dialog without calling super, the back key
     * does not pop these entries.
     */
    private void showBottomFragment(MenuItem item) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (item.getItemId() == R.id.bottombar_home) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.flContent, new HomeFragment())
                    .addToBackStack(null).commit();
        }

        if (item.getItemId() == R.id.bottombar_lock) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.flContent, new MyLockFragment())
                    .addToBackStack(null).commit();
        }

        if (item.getItemId() == R.id.bottombar_place) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.flContent, new MapFragment())
                    .addToBackStack(null).commit();
        }

        if (item.getItemId() == R.id.bottombar_settings) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.flContent, new SettingsFragment())
                    .addToBackStack(null).commit();
        }
    }

    private ActionBarDrawerToggle createDrawerToggle() {
        // Ties the drawer to the toolbar's navigation button; the string ids are accessibility
        // labels for open and close.
        return new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    /**
     * Builds a confirm dialog whose OK sends the system ACTION_REQUEST_ENABLE request. With no
     * adapter, or with Bluetooth off, the status view shows the disconnect title and the dialog
     * appears; otherwise the view shows the connect title. Run from onResume, so the view
     * refreshes after the user returns from the system prompt.
     */
    private void enableBluetooth() {
        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                .setTitle("Enable Bluetooth")
                .setMessage("Proceed enabling Bluetooth?")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // As in onBackPressed, the button exists only once shown, so the click handler is
                // attached here.
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    }
                });
            }
        });

        if (bluetoothAdapter == null || (!bluetoothAdapter.isEnabled() && bluetoothView != null)) {
            bluetoothView.setEnable(false);
            bluetoothView.setTitle(getString(R.string.disconnect));
            bluetoothView.updateEnabled();
            alertDialog.show();
        } else if (bluetoothView != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            // Bluetooth is on: the view switches to its enabled state and connect title.
            bluetoothView.setEnable(true);
            bluetoothView.setTitle(getString(R.string.connect));
            bluetoothView.updateEnabled();
        }
    }

    /**
     * Handles a drawer selection. The id checks are independent but ids are distinct, so at most
     * one branch runs. The drawer then closes and the item is unchecked so no entry stays
     * highlighted.
     */
    public void handleDrawerItem(MenuItem menuItem) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (menuItem.getItemId() == R.id.lock_history) {
            startActivity(new Intent(MainActivity.this, HistoryListActivity.class));
        }
        if (menuItem.getItemId() == R.id.lock_mylock) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.flContent, new MyLockFragment())
                    .addToBackStack(null).commit();
        }
        if (menuItem.getItemId() == R.id.lock_myusers) {
            startActivity(new Intent(MainActivity.this, UserActivity.class));
        }
        if (menuItem.getItemId() == R.id.nav_settings) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.flContent, new SettingsFragment())
                    .addToBackStack(null).commit();
        }
        if (menuItem.getItemId() == R.id.nav_help) {
            startActivity(new Intent(MainActivity.this, FaqActivity.class)
                    .putExtra(FaqActivity.EXTRA_URL, "http://www.smartlock.example/faq.html"));
        }
        if (menuItem.getItemId() == R.id.tnc) {
            startActivity(new Intent(MainActivity.this, FaqActivity.class)
                    .putExtra(FaqActivity.EXTRA_URL, "http://www.smartlock.example/tnc.html"));
        }
        if (menuItem.getItemId() == R.id.lock_access_code) {
            // The access-code page address is built from the hub's server name plus the logged-in
            // user id as a query parameter.
            startActivity(new Intent(MainActivity.this, FaqActivity.class)
                    .putExtra(FaqActivity.EXTRA_URL, hub.getServerName() + "/app/requestaccess.php?userid=" + hub.getUserId()));
        }
        if (menuItem.getItemId() == R.id.sign_out) {
            // Returns to LoginActivity and finishes this screen. No stored preference is cleared
            // here, so the login form is prefilled again.
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
        }
        if (menuItem.getItemId() == R.id.lock_purchase) {
            startActivity(new Intent(MainActivity.this, FaqActivity.class)
                    .putExtra(FaqActivity.EXTRA_URL, "http://www.smartlock.example/purchase.html"));
        }
        if (menuItem.getItemId() == R.id.email_us) {
            // A plain-text send intent with the support address and subject. The chooser lets the
            // user pick the mail app rather than defaulting to one.
            String[] to = {"support@smartlock.example"};
            String[] cc = {""};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setData(Uri.parse("mailto: "));
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_CC, cc);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Smart Lock Support");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }

        // Uncheck the selected item
        menuItem.setChecked(false);
        drawerLayout.closeDrawers();
    }

    @Override
    public void onBackPressed() {
        // Same pattern as LoginActivity.onBackPressed: OK finishes this activity, Cancel only
        // dismisses.
        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                .setTitle("Quit App")
                .setMessage("Do you want to exit the app?")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        finish();
                    }
                });
            }
        });

        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only on first creation; after recreation the fragment manager restores flContent itself,
        // and adding again would stack a second HomeFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, new HomeFragment()).commit();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Falls back to null so enableBluetooth treats a missing service like a missing adapter.
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;

        bluetoothView = (BluetoothView) findViewById(R.id.bluetooth_view);

        // Header set up
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Find our drawer view
        NavigationView navigationView = (NavigationView) findViewById(R.id.nvView);
        setupNavigationDrawer(navigationView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Must come after drawerLayout and toolbar are assigned, since createDrawerToggle reads
        // both fields. syncState then draws the icon for the drawer's current state.
        drawerToggle = createDrawerToggle();
        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Bottom navigation bar set up
        BottomNavigationViewEx bottomNavigationViewEx = (BottomNavigationViewEx) findViewById(R.id.bottom_bar);
        setupBottomBar(bottomNavigationViewEx);

        // Turning off animation and both shifting modes keeps the bar items fixed in place, and
        // hiding the text leaves icon-only items.
        bottomNavigationViewEx.enableAnimation(false);
        bottomNavigationViewEx.enableShiftingMode(false);
        bottomNavigationViewEx.enableItemShiftingMode(false);
        // hide the item text
        bottomNavigationViewEx.setTextVisibility(false);

        bottomNavigationViewEx.setIconSize(24.0F, 24.0F);

        ImageButton faq = (ImageButton) findViewById(R.id.btn_faq);
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, FaqActivity.class)
                        .putExtra(FaqActivity.EXTRA_URL, "http://www.smartlock.example/faq.html"));
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle open or close the drawer when the toolbar's navigation button is tapped;
        // for other items it returns false.
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both checks run on every resume, so a user who declines stays prompted each time they
        // return.
        enableBluetooth();
        AppUtils.promptEnableGps(this);
    }

}
