/*
 * Holds Bluetooth GATT UUID strings as static constants plus a private table mapping UUID strings
 * to readable names, filled once when the class loads. BLEService2 uses clientConfig to find the
 * descriptor it writes when switching notifications.
 */
package tic.sensecure.bluetoothLE;

import java.util.HashMap;

public class GattAttributes {
    private static HashMap<String, String> uuidNames = new HashMap<>();

    public static String heartRateMeasurement = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String clientConfig = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        /*Services*/
        uuidNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

        /*Characteristics*/
        uuidNames.put(GattAttributes.heartRateMeasurement, "Heart Rate Measurement");
        uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");

    }
}
