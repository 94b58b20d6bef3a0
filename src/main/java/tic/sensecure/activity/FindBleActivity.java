/*
 * Scans for Bluetooth LE devices and returns the one the user picks to the calling screen. Each
 * resume, once Bluetooth is on, starts a low-latency scan. The callback collects devices whose
 * names start with tv or wm into a map keyed by name, and after ten seconds the scan stops and the
 * shown list is rebuilt from that map. Swipe-to-refresh empties the list and map and scans again.
 * Tapping a row returns the device's name and MAC as "name" and "mac" extras with RESULT_OK.
 */
package tic.sensecure.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tic.sensecure.R;
import tic.sensecure.adapter.DeviceAdapter;
import tic.sensecure.crypto.AppUtils;

public class FindBleActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, DeviceAdapter.OnDeviceClickListener {
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private List<ScanFilter> scanFilters;
    /**
     * The map is keyed by device name, so a device seen repeatedly keeps one entry. Two devices
     * with the same name keep only the last one seen.
     */
    private Map<String, BluetoothDevice> foundDevices;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;
    private DeviceAdapter deviceAdapter;

    private ProgressBar progressBar;
    /**
     * This is the list the adapter displays and the one onDeviceClick indexes into. It is replaced
     * rather than changed in place whenever the adapter is updated.
     */
    private List<BluetoothDevice> devices;
    private RecyclerView deviceList;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The callback is built once here so the same instance is passed to both startScan and
     * stopScan, which is how the scanner knows which scan to stop.
     */
    public FindBleActivity() {
        super();
        foundDevices = new HashMap<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Only keep devices whose name marks them as a lock
                if (result.getScanRecord() != null && result.getDevice().getName() != null && (result.getDevice().getName().toLowerCase().startsWith("tv") || result.getDevice().getName().toLowerCase().startsWith("wm"))) {
                    Log.e("FindBleActivity == ", result.getDevice().getName());
                    foundDevices.put(result.getDevice().getName(), result.getDevice());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };
    }

    /**
     * Passing true fetches the scanner, starts a scan and schedules a stop ten seconds later.
     * Passing false hides the progress bar and stops the current scan at once.
     */
    private void setScanning(boolean scanning) {
        if (scanning) {
            // Stop scanning after 10 seconds and show the devices found
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    leScanner.stopScan(scanCallback);
                    AppUtils.setProgressVisible(progressBar, false);
                    Log.e("scanDevices", "list=" + devices + " Maps=" + foundDevices.values());
                    // Shows each device of the map once, however often the screen resumed or scanned.
                    devices = new ArrayList<>(foundDevices.values());
                    deviceAdapter.updateDevices(devices);
                }
            }, 10000);
            AppUtils.setProgressVisible(progressBar, true);
            // The scanner is fetched again because getBluetoothLeScanner returns null while
            // Bluetooth is off, as it may have been during onCreate.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
        } else {
            AppUtils.setProgressVisible(progressBar, false);
            leScanner.stopScan(scanCallback);
        }
    }

    /**
     * The position indexes the devices list last passed to the adapter, so it matches the row the
     * user tapped.
     */
    @Override
    public void onDeviceClick(int position) {
        Bundle b = new Bundle();
        b.putString("name", devices.get(position).getName());
        b.putString("mac", devices.get(position).getAddress());
        setResult(RESULT_OK, new Intent().putExtras(b));
        finish();
    }

    @Override
    public void onRefresh() {
        Log.e("onRefresh", "onRefresh");
        devices = new ArrayList<>();
        deviceAdapter.updateDevices(devices);
        foundDevices = new HashMap<>();
        setScanning(true);
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_faq);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(R.id.search_progressbar);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_swipeContainer);
        refreshLayout.setOnRefreshListener(this);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        // The filter list stays empty, so the scan reports every device and the name check happens
        // in the callback.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanFilters = new ArrayList<>();

        deviceList = (RecyclerView) findViewById(R.id.search_rc);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        devices = new ArrayList<>();
        // The activity serves as both the adapter's context and its row-click listener.
        deviceAdapter = new DeviceAdapter(this, devices, this);
        deviceList.setAdapter(deviceAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 153);
        } else
            setScanning(true);

    }
}
