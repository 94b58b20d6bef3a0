/*
 * Stand-in for a Bluetooth LE smart lock, a device that can't be had here. It lives on top of
 * Robolectric's Bluetooth shadows: it advertises its name and address to the phone's scans.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class LockDevice {

    public final String name;
    public final String address;
    public final BluetoothDevice device;

    public LockDevice(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /**
     * One advertisement, heard by the Bluetooth LE scans running now on the given screen's adapter
     * and on the default one.
     */
    public void advertise(Context screen) {
        byte[] name = this.name.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[3 + 2 + name.length];
        packet[0] = 2;
        packet[1] = 0x01; // flags
        packet[2] = 0x06; // general discoverable, LE only
        packet[3] = (byte) (name.length + 1);
        packet[4] = 0x09; // complete local name
        System.arraycopy(name, 0, packet, 5, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(packet), -60, System.nanoTime());
        Set<BluetoothLeScanner> scanners = Collections.newSetFromMap(new IdentityHashMap<BluetoothLeScanner, Boolean>());
        scanners.add(((BluetoothManager) screen.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner());
        scanners.add(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (BluetoothLeScanner scanner : scanners) {
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                if (scan.scanCallback() != null) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }
}
