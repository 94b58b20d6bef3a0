/*
 * Lists the locks a user owns or has been granted, and lets each card be renamed, given a new
 * icon, deleted, shown on a map or opened for control. When WMSenseHub reports online, the list
 * comes from the database through QueryTask; otherwise it is rebuilt from a JSON copy kept in
 * shared preferences. refreshLockList is the hub: it runs on every resume, on a swipe, after a
 * lock is added and after each edit, and when online it first sends lock history stored in
 * preferences. Opening a lock runs a short Bluetooth LE scan whose hits collect in foundDevices
 * and are copied into scannedDevices when the scan stops. The list, adapter, preferences and scan
 * collections are fields shared by all these callbacks, so onViewCreated must have run before any
 * of them fires.
 */
package tic.sensecure.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.activity.AddLockActivity;
import tic.sensecure.activity.LockMapActivity;
import tic.sensecure.adapter.MyLockAdapter;
import tic.sensecure.bluetoothLE.ControlActivity2;
import tic.sensecure.crypto.AppUtils;
import tic.sensecure.model.LockDetails;
import tic.sensecure.model.QueryTask;
import tic.sensecure.skin.BluetoothView;

/**
 * Receives swipe refreshes, the sort and add button clicks, and the per-card callbacks from
 * MyLockAdapter. Every card callback passes an adapter position, which is used directly as an
 * index into lockList, so the adapter must always hold the same list object that this fragment
 * holds.
 */
public class MyLockFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        MyLockAdapter.MyLockListener {
    // variables for sorting
    private boolean sortDescending = false;

    // variables for lock recycler view
    private WMSenseHub senseHub = WMSenseHub.getInstance();
    /**
     * Clicking it toggles the sort order of the current list; the click is matched by identity in
     * onClick.
     */
    private TextView sortButton;
    /**
     * Opens AddLockActivity with request code 1, but only while online.
     */
    private TextView addButton;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new list on every reload and handed to the adapter with setItems, so that
     * positions reported by the adapter index this list. onClick sorts it in place.
     */
    private List<LockDetails> lockList;
    private MyLockAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    /**
     * The "REGEDIT" preferences file. It holds LOCKARRAY, the raw rows of the last online lock
     * query used when offline, and HISTORYARRAY, lock actions waiting to be sent. It also holds
     * DATETIME, TIMESTAMP and DATESTAMP, taken from the user's login time.
     */
    private SharedPreferences prefs;
    /**
     * -1 means no card is selected. onStatusClick sets it, a swipe clears it, and each reload
     * scrolls back to it so the user returns to the card they opened.
     */
    private int selectedPosition = -1;

    // variables for bluetooth connection
    private BluetoothView bluetoothView;
    /**
     * Taken once in onViewCreated; every later Bluetooth call in this fragment goes through it.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched again each time a scan starts, so the scanner in use belongs to the adapter's
     * current state.
     */
    private BluetoothLeScanner scanner;
    /**
     * Low-latency mode, chosen because a scan only lasts two seconds.
     */
    private ScanSettings scanSettings;
    /**
     * Left empty so the scan reports every advertiser; scanCallback does the filtering by name.
     */
    private List<ScanFilter> scanFilters;
    /**
     * Keyed by the advertised name, so a device reported many times during one scan is stored
     * once. If two devices share a name, the one reported last replaces the other.
     */
    private Map<String, BluetoothDevice> foundDevices;
    /**
     * Filled only when the scan stops, from foundDevices; onStatusClick reads it to match a lock
     * by serial number.
     */
    private List<BluetoothDevice> scannedDevices;

    private static final String LOG_TAG = "MyLockFragment";

