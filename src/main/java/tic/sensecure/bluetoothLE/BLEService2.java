/*
 * Runs a bound Android service that owns one Bluetooth LE GATT client connection and reports its
 * events to the rest of the app as broadcast intents. A client binds, gets the instance through
 * LocalBinder, calls initialize to obtain the adapter, then connect with a device address. The
 * callback reports connection changes, starts service discovery once connected and broadcasts each
 * stage. After discovery, callers read the services, switch notifications on through a
 * characteristic's client configuration descriptor, and receive changed values as
 * ACTION_DATA_CHANGED broadcasts carrying raw bytes, text and hex. bluetoothGatt and deviceAddress
 * are the shared state, and close clears both; unbinding also calls close.
 */
package tic.sensecure.bluetoothLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BLEService2 extends Service {

    public static final String TAG = BLEService2.class.getSimpleName();
    private final IBinder binder = new LocalBinder();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress; //BluetoothAddress
    private BluetoothGatt bluetoothGatt;

    /**
     * Lets a client in the same process reach the service object directly; onBind always hands out
     * the same binder instance.
     */
    class LocalBinder extends Binder {
        BLEService2 getService() {
            // Return this service instance so clients can call public methods
            return BLEService2.this;
        }
    }

    // GATT client callbacks
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the new state drives the switch and status is not checked, so any connected
            // report starts discovery; states other than these three pass without a broadcast.
            switch (newState){
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, "Connected to GATT server.");
                    broadcastAction("BLESERVICE.ACTION_GATT_CONNECTED");
                    bluetoothGatt = gatt;
                    // Discovery is asynchronous; its outcome arrives in onServicesDiscovered,
                    // which sends the discovered broadcast.
                    bluetoothGatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "Disconnected from GATT server.");
                    // The client is not closed here, so it stays held and a later connect to the
                    // same address can reuse it.
                    broadcastAction("BLESERVICE.ACTION_GATT_DISCONNECTED");
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Log.d(TAG, "Connecting to GATT server");
                    broadcastAction("BLESERVICE.ACTION_GATT_CONNECTING");
                    break;
            }
        }

        @Override
        // 发现服务/属性失败；没有触发数据采集或者下一步
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Callers should wait for this broadcast before reading getSupportedGattServices
                // or enabling notifications.
                broadcastAction("BLESERVICE.ACTION_GATT_SERVICES_DISCOVERED");
            }
            else {
                Log.e(TAG, "onServicesDiscovered status: " + status);
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristicUpdate("BLESERVICE.ACTION_DATA_CHANGED", characteristic);
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(characteristic.getValue()!=null){
                    StringBuilder stringBuilder = new StringBuilder();
                    // Bytes are appended as signed decimals with no separator, so a written value
                    // {1, -2} logs as "1-2".
                    for (byte byteChar : characteristic.getValue()) //The value will be null if the characteristic has not yet been read.
                        stringBuilder.append(byteChar);
                    Log.d(TAG, "onCharacteristicWrite char: " + stringBuilder.toString());
                }
            }
            else {
                Log.e(TAG, "onCharacteristicWrite status: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Signals that a descriptor write, such as the one issued by
                // setCharacteristicNotification, completed successfully.
                broadcastAction("BLESERVICE.ACTION_DATA_SET");
            }
            else {
                Log.e(TAG, "onDescriptorWrite status: " + status);
            }
        }
    };




    /**
     * Only ACTION_DATA_CHANGED gets extras, and only for a non-empty value; a null or empty value
     * still sends a bare intent with the same action.
     */
    private void broadcastCharacteristicUpdate(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        if ("BLESERVICE.ACTION_DATA_CHANGED".equals(action)) {

            if(characteristic.getValue() != null){
                final byte[] bytes = characteristic.getValue();

                if (bytes.length > 0) {

                    final StringBuilder stringBuilder = new StringBuilder(bytes.length);
                    // Each byte becomes two uppercase hex digits, and negative bytes print
                    // unsigned, so -1 gives "FF".
                    for (byte byteChar : bytes)
                        stringBuilder.append(String.format("%02X", byteChar));

                    intent.putExtra("CHAR_VALUE", characteristic.getValue());
                    // Joins the bytes decoded with the platform default charset, a newline and the
                    // hex form: bytes {0x48, 0x69} give "Hi", a newline, then "4869".
                    intent.putExtra("CHAR_DATA", new String(bytes) + "\n" + stringBuilder.toString()); //byte->String
                    intent.putExtra("CHAR_UUID", characteristic.getUuid().toString());
                }
            }
            else Log.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED sendBroadcastWithCharacteristic is null");
        }
        sendBroadcast(intent);
    }

    private void broadcastAction(String action){
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Queues the write with the value already set on the characteristic; completion is reported to
     * onCharacteristicWrite.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Works in two steps: the local notification flag on the client, then a write of the client
     * configuration descriptor so the remote device starts or stops sending; the write outcome
     * arrives in onDescriptorWrite.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "BLEService setCharacteristicNotification");
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(GattAttributes.clientConfig));
        clientConfig.setValue(enabled ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // This flag only tells whether the write was queued; it is logged, not returned to the
        // caller.
        Boolean result = bluetoothGatt.writeDescriptor(clientConfig);
        Log.e(TAG, result.toString());
    }



    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on each call even when the manager is cached; connect
        // refuses to run while it is null.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }



    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            Log.e(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Reuses the held client instead of building a new one, which is only possible when
            // close has not run since the last connect to this address.
            return bluetoothGatt.connect();
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // A client still held for another device is released before the new one.
        close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.e(TAG, "Trying to create a new connection.");
        // Must come after close, which clears deviceAddress; in the other order the address would
        // be lost and the reuse path above could never match.
        deviceAddress = address;
        // True only means the attempt started; the outcome comes through onConnectionStateChange.
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The client is kept after disconnecting, so connect with the same address can reuse it
        // until close releases it.
        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        // With both fields cleared, the next connect builds a fresh client, and disconnect,
        // setCharacteristicNotification and getSupportedGattServices log and return early.
        bluetoothGatt = null;
        deviceAddress = null;
    }


    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            Log.e(TAG, "GATT IS NULL");
            return null;
        }
        return bluetoothGatt.getServices();
    }


    public boolean refreshDeviceCache(){
        boolean result = false;
        try {
            BluetoothGatt localBluetoothGatt = bluetoothGatt;
            // The refresh is reached by reflection through a method named refresh on the client's
            // class; a missing method, a null client or a failed call all land in the catch and
            // give false.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                result = ((Boolean)localMethod.invoke(localBluetoothGatt)).booleanValue();
                if(result==true)
                    Log.e(TAG, "Bluetooth refresh cache");
            }
        }
        catch (Exception localException) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.e(TAG, "onBind");
        return binder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        disconnect();

        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "Service destroyed");
        super.onDestroy();
    }
}
