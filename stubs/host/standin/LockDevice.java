/*
 * Stand-in for a Bluetooth LE smart lock, a device that can't be had here. It lives on top of
 * Robolectric's Bluetooth shadows: it advertises its name and address to the phone's scans, takes
 * the phone's GATT connection, offers a notify characteristic ffe4 (service ffe0, with its client
 * configuration descriptor) and a write characteristic ffe9 (service ffe5), and answers each
 * command frame written to ffe9 by its own state (locked or not, battery band, clock), in frames
 * notified on ffe4 in pieces of 20 bytes, encrypted with its user key.
 *
 * Frames: 0x7E, the escaped body (0x7E as 0x7D 0x5E, 0x7D as 0x7D 0x5D), 0x7E 0x7E; the body is a
 * header of four bytes (the third is the protocol version), two 16-bit fields, 16 bytes encrypted
 * with AES/ECB under the key 0000 0000 k0k1k2k3 0000 0000 ~k0~k1~k2~k3, and a CRC-16 (polynomial
 * 0x1021, start 0). Commands, by their second field: 0x34 date and time (plain text byte 8: 0 read,
 * 1 set to bytes 9 to 14, BCD yy MM dd HH mm ss), 0x90 and 0x09 status (bytes 0 to 3 are the key
 * mixed with the BCD time in bytes 4 to 6), 0x91 open (0x55) or close (0x66) in byte 6, echoing
 * bytes 5 to 7 of the last status reply in bytes 4, 5 and 15; a lock of protocol version 4 takes
 * that command under a key rotated by those echoed bytes.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class LockDevice {

    public final String name;
    public final String address;
    public final BluetoothDevice device;

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final byte[] key;
    private final byte version;
    public boolean locked;
    public int battery = 2;
    /** Where the lock's clock stands against the phone's, in milliseconds. */
    public long clockOffset;
    /** A silent lock takes the connection but answers no command. */
    public boolean silent;
    /** Frames that failed their CRC or key check. */
    public int rejected;

    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("ffe4"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("ffe9"),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;
    private boolean inRange = true;
    private byte[] lastStatus = new byte[16];

    /** A lock of protocol version 2 or 4 (0x32 or 0x34) with the given user key. */
    public LockDevice(String name, String address, byte[] key, int version) {
        this.name = name;
        this.address = address;
        this.key = key;
        this.version = (byte) version;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public LockDevice(String name, String address) {
        this(name, address, new byte[4], 0x32);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Takes a connection: offers the services, then connects as a lock in range does. */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService notifyService = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyService.addCharacteristic(notify);
        BluetoothGattService writeService = new BluetoothGattService(uuid("ffe5"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeService.addCharacteristic(write);
        shadow.addDiscoverableService(notifyService);
        shadow.addDiscoverableService(writeService);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (!inRange) {
                    return; // no write reaches a lock out of range
                }
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (inRange && characteristic.getUuid().equals(write.getUuid())) {
                    received(characteristic.getValue());
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** The lock goes out of range: the link drops. */
    public void leave() {
        inRange = false;
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void received(byte[] piece) {
        incoming.write(piece, 0, piece.length);
        byte[] data = incoming.toByteArray();
        int end = data.length > 1 ? indexOf(data, (byte) 0x7E, 1) : -1;
        if (data[0] != 0x7E) {
            incoming.reset();
        } else if (end > 0 && data.length >= end + 2) {
            incoming.reset();
            byte[] body = unescape(Arrays.copyOfRange(data, 1, end));
            if (!silent) {
                answer(body);
            }
        }
    }

    private void answer(byte[] body) {
        if (body.length != 26 || crc16(Arrays.copyOf(body, 24)) != (((body[24] & 0xFF) << 8) | (body[25] & 0xFF))) {
            rejected++;
            return;
        }
        int command = ((body[6] & 0xFF) << 8) | (body[7] & 0xFF);
        byte[] sealed = Arrays.copyOfRange(body, 8, 24);
        byte[] plain = aes(Cipher.DECRYPT_MODE, sealed, baseKey());
        byte[] reply = new byte[16];
        if (command == 0x34 && Arrays.equals(Arrays.copyOf(plain, 4), key)) {
            if (plain[8] == 1) {
                Calendar set = Calendar.getInstance();
                set.set(2000 + fromBcd(plain[9]), fromBcd(plain[10]) - 1, fromBcd(plain[11]), fromBcd(plain[12]), fromBcd(plain[13]), fromBcd(plain[14]));
                clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
            }
            Calendar clock = Calendar.getInstance();
            clock.setTimeInMillis(System.currentTimeMillis() + clockOffset);
            reply[3] = 1;
            int[] fields = {clock.get(Calendar.YEAR) % 100, clock.get(Calendar.MONTH) + 1, clock.get(Calendar.DAY_OF_MONTH),
                    clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE), clock.get(Calendar.SECOND)};
            for (int i = 0; i < 6; i++) {
                reply[4 + i] = toBcd(fields[i]);
            }
        } else if ((command == 0x90 || command == 0x09) && (plain[0] ^ 0x55) == key[0] && (plain[1] ^ plain[4]) == key[1]
                && (plain[2] ^ plain[5]) == key[2] && (plain[3] ^ plain[6]) == key[3]) {
            reply[4] = (byte) (locked ? 0x00 : 0x01);
            reply[5] = (byte) (1 + (int) (Math.random() * 200));
            reply[6] = (byte) battery;
            reply[7] = (byte) (1 + (int) (Math.random() * 200));
            lastStatus = reply;
        } else if (command == 0x91) {
            if (version == 0x34) {
                plain = aes(Cipher.DECRYPT_MODE, sealed, rotatedKey(lastStatus[5], lastStatus[6], lastStatus[7]));
            }
            boolean open = plain[6] == 0x55, close = plain[6] == 0x66;
            boolean echoed = plain[4] == lastStatus[5] && plain[5] == lastStatus[6] && plain[15] == lastStatus[7]
                    && Arrays.equals(Arrays.copyOf(plain, 4), new byte[]{0, 0, 0, 1});
            if (echoed && (open || close)) {
                locked = close;
                reply[4] = 1;
            }
            reply[6] = (byte) battery;
        } else {
            rejected++;
            return;
        }
        send(command, reply);
    }

    private void send(int command, byte[] reply) {
        byte[] content = new byte[24];
        content[0] = 0x01;
        content[2] = version;
        content[5] = (byte) command;
        content[7] = (byte) command;
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, reply, baseKey()), 0, content, 8, 16);
        int crc = crc16(content);
        byte[] body = Arrays.copyOf(content, 26);
        body[24] = (byte) (crc >> 8);
        body[25] = (byte) crc;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x7E);
        for (byte b : body) {
            if (b == 0x7E || b == 0x7D) {
                frame.write(0x7D);
                frame.write(b == 0x7E ? 0x5E : 0x5D);
            } else {
                frame.write(b);
            }
        }
        frame.write(0x7E);
        frame.write(0x7E);
        byte[] bytes = frame.toByteArray();
        Handler main = new Handler(Looper.getMainLooper());
        for (int start = 0; start < bytes.length; start += 20) {
            byte[] piece = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 20));
            main.post(() -> {
                if (notifying) {
                    notify.setValue(piece);
                    app.onCharacteristicChanged(gatt, notify);
                }
            });
        }
    }

    private byte[] baseKey() {
        byte[] expanded = new byte[16];
        for (int i = 0; i < 4; i++) {
            expanded[4 + i] = key[i];
            expanded[12 + i] = (byte) ~key[i];
        }
        return expanded;
    }

    /** The key a version 4 lock takes its open and close commands under. */
    private byte[] rotatedKey(byte first, byte last, byte turn) {
        byte[] base = baseKey();
        int shift = (turn + 1) & 0xFF;
        byte[] rotated = new byte[16];
        for (int i = 0; i < 16; i++) {
            rotated[i] = base[(i + shift % 16) % 16];
        }
        int swap = shift / 16;
        int other = swap < 15 ? swap + 1 : 0;
        byte kept = rotated[swap];
        rotated[swap] = rotated[other];
        rotated[other] = kept;
        rotated[0] = first;
        rotated[15] = last;
        return rotated;
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-16 with polynomial 0x1021, starting at 0, bit by bit. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    private static byte[] unescape(byte[] escaped) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < escaped.length; i++) {
            if (escaped[i] == 0x7D && i + 1 < escaped.length) {
                out.write(escaped[++i] == 0x5E ? 0x7E : 0x7D);
            } else {
                out.write(escaped[i]);
            }
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte value, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static byte toBcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }

    private static int fromBcd(byte bcd) {
        return (bcd >> 4 & 0x0F) * 10 + (bcd & 0x0F);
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