    /* bluetooth scanner */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            // Only defers to the base class, with no retry. foundDevices then stays empty, the
            // copy at scan stop adds nothing, and onStatusClick finds no match.
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results without a scan record or a device name are dropped. Names are compared in
            // lower case, so a device named "WM-01" becomes "wm-01" and is kept, while one named
            // "Phone" is ignored.
            if (result.getScanRecord() != null) {
                if (result.getDevice().getName() != null) {
                    if (result.getDevice().getName().toLowerCase().startsWith("tv") || result.getDevice()
                            .getName().toLowerCase().startsWith("wm")) {
                        // The original, un-lowered name is the key, and it is later compared to
                        // lock serial numbers ignoring case.
                        foundDevices.put(result.getDevice().getName(), result.getDevice());
                    }
                }
            }
        }
    };

    /* bluetooth scan start/stop */
    private void setScanning(boolean enable) {
        // Starting a scan also schedules its own stop 2000 ms later; the caller must have created
        // foundDevices and scannedDevices first, as onStatusClick does just before calling.
        if (enable) { // start scan
            new Handler().postDelayed(new Runnable() { // timeout to stop scan
                @Override
                public void run() {
                    // Stops the same callback that was registered, which ends the scan that was
                    // started below.
                    scanner.stopScan(scanCallback);

                    // Everything seen during the two seconds moves to scannedDevices in one step,
                    // so a reader that runs after the stop sees the complete set.
                    scannedDevices.addAll(foundDevices.values());
                    adapter.notifyDataSetChanged();
                }
            }, 2000);

            // A fresh scanner is taken from the adapter for each start instead of reusing the one
            // fetched in onViewCreated.
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            scanner.startScan(scanFilters, scanSettings, scanCallback);
        } else { // stop scan
            scanner.stopScan(scanCallback);
        }
    }

    /* reset and refresh card list view */
    private void refreshLockList() {
        // Empties the visible list and shows the progress bar before any query starts, so old
        // cards disappear while the reload is running.
        lockList = new ArrayList<>();
        adapter.setItems(lockList);
        adapter.notifyDataSetChanged();
        AppUtils.setProgressVisible(progressBar, true);

        // Online: record the login time, send the stored history, then load the lock rows.
        // Offline: rebuild the cards from the LOCKARRAY copy.
        if (senseHub.isOnline()) {
            // The login-time read is started inside the reply to the UPDATE below, so the SELECT
            // only runs once the new time has been written.
            new QueryTask(new QueryTask.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    new QueryTask(new QueryTask.ResponseListener() {
                        @Override
                        public void onResponse(String timestamps) {
                            // Both nested replies turn the shared progress bar off, even though
                            // other tasks may still be loading.
                            AppUtils.setProgressVisible(progressBar, false);

                            // "response" here is the UPDATE reply captured from the outer
                            // callback, so the SELECT result is parsed only when the write replied
                            // "success".
                            if (response.equalsIgnoreCase("success")) {
                                Date date = null;

                                try {
                                    // Each row's login_timestamp is stored three ways: as the raw
                                    // text under DATETIME, as the time under TIMESTAMP (pattern
                                    // HH:mm:ss) and as the date under DATESTAMP (pattern
                                    // yy/MM/dd). If several rows come back, the last one wins.
                                    JSONArray arrJson = new JSONArray(timestamps);
                                    for (int i = 0; i < arrJson.length(); i++) {
                                        JSONObject jsonObject = arrJson.getJSONObject(i);
                                        // The raw value is read with the pattern yyyy-MM-dd
                                        // HH:mm:ss in the device's default locale.
                                        SimpleDateFormat fmt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale
                                                .getDefault());

                                        // A parse failure is logged, and date is set back to null
                                        // for the formatting that follows.
                                        try { date = fmt1.parse(jsonObject.getString("login_timestamp"));
                                        } catch (ParseException e) {
                                            Log.e(LOG_TAG, "JSONException on 'getData' 2: " + e.toString());
                                            date = null;
                                        }

                                        SimpleDateFormat fmt2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                                        SimpleDateFormat fmt3 = new SimpleDateFormat("yy/MM/dd", Locale.getDefault());

                                        String timestamp = fmt2.format(date);
                                        String datestamp = fmt3.format(date);

                                        // apply writes asynchronously, so the three keys are
                                        // written together without blocking the UI thread.
                                        prefs.edit()
                                                .putString("DATETIME", jsonObject.getString("login_timestamp"))
                                                .putString("TIMESTAMP", timestamp)
                                                .putString("DATESTAMP", datestamp)
                                                .apply();
                                    }
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, "JSONException on 'getData' 1: " + e.toString());
                                }
                            }
                        }
                    }).execute("get", "SELECT `login_timestamp` FROM `User` WHERE `user_id` = ?", senseHub
                            .getUserId());
                }
            }).execute("post", "UPDATE `User` SET `login_timestamp` = now() WHERE `user_id` = ?", senseHub
                    .getUserId());

            // HISTORYARRAY holds actions recorded while offline. Each entry has lock_id, user_id,
            // timestamp, action, geo_lat and geo_lng, and each is sent as a history row plus a
            // lock status update.
            if (prefs.contains("HISTORYARRAY")) {
                try {
                    JSONArray arrJson = new JSONArray(prefs.getString("HISTORYARRAY", ""));
                    // An empty stored array sends nothing, and it also stays in preferences.
                    if (arrJson.length() > 0) {
                        for (int i = 0; i < arrJson.length(); i++) {
                            JSONObject jsonObject = arrJson.getJSONObject(i);

                            // The progress bar is turned on again for each pending entry and off
                            // in each insert reply.
                            AppUtils.setProgressVisible(progressBar, true);
                            // The six values after the statement are listed in the same order as
                            // the columns and ? marks of the INSERT.
                            new QueryTask(new QueryTask.ResponseListener() {
                                @Override
                                public void onResponse(String response) {
                                    AppUtils.setProgressVisible(progressBar, false);
                                }
                            }).execute("post", "INSERT INTO `Lock_History` (`lock_id`, `user_id`,`timestamp`, " +
                                    "`action`, `geo_lat`, `geo_lng`) VALUES (?, ?, ?, ?, ?, ?)", jsonObject.getString("lock_id"),
                                    jsonObject.getString("user_id"), jsonObject.getString("timestamp"),
                                    jsonObject.getString("action"), jsonObject.getString("geo_lat"),
                                    jsonObject.getString("geo_lng"));

                            // Copies the entry's action into the lock's status and its coordinates
                            // into the lock's location, so the lock row reflects the latest
                            // offline action.
                            new QueryTask(new QueryTask.ResponseListener() {
                                @Override
                                public void onResponse(String response) {
                                    // A "success" reply to any of these updates removes the stored
                                    // array, so its entries are not sent again on the next
                                    // refresh.
                                    if (response.equalsIgnoreCase("success")) {
                                        prefs.edit().remove("HISTORYARRAY").apply();
                                    }
                                }
                            }).execute("post", "UPDATE `Lock` SET `status` = ?, `geo_lat` = ?, `geo_lng` = ? WHERE `lock_id` = ?",
                                    jsonObject.getString("action"), jsonObject.getString("geo_lat"), jsonObject.getString
                                    ("geo_lng"), jsonObject.getString("lock_id"));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed stored array is only logged, and the list still loads below.
                    Log.e(LOG_TAG, "JSONException on 'getData' 2: " + e.toString());
                }
            }

            /* filling card list view with data from DB */
            AppUtils.setProgressVisible(progressBar, true);
            // Loads every lock the user owns, plus every lock listed for them in FriendList with
            // permission 1. The user id is passed twice, once for each ? mark.
            new QueryTask(new QueryTask.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    AppUtils.setProgressVisible(progressBar, false);
                    // A new list is built for each reply; an empty reply leaves the cards empty.
                    lockList = new ArrayList<>();
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONArray arrJson = new JSONArray(response);
                            for (int i = 0; i < arrJson.length(); i++) {
                                JSONObject jsonObject = arrJson.getJSONObject(i);

                                // Copies each database column into a LockDetails card; a row
                                // missing any of these keys throws JSONException, which ends the
                                // loop.
                                LockDetails item = new LockDetails();
                                item.setLockName(jsonObject.getString("lock_name"));
                                item.setSerialNo(jsonObject.getString("lock_sno"));
                                item.setLatitude(jsonObject.getString("geo_lat"));
                                item.setLongitude(jsonObject.getString("geo_lng"));
                                item.setStatus(jsonObject.getString("status"));
                                item.setLockId(jsonObject.getString("lock_id"));
                                item.setIcon(jsonObject.getString("icon"));
                                item.setBattery(jsonObject.getString("battery"));
                                item.setOwnerId(jsonObject.getString("owner_id"));

                                // For a JSON null, org.json's getString returns the text "null",
                                // which the middle test catches; an empty string is caught by
                                // TextUtils.isEmpty.
                                if (!jsonObject.getString("mac_address").equalsIgnoreCase(null) && !jsonObject
                                        .getString("mac_address").equals("null") && !TextUtils.isEmpty(jsonObject
                                        .getString("mac_address"))) {
                                    item.setMacAddress(jsonObject.getString("mac_address"));
                                    Log.e(LOG_TAG, "list locks " + item.getLockName() + " " + item.getBattery());
                                } else {
                                    // onStatusClick compares the stored address against this exact
                                    // string to decide whether to find the lock by scanning.
                                    item.setMacAddress("00:00:00:00:00:00");
                                    Log.e(LOG_TAG, "Null/Empty MAC detected");
                                }

                                lockList.add(item); // retrieve data and serialise to 'item' then add to card list
                                // The adapter gets the list and is notified on every row, so cards
                                // appear as they are parsed.
                                adapter.setItems(lockList);

                                // Returns the view to the card that was last opened for control,
                                // when there is one.
                                if (selectedPosition != -1) {
                                    recyclerView.scrollToPosition(selectedPosition);
                                }

                                adapter.notifyDataSetChanged();

                                // The full raw reply is saved as LOCKARRAY, so that the offline
                                // branch can rebuild the same cards later.
                                JSONArray arrJson1 = new JSONArray(response);
                                if (prefs.contains("LOCKARRAY")) {
                                    prefs.edit().remove("LOCKARRAY").apply();
                                }
                                prefs.edit().putString("LOCKARRAY", arrJson1.toString()).apply();
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "JSONException on 'getData' 3: " + e.toString());
                        }
                    }
                }
            }).execute("get", "SELECT * FROM `Lock` WHERE owner_id = ? OR " +
                    "lock_id IN (SELECT lock_id FROM FriendList WHERE friend_id = ? AND " +
                    "permission = 1)", senseHub.getUserId(), senseHub.getUserId());
        } else {
            // Offline there is no query to wait for, so the progress bar is hidden at once;
            // without LOCKARRAY the list stays empty.
            AppUtils.setProgressVisible(progressBar, false);
            if (prefs.contains("LOCKARRAY")) {
                try {
                    // Uses the same mapping and address rule as the online branch, so offline
                    // cards match the last online load.
                    JSONArray arrJson = new JSONArray(prefs.getString("LOCKARRAY", ""));

                    for (int i = 0; i < arrJson.length(); i++) {
                        JSONObject jsonObject = arrJson.getJSONObject(i);

                        LockDetails item = new LockDetails();
                        item.setLockName(jsonObject.getString("lock_name"));
                        item.setSerialNo(jsonObject.getString("lock_sno"));
                        item.setLatitude(jsonObject.getString("geo_lat"));
                        item.setLongitude(jsonObject.getString("geo_lng"));
                        item.setStatus(jsonObject.getString("status"));
                        item.setLockId(jsonObject.getString("lock_id"));
                        item.setIcon(jsonObject.getString("icon"));
                        item.setBattery(jsonObject.getString("battery"));
                        item.setOwnerId(jsonObject.getString("owner_id"));

                        if (!jsonObject.getString("mac_address").equalsIgnoreCase(null) && !jsonObject
                                .getString("mac_address").equals("null") && !TextUtils.isEmpty(jsonObject
                                .getString("mac_address"))) {
                            item.setMacAddress(jsonObject.getString("mac_address"));
                        } else {
                            item.setMacAddress("00:00:00:00:00:00");
                            Log.e(LOG_TAG, "Null/Empty MAC detected");
                        }

                        lockList.add(item); // retrieve data and serialise to 'item' then add to card list
                        adapter.setItems(lockList);

                        if (selectedPosition != -1) {
                            recyclerView.scrollToPosition(selectedPosition);
                        }

                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "JSONException on 'getData' 4: " + e.toString());
                }
            }
        }
    }

    /* check if Bluetooth is turned on*/
    private void checkBluetoothEnabled() {
        // A new dialog is built on every call, including the repeat calls made from its own Cancel
        // button.
        final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style
                .MyAlertDialogStyle)
                .setTitle("Enable Bluetooth")
                .setMessage("Proceed enabling Bluetooth?")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel dismisses the dialog and checks again, so while Bluetooth is
                        // still off the prompt comes straight back and cannot be skipped.
                        dialog.dismiss();
                        checkBluetoothEnabled();
                    }
                })
                .create();

        // The OK button's handler is attached once the dialog is shown, because getButton only
        // returns the button after that point.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btnOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The system's enable request is started without asking for a result, so
                        // the header view is only updated the next time this check runs.
                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    }
                });
            }
        });

        // The header is marked as connected when an adapter exists and either Bluetooth is on or
        // there is no header view to update.
        if (bluetoothAdapter != null && (bluetoothAdapter.isEnabled() || bluetoothView == null)) {
            if (bluetoothView != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                bluetoothView.setEnable(true);
                bluetoothView.setTitle(getString(R.string.connect));
                bluetoothView.updateEnabled();
            }
        } else {
            // Otherwise the header is shown as disconnected and the enable prompt is opened.
            bluetoothView.setEnable(false);
            bluetoothView.setTitle(getString(R.string.disconnect));
            bluetoothView.updateEnabled();
            dialog.show();
        }
    }

    /* handling when image of lock clicked */
    @SuppressLint("RestrictedApi")
    private void showImageMenu(View v, final int position) {
        // The menu is built from the imagemenu resource and anchored to the card's image.
        final PopupMenu popup = new PopupMenu(getContext(), v);
        popup.getMenuInflater().inflate(R.menu.imagemenu, popup.getMenu());

        // MenuPopupHelper wraps the popup's menu so that item icons are shown; these
        // support-library classes are restricted, which is why the method carries the
        // RestrictedApi suppression.
        MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String iconLock;
                // Maps the chosen item to the icon key stored in the database. Any other id,
                // including new menu items, stores "lock".
                switch (item.getItemId()) {
                    case R.id.image_one:
                        iconLock = "bike";
                        break;
                    case R.id.image_two:
                        iconLock = "cupboard";
                        break;
                    case R.id.image_three:
                        iconLock = "locker";
                        break;
                    case R.id.image_four:
                        iconLock = "gate";
                        break;
                    case R.id.image_five:
                        iconLock = "door";
                        break;
                    default:
                        iconLock = "lock";
                        break;
                }

                // Writes the icon for the card at this position, then reloads the whole list to
                // show the change.
                new QueryTask(new QueryTask.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        refreshLockList();
                    }
                }).execute("post", "UPDATE `Lock` SET `icon` = ? WHERE `lock_id` = ?", iconLock, lockList
                        .get(position).getLockId());
                // Returning true marks the click as handled.
                return true;
            }
        });
        menuHelper.show();
    }

    /* editing name of lock */
    private void showEditNameDialog(final int position) {
        // Renaming needs the server, so offline mode only shows a notice.
        if (senseHub.isOnline()) {
            final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.editlocknamedialog, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext(),
                    R.style.MyAlertDialogStyle);
            // The field starts with the current name, so OK without editing sends it unchanged.
            final EditText editTextLockName = (EditText) dialogView.findViewById(R.id.edittextlockname);
            editTextLockName.setText(lockList.get(position).getLockName());
            dialogBuilder.setView(dialogView);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the "update_lockname" command, which takes the new name and then the
                    // lock id rather than a statement. Only the reply "Updated" counts as success,
                    // and the list reloads either way.
                    new QueryTask(new QueryTask.ResponseListener() {
                        @Override
                        public void onResponse(String response) {
                            if (response.equalsIgnoreCase("Updated")) {
                                Toast.makeText(getContext(), "Updated", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), "ERROR", Toast.LENGTH_SHORT).show();
                            }
                            refreshLockList();
                        }
                    }).execute("update_lockname", editTextLockName.getText().toString(), lockList.get(position)
                            .getLockId());
                }
            });

            dialogBuilder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialogBuilder.show();
        } else {
            // Offline notice shared in form with the delete and add paths; it changes no data.
            new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle)
                    .setCancelable(false)
                    .setTitle("OFFLINE MODE")
                    .setMessage("You're in offline Mode. Please try again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    /* deleting lock confirmation */
    private void showDeleteDialog(final int position) {
        // Deleting also needs the server; offline it only shows the notice.
        if (senseHub.isOnline()) {
            final View promptsView = LayoutInflater.from(getContext()).inflate
                    (R.layout.inputpassword, null);
            final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext(),
                    R.style.MyAlertDialogStyle);
            // The password typed here is sent as AppUtils.md5 of its text, never as typed.
            final EditText linePassword = (EditText) promptsView.findViewById(R.id
                    .edittextpassword);
            dialogBuilder.setView(promptsView);
            dialogBuilder.setTitle("DELETE LOCK?");
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int id) {
                    // The command depends on ownership. If the card's owner_id equals the user id,
                    // ignoring case, "deletelock" is sent; otherwise "deletepermission" is sent.
                    // For example, owner "7" with user "7" sends deletelock, and user "9" sends
                    // deletepermission. Both commands carry user id, hashed password, MAC address,
                    // serial number and lock id in that order.
                    new QueryTask(new QueryTask.ResponseListener() {
                        @Override
                        public void onResponse(String response) {
                            // Each known reply gets its own message, any other reply shows
                            // "Error!", and the list reloads in every case.
                            if (response.equalsIgnoreCase("Lock Deleted")) {
                                Toast.makeText(getContext(), "Lock Deleted", Toast.LENGTH_SHORT)
                                        .show();
                            } else if (response.equalsIgnoreCase("Wrong Password")) {
                                Toast.makeText(getContext(), "Wrong Password", Toast.LENGTH_SHORT)
                                        .show();
                            } else if (response.equalsIgnoreCase("Not original owner")) {
                                Toast.makeText(getContext(), "You're not the owner", Toast
                                        .LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), "Error!", Toast.LENGTH_SHORT).show();
                            }
                            refreshLockList();
                        }
                    }).execute(!lockList.get(position).getOwnerId().equalsIgnoreCase(senseHub.getUserId()) ?
                            new String[]{"deletepermission", senseHub.getUserId(),
                                    AppUtils.md5(linePassword.getText().toString())
                                    , lockList.get(position).getMacAddress(), lockList
                                    .get(position).getSerialNo(), lockList.get(position)
                                    .getLockId()
                            } : new String[]{"deletelock", senseHub.getUserId(),
                                    AppUtils.md5(linePassword.getText().toString())
                                    , lockList.get(position).getMacAddress(), lockList
                                    .get(position).getSerialNo(), lockList.get(position)
                                    .getLockId()}
                    );
                }
            });

            dialogBuilder.setNegativeButton("BACK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialogBuilder.show();
        } else {
            new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle)
                    .setCancelable(false)
                    .setTitle("OFFLINE MODE")
                    .setMessage("You're in offline Mode. Please try again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; views are wired in onViewCreated. Passing false leaves
        // attaching the view to the fragment manager.
        View view = inflater.inflate(R.layout.fragment_my_lock, container, false);

        return view;
    }

    /* check for successful response and RESULT_OK then refresh card list */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from AddLockActivity, and 3 comes from ControlActivity2 in
        // onStatusClick.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.containsKey("result")) {
                    // The list reloads only when the add screen returns "result" equal to "ok";
                    // Objects.equals keeps a null value from throwing.
                    if (Objects.equals(bundle.getString("result"), "ok")) {
                        refreshLockList();
                    }
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.containsKey("status")) {
                    Log.e(LOG_TAG, bundle.getString("status"));

                    // The control screen's "status" extra selects the message; any value other
                    // than "Locked" or "Unlocked" is reported as no change.
                    if (bundle.getString("status").equals("Locked")) {
                        Toast.makeText(getContext(), "LOCKED", Toast.LENGTH_SHORT).show();
                    } else if (bundle.getString("status").equals("Unlocked")) {
                        Toast.makeText(getContext(), "UNLOCKED", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "NO STATUS CHANGE", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onLocateLongClick(View v, int position) {
        // A long press on a card's image opens the icon menu for that card.
        showImageMenu(v, position);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sortButton = (TextView) view.findViewById(R.id.sort_lock);
        sortButton.setOnClickListener(this);

        addButton = (TextView) view.findViewById(R.id.addlock);
        addButton.setOnClickListener(this);

        // reference for SwipeRefresh Layout and its listener
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.mylock_swipeContainer);
        swipeRefresh.setOnRefreshListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.mylock_progressbar);
        AppUtils.setProgressVisible(progressBar, false);

        // Must be set before the first refreshLockList, which onResume calls after this method
        // returns.
        prefs = getContext().getSharedPreferences("REGEDIT", Context.MODE_PRIVATE);

        // The Bluetooth header lives in the host activity's layout, not in this fragment's, so it
        // is looked up through getActivity.
        bluetoothView = (BluetoothView) getActivity().findViewById(R.id.bluetooth_view);

        // Bluetooth reference using LE
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        // Built once and reused by every scan that setScanning starts.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanFilters = new ArrayList<>();

        // initialising card recycler view
        recyclerView = (RecyclerView) view.findViewById(R.id.mylock_rc);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with an empty list; onResume fills it with the first reload.
        lockList = new ArrayList<>();
        adapter = new MyLockAdapter(getContext(), lockList, this);
        recyclerView.setAdapter(adapter);

        // Checked on every view creation, so the enable prompt appears whenever this screen is
        // built with Bluetooth off.
        checkBluetoothEnabled();
    }

    @Override
    public void onEditClick(int position) {
        showEditNameDialog(position);
    }

    /* open map view for the lock */
    @Override
    public void onLocateClick(int position) {
        // The whole card is passed to the map screen as Gson JSON under "lockinfo".
        startActivity(new Intent(getContext(), LockMapActivity.class).putExtra("lockinfo",
                new com.google.gson.Gson().toJson(lockList.get(position))));
    }

    /* integration to control lock activity */
    @Override
    public void onStatusClick(final int position) {
        // Remembered so the next reload scrolls back to this card.
        selectedPosition = position;

        // Without a last known location, both coordinates are sent as 0.
        double userLatitude = 0;
        double userLongitude = 0;
        Location userLocation = WMSenseHub.getLocationTracker().getLastLocation();

        if (userLocation != null) {
            userLatitude = userLocation.getLatitude();
            userLongitude = userLocation.getLongitude();
        }

        // A card with no address from the server has to be found by scanning for a device whose
        // name equals its serial number, and the address found is saved first.
        if (lockList.get(position).getMacAddress().equals("00:00:00:00:00:00")) { // if mac address is null
            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle)
                    .setTitle("Updating Database").setMessage("Please wait...").setCancelable(false).create();
            dialog.show();

            // Final copies, so the delayed callback below can use the coordinates.
            final double latitude = userLatitude;
            final double longitude = userLongitude;

            // Fresh collections for each scan; setScanning needs them before it starts.
            scannedDevices = new ArrayList<>();
            foundDevices = new HashMap<>();
            setScanning(true);

            // The scan stops and fills scannedDevices at 2 s, and this check runs at 10 s. For
            // example, a device seen at 1 s is in scannedDevices by the time the check runs.
            new Handler().postDelayed(new Runnable() { // wait for scan results
                @Override
                public void run() {
                    boolean matched = false;
                    if (scannedDevices.size() > 0) {
                        for (int i = 0; i < scannedDevices.size(); i++) {
                            // A device matches when its advertised name equals the card's serial
                            // number, ignoring case.
                            if (scannedDevices.get(i).getName().equalsIgnoreCase(lockList.get(position)
                                    .getSerialNo())) {
                                final String deviceMAC = scannedDevices.get(i).getAddress();
                                matched = true;

                                // Saves the scanned address for the lock whose serial equals the
                                // device name. Only a "success" reply opens the control screen,
                                // which gets the scanned address in place of the stored one.
                                new QueryTask(new QueryTask.ResponseListener() {
                                    @Override
                                    public void onResponse(String response) {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }

                                        if (response.equalsIgnoreCase("success")) {
                                            Intent intent = new Intent(getContext(), ControlActivity2.class)
                                                    .putExtra("OPEN_DEVICE_NAME", lockList.get(position)
                                                            .getLockName())
                                                    .putExtra("OPEN_DEVICE_ADDRESS", deviceMAC)
                                                    .putExtra("OPEN_LOCK_ID", lockList.get(position).getLockId())
                                                    .putExtra("OPEN_LOCK_LATITUDE", String.valueOf(latitude))
                                                    .putExtra("OPEN_LOCK_LONGITUDE", String.valueOf(longitude))
                                                    .putExtra("OPEN_LOCK_SNO", lockList.get(position).getSerialNo())
                                                    .putExtra("OPEN_LOCK_STATUS", lockList.get(position).getStatus());
                                            // Request code 3 routes the control screen's result to
                                            // the status messages in onActivityResult.
                                            startActivityForResult(intent, 3);
                                        }
                                    }
                                }).execute("post", "UPDATE `Lock` SET `mac_address` = ? WHERE `lock_sno` = ?", scannedDevices.get(i)
                                        .getAddress(), scannedDevices.get(i).getName());
                            }
                        }
                    }
                    // With no match, the wait dialog closes here; with a match, it closes in the
                    // save reply.
                    if (!matched) {
                        dialog.dismiss();
                    }
                }
            }, 10000);
        } else { // if mac address is not null = already exist
            // The card already has an address, yet a scan is still started and the wait dialog is
            // shown.
            scannedDevices = new ArrayList<>();
            foundDevices = new HashMap<>();
            setScanning(true);

            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle)
                    .setTitle("Initialising Bluetooth").setMessage("Please wait...").setCancelable(false).create();
            dialog.show();

            // The control screen gets the stored address, along with the user's coordinates,
            // serial number and current status.
            final Intent intent = new Intent(getContext(), ControlActivity2.class)
                    .putExtra("OPEN_DEVICE_NAME", lockList.get(position).getLockName())
                    .putExtra("OPEN_DEVICE_ADDRESS", lockList.get(position).getMacAddress())
                    .putExtra("OPEN_LOCK_ID", lockList.get(position).getLockId())
                    .putExtra("OPEN_LOCK_LATITUDE", String.valueOf(userLatitude))
                    .putExtra("OPEN_LOCK_LONGITUDE", String.valueOf(userLongitude))
                    .putExtra("OPEN_LOCK_SNO", lockList.get(position).getSerialNo())
                    .putExtra("OPEN_LOCK_STATUS", lockList.get(position).getStatus());

            // The scan stops at 2 s, before this opens the control screen at 2.5 s.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    startActivityForResult(intent, 3);
                }
            }, 2500);
        }
    }

    @Override
    public void onNameLongClick(int position) {
        // A long press on a card's name opens the delete dialog.
        showDeleteDialog(position);
    }

    @Override
    public void onRefresh() {
        // Clearing the selection stops the reload from scrolling back to a card the user opened
        // earlier.
        selectedPosition = -1;
        refreshLockList();
        // The swipe spinner stops at once; the progress bar shows the loading instead.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        if (v == sortButton) {
            // The first click sorts ascending, and each later click flips the order. For example,
            // "gate" and "Bike" compare ignoring case, giving "Bike", "gate", and then "gate",
            // "Bike" on the next click.
            if (!sortDescending) { // ascending sort based on lock name
                Collections.sort(lockList, new Comparator<LockDetails>() {
                    @Override
                    public int compare(LockDetails o1, LockDetails o2) {
                        return o1.getLockName().compareToIgnoreCase(o2.getLockName());
                    }
                });
            } else { // descending sort based on lock name
                Collections.sort(lockList, new Comparator<LockDetails>() {
                    @Override
                    public int compare(LockDetails o1, LockDetails o2) {
                        return o2.getLockName().compareToIgnoreCase(o1.getLockName());
                    }
                });
            }

            // The flag records which order the next click will use.
            sortDescending = !sortDescending; // revert sortDescending flag
            // The list is sorted in place; the next reload brings back the server's order.
            adapter.notifyDataSetChanged();
        } else if (v == addButton) {
            // Adding needs the server. The result comes back with request code 1, and a reply of
            // "ok" reloads the list.
            if (senseHub.isOnline()) {
                startActivityForResult(new Intent(getContext(), AddLockActivity.class),
                        1);
            } else {
                new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle)
                        .setCancelable(false)
                        .setTitle("OFFLINE MODE")
                        .setMessage("You're in offline Mode. Please try again later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(LOG_TAG, "onResume");
        // Reloads every time the fragment comes back to the foreground, including on return from
        // the add, map and control screens.
        refreshLockList();
    }
}
