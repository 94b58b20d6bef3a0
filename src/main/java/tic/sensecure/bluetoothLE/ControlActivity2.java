/*
 * Drives one Bluetooth LE session with a lock: it binds BLEService2, enables notifications on the
 * characteristic whose UUID starts "ffe4", then runs a request/reply exchange that writes framed
 * packets to "ffe9" and decrypts each notified reply. The int field sequence holds the exchange
 * state, and gattReceiver acts on each reply by its value: 1 checks the lock clock, 2 confirms a
 * clock write, 3 sends the open or close command, 4 confirms it, and 5 reads the final status.
 * Four CountDownTimers started in onCreate resend a step or give up, and the state machine cancels
 * them as replies arrive. The outcome is either uploaded with QueryTask or, offline, written to
 * the "HISTORYARRAY" and "LOCKARRAY" preferences. The status is then returned as the activity
 * result through disconnectAndFinish.
 */
package tic.sensecure.bluetoothLE;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.crypto.AppUtils;
import tic.sensecure.crypto.CryptoUtils;
import tic.sensecure.model.QueryTask;
import tic.sensecure.model.UserRecord;

public class ControlActivity2 extends AppCompatActivity {
    private final static String TAG = "ControlActivity2";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and disconnectAndFinish;
     * writeValue and the receiver branches call it directly, so they depend on the service still
     * being bound.
     */
    private BLEService2 bleService;

    private String deviceAddress;
    /**
     * These values come from the launching intent's extras in onCreate; lockStatus is only read in
     * state 3, when the reported status byte is neither 0x00 nor 0x01.
     */
    private String lockId,latitude,longitude,lockSno,lockStatus;
    /**
     * The state this session aims for or has reached, "Locked" or "Unlocked"; states 3 and 4,
     * timer3 and state 5 all rewrite it, and it becomes the reported result.
     */
    private String lockState;
    /**
     * Result placed under "status" in the returned intent: the reached lockState, or "nochange"
     * when the online upload does not answer "1".
     */
    private String finalStatus;

    private ProgressDialog progressDialog;

    private WMSenseHub senseHub = WMSenseHub.getInstance();

    private SharedPreferences prefs;
    private String battery;
    /**
     * Found by enableNotifyCharacteristic; if several characteristics match, the last one found is
     * kept. State 5 and timer2 switch its notifications off again.
     */
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Reassigned by writeValue to the characteristic most recently written.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * State of the exchange, from 1 to 5; the receiver picks its action from this value when a
     * reply arrives, so each branch sets the next state before or just after sending the request
     * whose reply it expects.
     */
    private int sequence = 1;
    /**
     * First notification of a two-part reply (20 bytes or more), kept until the shorter second
     * part arrives and the two are merged.
     */
    byte[] receivedData = new byte[20];
    /**
     * Taken from the fourth byte of the first reply part each time a reply is merged;
     * sendLockCommand compares it with 0x34 to choose the encryption call.
     */
    private byte protocolVersion;
    byte[] decryptedData;
    /**
     * BCD time as {second, minute, hour}, refreshed by each buildKeyStream call and read right
     * after it by the status senders.
     */
    private int[] timeBcd = new int[3];
    /**
     * Four key bytes shared by every encrypt and decrypt call; the read-datetime, set-datetime and
     * status senders overwrite it before they use it.
     */
    private byte[] userKey = new byte[4];

    /**
     * timer1 resends the clock read, timer2 gives up the session, timer3 resends the lock command
     * and timer4 resends the status query; all are created in onCreate.
     */
    private CountDownTimer timer1;
    private CountDownTimer timer2;
    private CountDownTimer timer3;
    private CountDownTimer timer4;

    /**
     * Byte stuffing used by packFrame and by the receiver: 0x7E marks frame edges, and inside a
     * frame 0x7E is sent as 7D 5E and 0x7D as 7D 5D.
     */
    static byte escapeByte = (byte) 0x7D;
    static byte escapeEnd = (byte) 0x5D;
    static byte frameByte = (byte) 0x7E;
    static byte frameEndByte = (byte) 0x5E;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BLEService2.LocalBinder, so the bound service must be
            // BLEService2 running in the same process.
            bleService = ((BLEService2.LocalBinder) service).getService();

            Log.e(TAG, "Service_Connected");

            // If initialization fails, the activity unbinds and finishes at once, and no
            // connection is attempted.
            if (!bleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                disconnectAndFinish();
                return;
            }

            // Automatically connects to the device upon successful start-up initialization.
            bleService.connect(deviceAddress);
            Log.e(TAG, "OnService mac: " + deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "onServiceDisconnected----------------------------------------");
            // The field is cleared so later code does not reach a dead service; the receiver
            // branches and writeValue still dereference it and would throw if a broadcast arrived
            // after this.
            bleService = null;
        }
    };

    /**
     * Runs on ACTION_GATT_SERVICES_DISCOVERED: it scans every characteristic of every service and
     * turns on notifications for each one whose UUID hex begins with "ffe4", so replies from the
     * lock arrive as ACTION_DATA_CHANGED broadcasts.
     */
    private void enableNotifyCharacteristic(
            List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid;
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                Long uuidLong = gattCharacteristic.getUuid().getMostSignificantBits();
                // Long.toHexString drops leading zeros, so a UUID whose top bits are
                // 0x0000ffe400001000 gives "ffe400001000" and the prefix "ffe4"; a
                // most-significant half shorter than four hex digits would make substring throw.
                uuid = Long.toHexString(uuidLong).substring(0, 4);

                if (uuid.equals("ffe4")) {
                    notifyCharacteristic = gattCharacteristic;
                    bleService.setCharacteristicNotification(notifyCharacteristic, true);

                    Log.e(TAG, "ffe4 setCharacteristicNotification: " + gattCharacteristic.getUuid().toString());
                }
            }
        }
    }

    /**
     * Table-driven CRC over the whole array, processed four bits at a time, high nibble first,
     * starting from 0. Each step shifts the top nibble of crc out, shifts crc left by four while
     * keeping 16 bits, and XORs in the table entry chosen by that top nibble XOR the data nibble.
     * For the single byte 0x01 the high nibble leaves crc at 0, and the low nibble picks
     * crcTable[1], giving 0x1021.
     */
    public static int crc16(byte[] array) {
        int[] crcTable = new int[]{
                0x0000, 0x1021, 0x2042, 0x3063,
                0x4084, 0x50a5, 0x60c6, 0x70e7,
                0x8108, 0x9129, 0xa14a, 0xb16b,
                0xc18c, 0xd1ad, 0xe1ce, 0xf1ef};

        int crc = 0x0000;
        for (int i = 0; i < array.length; i++) {
            byte b = array[i];
            // 计算高四位
            int da = (byte) (crc >> 12) & 0xff;
            // 左移四位并保留低16位
            crc = (crc << 4) & 0xffff;
            // The index is always 0..15 because both operands are single nibbles, so the
            // sixteen-entry table is never overrun.
            crc = (crc ^ crcTable[(da ^ ((b >> 4) & 0x0f)) & 0xff]) & 0xffff;

            // 计算高四位
            da = (byte) (crc >> 12) & 0xff;
            // 左移四位并保留低16位
            crc = (crc << 4) & 0xffff;
            crc = (crc ^ crcTable[(da ^ (b & 0x0f)) & 0xff]) & 0xffff;
        }
        // The result fits in 16 bits; buildPacket appends it high byte first.
        return crc;
    }

    /**
     * Wraps Src in a frame: a leading 0x7E, the body with 0x7E and 0x7D each replaced by a
     * two-byte escape, then two trailing 0x7E. For Src {01, 7E, 02} one frame byte is counted, so
     * the result has 3 + 1 + 0 + 3 = 7 bytes: 7E 01 7D 5E 02 7E 7E.
     */
    public static byte[] packFrame(byte[] Src) {
        byte[] Rvl;
        int cmdLength = 0;
        int deal = 0;
        // Counting first gives the exact output size, because every escaped byte adds exactly one
        // extra byte.
        for (int i = 0; i < Src.length; i++) {
            if (Src[i] == frameByte) {
                cmdLength += 1;
            }
            if (Src[i] == escapeByte) {
                deal += 1;
            }
        }

        // The 3 is the one opening and two closing frame bytes, written below before the body is
        // filled.
        Rvl = new byte[Src.length + cmdLength + deal + 3];
        Rvl[0] = frameByte;
        Rvl[Rvl.length - 2] = frameByte;
        Rvl[Rvl.length - 1] = frameByte;
        int index = 1;

        for (int i = 0; i < Src.length; i++) {
            if (Src[i] != frameByte && Src[i] != escapeByte) {
                Rvl[index] = Src[i];
                index++;
                continue;
            }
            if (Src[i] == frameByte) {
                Rvl[index] = escapeByte;
                index++;
                Rvl[index] = frameEndByte;
                index++;
            }
            if (Src[i] == escapeByte) {
                Rvl[index] = escapeByte;
                index++;
                Rvl[index] = escapeEnd;
                index++;
            }
        }
        // The whole framed command is logged as hex, including payload bytes.
        StringBuilder stringBuilder = new StringBuilder();
        for (byte byteChar : Rvl) {
            stringBuilder.append(String.format("%02X ", byteChar));
        }
        Log.e(TAG, "PackCMD string: " + stringBuilder.toString());
        return Rvl;
    }

    /**
     * Lays out four header bytes, arrayLength and cmdType as big-endian 16-bit fields, then the
     * key bytes as payload, appends a CRC over all of it, and frames the result. With a 16-byte
     * payload the packet is 24 bytes, 26 with the CRC, and at least 29 once framed. arrayLength is
     * written exactly as the caller passes it; it is not derived from key.length.
     */
    public static byte[] buildPacket(byte byte1, byte byte2, byte byte3, byte byte4,
                                     int arrayLength, int cmdType,
                                     byte[] key) {
        byte[] packet = new byte[8 + key.length];
        packet[0] = byte1;
        packet[1] = byte2;
        packet[2] = byte3;
        packet[3] = byte4;
        // Only the low 16 bits are kept, so 9 becomes 00 09 and a value of 65536 or more wraps.
        packet[4] = (byte) ((arrayLength >> 8) & (0xFF));
        packet[5] = (byte) ((arrayLength) & (0xFF));
        packet[6] = (byte) ((cmdType >> 8) & (0xFF));
        packet[7] = (byte) ((cmdType) & (0xFF));
        System.arraycopy(key, 0, packet, 8, key.length);

        // The CRC covers the unframed header and payload, and it is computed before escaping, so
        // escape bytes added by packFrame are not part of it.
        int iCRC = crc16(packet);
        byte[] byNewBuf = new byte[packet.length + 2];
        System.arraycopy(packet, 0, byNewBuf, 0, packet.length);

        // High CRC byte first, then low: a CRC of 0x1021 is sent as 10 21.
        byNewBuf[byNewBuf.length - 1] = (byte) ((iCRC) & (0xFF));
        byNewBuf[byNewBuf.length - 2] = (byte) ((iCRC >> 8) & (0xFF));

        return packFrame(byNewBuf);
    }

    /**
     * Sends the status query used in states 1 and 2 (command 0x0090). The 16-byte plaintext holds
     * four key bytes mixed with the current time, then the BCD hour, minute and second, then
     * zeros; it is passed to CryptoUtils.encryptAes with the key and sent in 20-byte chunks.
     */
    private void sendGetStatusSeq(byte[] userKey) {
        byte[] array = new byte[16];

        this.userKey[0] = userKey[0];
        this.userKey[1] = userKey[1];
        this.userKey[2] = userKey[2];
        this.userKey[3] = userKey[3];

        // Must run before the timeBcd reads below, because buildKeyStream is what refreshes
        // timeBcd; called in the other order, the bytes would carry the time of the previous
        // query.
        int[] keyStream = buildKeyStream();

        // The stream is stored in reverse, so with key bytes k0..k3 at 14:05:09 the first seven
        // bytes are k0^0x55, k1^0x14, k2^0x05, k3^0x09, 14, 05, 09.
        array[0] = (byte) keyStream[3];
        array[1] = (byte) keyStream[2];
        array[2] = (byte) keyStream[1];
        array[3] = (byte) keyStream[0];
        array[4] = (byte) timeBcd[2];
        array[5] = (byte) timeBcd[1];
        array[6] = (byte) timeBcd[0];
        array[7] = (byte) 0x00;
        array[8] = (byte) 0x00;
        array[9] = (byte) 0x00;
        array[10] = (byte) 0x00;
        array[11] = (byte) 0x00;
        array[12] = (byte) 0x00;
        array[13] = (byte) 0x00;
        array[14] = (byte) 0x00;
        array[15] = (byte) 0x00;


        // If encryption throws, the empty array stays and an 8-byte-header packet with no payload
        // is still framed and sent.
        byte[] cmdGetStatus = new byte[0];
        try {
            cmdGetStatus = CryptoUtils.encryptAes(array, this.userKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The length field is fixed at 9 whatever the encrypted payload size.
        byte[] getStatusSeq = ControlActivity2.buildPacket(
                //header
                (byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                //length
                9,
                //CMD_TYPE
                0x0090,
                //payload
                cmdGetStatus);

        StringBuilder stringBuilder = new StringBuilder();

        // the first four bytes are derived from the user key and stay out of the log
        for (int i = 4; i < array.length; i++) {
            stringBuilder.append(String.format("%02X ", array[i]));
        }


        Log.e(TAG, "GetStatus  string: " + stringBuilder.toString());

        sendChunked(getStatusSeq);
    }

    /**
     * Same plaintext and key handling as sendGetStatusSeq, but with command 0x0009; used for the
     * final status read in state 5 and for timer4's resend.
     */
    private void sendGetStatus(byte[] userKey) {
        byte[] array = new byte[16];

        this.userKey[0] = userKey[0];
        this.userKey[1] = userKey[1];
        this.userKey[2] = userKey[2];
        this.userKey[3] = userKey[3];

        int[] keyStream = buildKeyStream();

        array[0] = (byte) keyStream[3];
        array[1] = (byte) keyStream[2];
        array[2] = (byte) keyStream[1];
        array[3] = (byte) keyStream[0];
        array[4] = (byte) timeBcd[2];
        array[5] = (byte) timeBcd[1];
        array[6] = (byte) timeBcd[0];
        array[7] = (byte) 0x00;
        array[8] = (byte) 0x00;
        array[9] = (byte) 0x00;
        array[10] = (byte) 0x00;
        array[11] = (byte) 0x00;
        array[12] = (byte) 0x00;
        array[13] = (byte) 0x00;
        array[14] = (byte) 0x00;
        array[15] = (byte) 0x00;


        byte[] cmdGetStatus = new byte[0];
        try {
            cmdGetStatus = CryptoUtils.encryptAes(array, this.userKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] getStatusFC = buildPacket(
                //header
                (byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                //length
                9,
                //CMD_TYPE
                0x0009,
                //payload
                cmdGetStatus);

        StringBuilder stringBuilder = new StringBuilder();

        // the first four bytes are derived from the user key and stay out of the log
        for (int i = 4; i < array.length; i++) {
            stringBuilder.append(String.format("%02X ", array[i]));
        }


        Log.e(TAG, "GetStatus  string: " + stringBuilder.toString());

        sendChunked(getStatusFC);
    }

    /**
     * Sends the clock read that starts the exchange. response must hold at least 14 bytes: four
     * key bytes, four more bytes, then six BCD date and time bytes. These are spread into a
     * 16-byte block with zeros at positions 8 and 15, encrypted with the first four bytes as key,
     * and sent through CryptoUtils.buildFrame.
     */
    private void sendReadDatetime(byte[] response) {
        byte[] array = new byte[16];

        // The block places response[0..7] at 0..7, a zero at 8, response[8..13] at 9..14, and a
        // zero at 15.
        array[0] = response[0];
        array[1] = response[1];
        array[2] = response[2];
        array[3] = response[3];
        array[4] = response[4];
        array[5] = response[5];
        array[6] = response[6];
        array[7] = response[7];
        array[8] = (byte) 0x00;
        array[9] = response[8];
        array[10] = response[9];
        array[11] = response[10];
        array[12] = response[11];
        array[13] = response[12];
        array[14] = response[13];
        array[15] = (byte) 0x00;


        StringBuilder stringBuilder = new StringBuilder();

        // the first four bytes carry the user key and stay out of the log
        for (int i = 4; i < array.length; i++) {
            stringBuilder.append(String.format("%02X ", array[i]));
        }


        // The session key comes from the first four request bytes, so every later encrypt and
        // decrypt uses the key picked in the ACTION_DATA_SET branch or in timer1.
        userKey[0] = response[0];
        userKey[1] = response[1];
        userKey[2] = response[2];
        userKey[3] = response[3];

        byte[] encryptDatetime = new byte[0];
        try {
            encryptDatetime = CryptoUtils.encryptAes(array, userKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike the status and lock commands, this frame comes from CryptoUtils.buildFrame and
        // not from the local buildPacket.
        byte[] readDatetime = CryptoUtils.buildFrame(
                (byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                0x0015,
                52,
                encryptDatetime);

        Log.e(TAG, "Cmd_readDatetime  string: " + stringBuilder.toString());

        sendChunked(readDatetime);

    }

    /**
     * Sends the clock write chosen in state 1 when the lock clock disagrees. data must hold at
     * least 16 bytes; they are copied as they are into the plaintext, and data[0..3] also become
     * userKey. The reply is handled in state 2.
     */
    private void sendSetDatetime(byte[] data) {
        byte[] array = new byte[16];

        array[0] = data[0];
        array[1] = data[1];
        array[2] = data[2];
        array[3] = data[3];
        array[4] = data[4];
        array[5] = data[5];
        array[6] = data[6];
        array[7] = data[7];
        array[8] = data[8];
        array[9] = data[9];
        array[10] = data[10];
        array[11] = data[11];
        array[12] = data[12];
        array[13] = data[13];
        array[14] = data[14];
        array[15] = data[15];


        StringBuilder stringBuilder = new StringBuilder();

        // the first four bytes carry the user key and stay out of the log
        for (int i = 4; i < array.length; i++) {
            stringBuilder.append(String.format("%02X ", array[i]));
        }


        // Taking the key from data keeps it the same as the key that reads the reply, since the
        // caller passes the current userKey in these four bytes.
        userKey[0] = data[0];
        userKey[1] = data[1];
        userKey[2] = data[2];
        userKey[3] = data[3];

        byte[] encryptData = new byte[0];
        try {
            encryptData = CryptoUtils.encryptAes(array, userKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] setData = CryptoUtils.buildFrame(
                (byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00,
                0x0015,
                52,
                encryptData);

        Log.e(TAG, "Cmd_setDatetime  string: " + stringBuilder.toString());

        sendChunked(setData);

    }

    /**
     * Writes command to the "ffe9" characteristic of the "ffe5" service in 20-byte pieces, in
     * order. A 29-byte frame goes out as 20 then 9 bytes. A 20-byte frame skips the loop and goes
     * out once, and a 40-byte frame as 20 and 20. An empty command still causes one write of zero
     * bytes.
     */
    private void sendChunked(byte[] command) {
        int iPlainLen = command.length;
        int blocks = 20;
        byte[] byData;

        while (iPlainLen > blocks) {
            byData = new byte[blocks];
            // command.length - iPlainLen is the offset of the first unsent byte, since iPlainLen
            // counts the bytes still to send.
            System.arraycopy(command, command.length - iPlainLen, byData, 0, blocks);
            String text = "";
            if (byData.length > 0) {
                StringBuilder stringBuilder = new StringBuilder(byData.length);
                for (byte byteChar : byData)
                    stringBuilder.append(String.format("%02X ", byteChar));
                text = "发送：" + stringBuilder.toString() + "\n";
            }

            Log.e(TAG, "Send_CMD1: " + text + " data length " + byData.length);

            writeValue("ffe5", "ffe9", byData);

            iPlainLen -= blocks;
        }

        // The remainder is 1..20 bytes for any non-empty command, because the loop stops once 20
        // or fewer are left.
        byData = new byte[iPlainLen];
        System.arraycopy(command, command.length - iPlainLen, byData, 0, iPlainLen);
        String Sendtext = "";
        if (byData.length > 0) {

            StringBuilder stringBuilder = new StringBuilder(byData.length);

            for (byte byteChar : byData)
                stringBuilder.append(String.format("%02X ", byteChar));
            Sendtext = " 发送：" + stringBuilder.toString() + "\n";

        }
        Log.e(TAG, "Send_CMD2: " + Sendtext + " data length " + byData.length);
        writeValue("ffe5", "ffe9", byData);


    }

    /**
     * Handles BLEService2 broadcasts on the main thread. The connect and connecting states need no
     * action, a disconnect arms the give-up timer, service discovery enables notifications,
     * ACTION_DATA_SET starts the clock read, and each ACTION_DATA_CHANGED advances the state
     * machine by the current sequence value.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("BLESERVICE.ACTION_GATT_CONNECTED".equals(action)) {
                // nothing to do until the services are discovered
            } else if ("BLESERVICE.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A lost connection stops the clock-read retry and starts the 5-second give-up
                // countdown; timer2 is created in onCreate before the receiver is registered in
                // onResume, so it is never null here.
                if (timer1 != null) {
                    timer1.cancel();
                }
                timer2.start();
            } else if ("BLESERVICE.ACTION_GATT_CONNECTING".equals(action)) {
                // nothing to do while connecting
            } else if ("BLESERVICE.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Only after discovery can the notify characteristic be found; writes through
                // writeValue also need the discovered services.
                enableNotifyCharacteristic(bleService.getSupportedGattServices());

            } else if ("BLESERVICE.ACTION_DATA_SET".equals(action)) {
                Log.e(TAG, "IN ACTION_DATA_SET");


                Log.e(TAG, "ONLINE: invoke Cmd_ReadDatetime");
                // The stored date is split on "/" and the time on ":", and each part must parse as
                // an int; a missing preference gives "" and one field, and reading index 1 then
                // throws ArrayIndexOutOfBoundsException.
                String date = prefs.getString("DATESTAMP", "");
                String time = prefs.getString("TIMESTAMP", "");

                String[] splitDate = date.split("/");
                String[] splitTime = time.split(":");
                {

                    // The device address selects which of two fixed four-byte keys starts the
                    // session. The same choice is repeated in timer1's onFinish, whose list has
                    // one more entry, so a change to either list must be made in both places.
                    if (!(deviceAddress.equals("DC:A6:CF:C2:68:C0") ||
                            deviceAddress.equals("DD:78:42:A9:42:DA") ||
                            deviceAddress.equals("C2:31:CD:BC:60:7F") ||
                            deviceAddress.equals("FD:69:C4:52:DB:B7") ||
                            deviceAddress.equals("CB:C6:F3:15:45:82") ||
                            deviceAddress.equals("CA:DF:DD:3E:DC:BD") ||
                            deviceAddress.equals("C2:68:8F:07:87:78") ||
                            deviceAddress.equals("EB:2E:4C:A8:E5:A4") ||
                            deviceAddress.equals("DD:1B:21:20:FD:D5") ||
                            deviceAddress.equals("CC:D4:3A:9A:34:4E") ||
                            deviceAddress.equals("18:B4:30:55:AC:C2") ||
                            deviceAddress.equals("C0:6F:EC:81:CF:91") ||
                            deviceAddress.equals("E0:87:5F:F3:45:04") ||
                            deviceAddress.equals("FC:97:22:09:3E:59") ||
                            deviceAddress.equals("D7:76:C1:D3:63:75") ||
                            deviceAddress.equals("E1:3D:88:84:C9:8D") ||
                            deviceAddress.equals("D3:C9:88:52:F3:A6") ||
                            deviceAddress.equals("D2:BB:A7:6A:67:5B") ||
                            deviceAddress.equals("C2:99:09:5F:92:00") ||
                            deviceAddress.equals("F4:7F:EA:07:B9:18") ||
                            deviceAddress.equals("C0:56:62:40:C8:6F") ||
                            deviceAddress.equals("EB:A3:7A:4F:E0:FE") ||
                            deviceAddress.equals("ED:30:BC:BB:E2:17") ||
                            deviceAddress.equals("F7:DF:35:3A:EF:31") ||
                            deviceAddress.equals("EF:EA:E5:DD:0E:BE") ||
                            deviceAddress.equals("C9:AC:07:AB:C2:EF") ||
                            deviceAddress.equals("E2:73:3A:82:54:4D") ||
                            deviceAddress.equals("DB:81:48:BB:17:A6") ||
                            deviceAddress.equals("DE:0F:EB:66:09:C7") ||
                            deviceAddress.equals("FF:05:CB:84:36:58") ||
                            deviceAddress.equals("E2:73:3A:82:54:4D") ||
                            deviceAddress.equals("D5:68:1B:E0:9A:A8") ||
                            deviceAddress.equals("FD:AF:72:40:8F:76") ||
                            deviceAddress.equals("EA:21:13:94:BF:AE") ||
                            deviceAddress.equals("E2:8C:63:38:32:15") ||
                            deviceAddress.equals("C0:EB:00:F2:94:81") ||
                            deviceAddress.equals("FF:10:23:E8:DE:C9") ||
                            deviceAddress.equals("EB:CD:EB:66:2E:BD") ||
                            deviceAddress.equals("FF:10:23:E8:DE:C9") ||
                            deviceAddress.equals("FD:73:19:90:F4:A9") ||
                            deviceAddress.equals("D9:EA:AC:38:83:B3") ||
                            deviceAddress.equals("FF:10:23:E8:DE:C9") ||
                            deviceAddress.equals("EB:CD:EB:66:2E:BD") ||
                            deviceAddress.equals("EB:D9:A1:51:F4:61") ||
                            deviceAddress.equals("FF:47:02:96:47:A9") ||
                            deviceAddress.equals("FB:23:77:A6:55:03") ||
                            deviceAddress.equals("D8:48:21:C1:20:F1") ||
                            deviceAddress.equals("D0:FC:DD:AE:7D:9D") ||
                            deviceAddress.equals("FB:74:9D:62:0E:C1") ||
                            deviceAddress.equals("FD:82:0F:8D:45:F7") ||
                            deviceAddress.equals("D9:D8:31:93:D9:6C") ||
                            deviceAddress.equals("E7:66:2B:77:D5:02") ||
                            deviceAddress.equals("E1:8F:A0:72:6D:F4")

                            )) {
                        Log.e(TAG, "new userkey");

                        userKey[0] = 0x00;
                        userKey[1] = 0x00;
                        userKey[2] = 0x00;
                        userKey[3] = 0x00;

                        // Fourteen request bytes: the key, three zeros and 0x01, then BCD of the
                        // three date parts and the three time parts. toBcdByte accepts only 0..79,
                        // so each stored field must be in that range.
                        sendReadDatetime(new byte[]{(userKey[0]), (userKey[1]), (userKey[2]), (userKey[3]),
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, toBcdByte(Integer.parseInt(splitDate[0])),
                                toBcdByte(Integer.parseInt(splitDate[1])), toBcdByte(Integer.parseInt(splitDate[2])),
                                toBcdByte(Integer.parseInt(splitTime[0])), toBcdByte(Integer.parseInt(splitTime[1])),
                                toBcdByte(Integer.parseInt(splitTime[2]))});
                    } else {

                        userKey[0] = 0x12;
                        userKey[1] = 0x34;
                        userKey[2] = 0x56;
                        userKey[3] = 0x78;

                        Log.e(TAG, "default userkey");
                        sendReadDatetime(new byte[]{(userKey[0]), (userKey[1]), (userKey[2]), (userKey[3]),
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, toBcdByte(Integer.parseInt(splitDate[0])),
                                toBcdByte(Integer.parseInt(splitDate[1])), toBcdByte(Integer.parseInt(splitDate[2])),
                                toBcdByte(Integer.parseInt(splitTime[0])), toBcdByte(Integer.parseInt(splitTime[1])),
                                toBcdByte(Integer.parseInt(splitTime[2]))});
                    }

                }

            } else if ("BLESERVICE.ACTION_DATA_CHANGED".equals(action)) {
                Log.e(TAG, "IN ACTION_DATA_CHANGED");
                byte[] lockbuf = new byte[0];
                // Only CHAR_VALUE is used; CHAR_DATA and CHAR_UUID are logged and nothing more.
                // Without CHAR_VALUE, lockbuf stays empty and takes the short-part path below.
                if (intent.hasExtra("CHAR_VALUE")) {
                    StringBuilder stringBuilder = new StringBuilder();
                    lockbuf = intent.getByteArrayExtra("CHAR_VALUE");

                    for (byte byteChar : lockbuf)
                        stringBuilder.append(byteChar);

                    Log.e(TAG, "CHAR_VALUE: " + stringBuilder.toString());
                }
                if (intent.hasExtra("CHAR_DATA")) {
                    String basedata = intent.getStringExtra("CHAR_DATA");
                    Log.e(TAG, "CHAR_DATA:" + basedata);
                }
                if (intent.hasExtra("CHAR_UUID")) {
                    String notifyUUID = intent.getStringExtra("CHAR_UUID");
                    Log.e(TAG, "CHAR_UUID:" + notifyUUID);
                }

                // A reply arrives as two notifications: one of 20 bytes or more is kept as the
                // first part, and a shorter one completes it. One of exactly 19 bytes takes
                // neither path and falls to the CryptoUtils.reset() branch at the end.
                if (lockbuf.length > 19) {
                    Log.e(TAG, "CHAR_DATA > 19");
                    receivedData = lockbuf;
                } else if (lockbuf.length < 19) {

                    Log.e(TAG, "CHAR_DATA < 19");

                    try {
                        // Buffers sized lockbuf.length + 20 leave three zero bytes at the end,
                        // because 19 + (lockbuf.length - 2) bytes are copied in.
                        byte[] merged = new byte[lockbuf.length + 20];
                        byte[] unescaped = new byte[lockbuf.length + 20];

                        //merge 2 packets
                        System.arraycopy(receivedData, 1, merged, 0, 19);
                        // The leading frame byte of the first part and the last two bytes of the
                        // second are dropped; with fewer than two bytes the copy length is
                        // negative, and the exception ends up in the catch below.
                        System.arraycopy(lockbuf, 0, merged, 19, lockbuf.length - 2);

                        // Index 3 of the raw first part is the third header byte, because index 0
                        // is the frame byte.
                        protocolVersion = receivedData[3];

                        StringBuilder versionByte = new StringBuilder();
                        versionByte.append(String.format("%02X ", protocolVersion));
                        Log.e(TAG, "versionByte = " + versionByte.toString());

                        // undo the 0x7D escaping of the frame
                        int i = 0, j = 0, m = 0;
                        // Each 7D 5D pair becomes 7D and each 7D 5E pair becomes 7E, and m counts
                        // the pairs. For merged 01 7D 5E 02, unescaped starts 01 7E 02 and m is 1,
                        // so rbytes is one byte shorter than merged.
                        while (i < merged.length) {
                            if (merged[i] == escapeByte) {
                                if (merged[i + 1] == escapeEnd) {
                                    unescaped[j] = merged[i];
                                }
                                if (merged[++i] == frameEndByte) {
                                    unescaped[j] = frameByte;
                                }
                                m++;
                            } else {
                                unescaped[j] = merged[i];
                            }
                            j++;
                            i++;
                        }
                        byte[] rbytes = new byte[merged.length - m];
                        System.arraycopy(unescaped, 0, rbytes, 0, rbytes.length);

                        byte[] decrypt = new byte[16];
                        // After the unescape, bytes 0..7 are the four header bytes, the length and
                        // the command, so the 16-byte encrypted payload starts at index 8,
                        // matching the layout buildPacket writes.
                        System.arraycopy(rbytes, 8, decrypt, 0, 16);


                        // Every state below reads fields of this decrypted block, so a failure or
                        // too short a result ends up in the "Decrypt exception" log and the state
                        // stays unchanged.
                        decryptedData = CryptoUtils.decryptAes(decrypt, userKey);

                        StringBuilder sb = new StringBuilder(decryptedData != null ? decryptedData.length : 0);

                        for (byte b2 : decryptedData) sb.append(String.format("%02X ", b2));
                        Log.e(TAG, "decrypted:  ====== ControlActivity：" + versionByte.toString());

                        Log.e(TAG, "Sequence: " + sequence);

                        // The date and time are read again for each reply so that states 1 and 2
                        // compare against and send the currently stored values.
                        String datetime = prefs.getString("DATETIME", "");
                        String date = prefs.getString("DATESTAMP", "");
                        String time = prefs.getString("TIMESTAMP", "");
                        String[] splitDate = date.split("/");
                        String[] splitTime = time.split(":");
                        Log.e(TAG, "time: " + date + " " + time);

                        switch (sequence) {
                            case 1:
                                if (senseHub.isOnline()) {
                                    Log.e(TAG, "ONLINE: ENTERED DATE/TIME SETTING");
                                    // The lock's BCD date and hour and minute at bytes 4..8 must
                                    // match the stored ones exactly; seconds are not compared, so
                                    // a clock that is only seconds off still counts as correct.
                                    if ((decryptedData[4]) == toBcdByte(Integer.parseInt(splitDate[0])) &&
                                            (decryptedData[5]) == toBcdByte(Integer.parseInt(splitDate[1])) &&
                                            (decryptedData[6]) == toBcdByte(Integer.parseInt(splitDate[2])) &&
                                            (decryptedData[7]) == toBcdByte(Integer.parseInt(splitTime[0])) &&
                                            (decryptedData[8]) == toBcdByte(Integer.parseInt(splitTime[1]))) {
                                        // The clock is right, so state 2 is skipped and the status
                                        // query goes out at once.
                                        sequence = 3;
                                        Log.e(TAG, "ONLINE: Time correct invoke Cmd_GetStatus sequence 1");
                                        sendGetStatusSeq(userKey);

                                    } else {
                                        Log.e(TAG, "ONLINE: time wrong ! invoke Cmd_SetDatetime");
                                        // Sixteen bytes for sendSetDatetime: the key, 00 00 00 01,
                                        // then 0x01, the BCD date and time, and a zero.
                                        sendSetDatetime(new byte[]{userKey[0], userKey[1], userKey[2], userKey[3],
                                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
                                                (byte) 0x01, toBcdByte(Integer.parseInt(splitDate[0])),
                                                toBcdByte(Integer.parseInt(splitDate[1])),
                                                toBcdByte(Integer.parseInt(splitDate[2])),
                                                toBcdByte(Integer.parseInt(splitTime[0])),
                                                toBcdByte(Integer.parseInt(splitTime[1])),
                                                toBcdByte(Integer.parseInt(splitTime[2])),
                                                (byte) 0x00
                                        });
                                        sequence = 2;
                                    }
                                } else {

                                    Log.e(TAG, "OFFLINE: ENTERED DATE/TIME COMPARISON");
                                    // toHexByte turns each BCD byte into two decimal digits, so
                                    // 0x23 becomes "23" and 0x05 becomes "05", giving a
                                    // yyMMddHHmmss string for format2.
                                    String decrypted = toHexByte(decryptedData[4]) +
                                            toHexByte(decryptedData[5]) +
                                            toHexByte(decryptedData[6]) +
                                            toHexByte(decryptedData[7]) +
                                            toHexByte(decryptedData[8]) +
                                            toHexByte(decryptedData[9]);

                                    //OFFLINE
                                    org.joda.time.format.DateTimeFormatter format1 = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                                    org.joda.time.format.DateTimeFormatter format2 = org.joda.time.format.DateTimeFormat.forPattern("yyMMddHHmmss");

                                    // Days.daysBetween counts whole 24-hour days from the stored
                                    // DATETIME to the lock's clock; a lock clock 23 hours later
                                    // gives 0, and one 25 hours later gives 1.
                                    org.joda.time.Days diff = org.joda.time.Days.daysBetween(format1.parseDateTime(datetime), format2.parseDateTime(decrypted));

                                    // Together the two bounds accept exactly zero whole days in
                                    // either direction.
                                    if (diff.getDays() <= 0 && diff.getDays() >= 0) {

                                        Log.e(TAG, "OFFLINE DATE OK; invoke Cmd_GetStatus 2");

                                        // Sequence is 1 in this branch, so adding 2 moves it to
                                        // state 3, the same as the online path.
                                        sequence = sequence + 2;
                                        sendGetStatusSeq(userKey);
                                    } else {
                                        progressDialog.dismiss();
                                        Log.e(TAG, "OFFLINE DATE EXPIRED");

                                        // The dialog cannot be cancelled, so the session ends only
                                        // through its button.
                                        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                                                .setTitle("Exceed Lock Duration")
                                                .setMessage("You've been offline for more than a day\n" +
                                                        "Please get back online and refresh 'MY LOCKS' page by swiping down to continue using this lock")
                                                .setCancelable(false)
                                                .setPositiveButton("OK", null)
                                                .create();

                                        // The button gets its listener in onShow, so the click
                                        // both dismisses the dialog and runs disconnectAndFinish;
                                        // the null listener passed to the builder does nothing.
                                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(final DialogInterface dialogInterface) {

                                                Button bt = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                                bt.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        dialogInterface.dismiss();
                                                        disconnectAndFinish();
                                                    }
                                                });
                                            }
                                        });
                                        dialog.show();
                                    }
                                }
                                break;
                            case 2:
                                // Check if date/time is successfully set
                                Log.e(TAG, "ENTERED CHECK IF Cmd_SetDatetime 0/1 sequence=2");

                                // decryptedData[3] is the result of the clock write: 1 goes on to
                                // the status query, and 0 is handled below; any other value sends
                                // nothing and leaves the state at 2.
                                if (decryptedData[3] == 1) {
                                    Log.e(TAG, "ONLINE: invoke Cmd_GetStatus ");
                                    sequence = 3;
                                    sendGetStatusSeq(userKey);
                                } else if (decryptedData[3] == 0) {

                                    Log.e(TAG, "WRITE SET_TIME_DATE FAIL");
                                    // A failed write whose first reply byte is 0x40 still
                                    // continues to the status query; any other failed write ends
                                    // the session.
                                    if (decryptedData[0] == 0x40) {
                                        sequence = 3;
                                        sendGetStatusSeq(userKey);
                                    } else {
                                        progressDialog.dismiss();
                                        Log.e(TAG, "dismiss after 2 tries");

                                        disconnectAndFinish();
                                    }


                                }


                                break;
                            case 3: {
                                // The lock has answered the status query, so the clock-read retry
                                // and the give-up countdown are stopped before the lock command
                                // goes out.
                                if (timer1 != null) {
                                    Log.e(TAG, "ctimer1 canceled");
                                    timer1.cancel();
                                }
                                if (timer2 != null) {
                                    timer2.cancel();
                                }
                                Log.e(TAG, "ENTERED initLock Lock status");

                                byte[] newLockCmd;
                                // The command toggles the reported state: status 0x00 sends the
                                // 0x55 command toward "Unlocked", and 0x01 sends 0x66 toward
                                // "Locked".
                                if (decryptedData[4] == (byte) 0x00) {
                                    Log.e(TAG, "DECRYPT[4] = 0X00::invoke cmd_55/OPEN " + decryptedData[7] + " redundant "
                                            + decryptedData[5] + " " + decryptedData[6]);
                                    Log.e(TAG, "mDeviceAddress " + deviceAddress + " " + lockId);

                                    sequence = 4;
                                    lockState = "Unlocked";
                                    // Request bytes 4, 5 and 15 echo bytes 5, 6 and 7 of the
                                    // status reply. sendLockCommand uses only the first 16 bytes,
                                    // so the four key bytes on the end are not sent.
                                    newLockCmd = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, decryptedData[5], decryptedData[6],
                                            (byte) 0x55, (byte) 0x11, (byte) 0x11, (byte) 0x22, (byte) 0x22, (byte) 0x33, (byte) 0x33, (byte) 0x44, (byte) 0x44,
                                            decryptedData[7], userKey[0], userKey[1], userKey[2], userKey[3]};

                                    sendLockCommand(newLockCmd);
                                } else if (decryptedData[4] == (byte) 0x01) {
                                    Log.e(TAG, "DECRYPT[4] @ 0X01::invoke cmd_66/CLOSE " + decryptedData[7] + " redundant " + decryptedData[5] + " " + decryptedData[6]);

                                    lockState = "Locked";
                                    sequence = 4;
                                    newLockCmd = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, decryptedData[5], decryptedData[6],
                                            (byte) 0x66, (byte) 0x11, (byte) 0x11, (byte) 0x22, (byte) 0x22, (byte) 0x33, (byte) 0x33, (byte) 0x44, (byte) 0x44,
                                            decryptedData[7],
                                            userKey[0], userKey[1], userKey[2], userKey[3]};
                                    sendLockCommand(newLockCmd);

                                } else if (lockStatus.equalsIgnoreCase("Unlocked")) {
                                    // Any other status byte falls back to the intent's lockStatus:
                                    // a lock listed as unlocked is closed, and anything else is
                                    // opened.
                                    sequence = 4;
                                    lockState = "Locked";
                                    newLockCmd = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, decryptedData[5], decryptedData[6],
                                            (byte) 0x66, (byte) 0x11, (byte) 0x11, (byte) 0x22, (byte) 0x22, (byte) 0x33, (byte) 0x33, (byte) 0x44, (byte) 0x44,
                                            decryptedData[7],
                                            userKey[0], userKey[1], userKey[2], userKey[3]};
                                    sendLockCommand(newLockCmd);

                                } else {
                                    sequence = 4;
                                    lockState = "Unlocked";
                                    newLockCmd = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, decryptedData[5], decryptedData[6],
                                            (byte) 0x55, (byte) 0x11, (byte) 0x11, (byte) 0x22, (byte) 0x22, (byte) 0x33, (byte) 0x33, (byte) 0x44, (byte) 0x44,
                                            decryptedData[7],
                                            userKey[0], userKey[1], userKey[2], userKey[3]};
                                    sendLockCommand(newLockCmd);

                                }


                                Log.e(TAG, "Sequence3: " + sequence);

                                // If no confirmation arrives within 5 seconds, timer3 resends a
                                // lock command and then arms timer2.
                                if (timer3 != null)
                                    timer3.start();


                            }
                            break;
                            case 4:
                                // The lock command has been answered, so neither the resend nor
                                // the give-up timer may fire now.
                                if (timer3 != null)
                                    timer3.cancel();
                                if (timer2 != null)
                                    timer2.cancel();
                                // Byte 4 equal to 0x01 confirms the command, and byte 6 is stored
                                // as the battery value in signed decimal; any other answer flips
                                // lockState back to the state before the command.
                                if (decryptedData[4] == 0x01) {

                                    Log.e(TAG, "Cmd_Lock success!!!!");
                                    byte batteryLevel = decryptedData[6];
                                    battery = String.valueOf(batteryLevel);
                                } else {
                                    // The toggle assumes lockState is "Locked" or "Unlocked"; any
                                    // other value becomes "Locked".
                                    lockState = lockState.equals("Locked") ? "Unlocked" : "Locked";
                                }


                                Log.e(TAG, "invoke Second Cmd_GetStatus 2");
                                try {
                                    // Serial numbers containing "Tv" or "WMD" wait 6 seconds
                                    // before the final status query, and others query at once; a
                                    // null lockSno throws here and is logged by the catch, and no
                                    // query is sent.
                                    if (lockSno.contains("Tv") || (lockSno.contains("WMD"))) {

                                        // The state changes only when the delayed runnable runs,
                                        // so a reply arriving during the 6 seconds is still
                                        // handled as state 4.
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                sequence = 5;

                                                sendGetStatus(userKey);
                                                if (timer4 != null)
                                                    timer4.start();
                                                Log.e(TAG, "delay ................ " + lockSno);
                                            }
                                        }, 6000);


                                    } else {
                                        sequence = 5;
                                        sendGetStatus(userKey);
                                        if (timer4 != null)
                                            timer4.start();
                                        Log.e(TAG, "No delay ................ " + lockSno);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "delay exception: " + e.toString());
                                }
                                break;
                            case 5:
                                if (timer4 != null)
                                    timer4.cancel();
                                if (timer2 != null)
                                    timer2.cancel();
                                Log.e(TAG, "setCharacterNotification = false");

                                // Notifications are turned off first, so no later reply can enter
                                // the state machine while the result is stored.
                                bleService.setCharacteristicNotification(notifyCharacteristic, false);


                                Log.e(TAG, "FINAL: READ ACTION STATUS");

                                byte batteryLevel = decryptedData[6];
                                battery = String.valueOf(batteryLevel);
                                // In the status reply 0x00 means locked and 0x01 unlocked, the
                                // same reading state 3 uses; other values keep the lockState from
                                // state 4.
                                switch (decryptedData[4]) {
                                    case (byte) 0x00:
                                        lockState = "Locked";
                                        break;
                                    case (byte) 0x01:
                                        lockState = "Unlocked";
                                        break;
                                }

                                // The result is stored after 500 ms on the main thread, with the
                                // online or offline path chosen at that moment.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (senseHub.isOnline()) {
                                            Log.e(TAG, "Entered final ONLINE mode");

                                            // The upload arguments are the action name, lock id,
                                            // reached state, coordinates, battery and user id, in
                                            // the order QueryTask's execute receives them.
                                            new QueryTask(new QueryTask.ResponseListener() {
                                                @Override
                                                public void onResponse(String upload) {
                                                    Log.e(TAG, "UPLOAD FINISHED");
                                                    // An answer of "1" reports the reached state, and
                                                    // any other answer reports "nochange"; either way
                                                    // the activity returns RESULT_OK and finishes.
                                                    finalStatus = upload.equalsIgnoreCase("1") ? lockState : "nochange";
                                                    Log.e(TAG, "final status: " + finalStatus);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("status", finalStatus);

                                                    ControlActivity2.this.setResult(RESULT_OK, new Intent().putExtras(bundle));

                                                    disconnectAndFinish();

                                                }
                                            }).execute("update_status",
                                                    lockId,
                                                    lockState,
                                                    latitude,
                                                    longitude,
                                                    battery,
                                                    senseHub.getUserId());
                                        } else {
                                            Log.e(TAG, "Entered final OFFLINE mode");
                                            // The offline path always reports the reached state,
                                            // because there is no upload to confirm it.
                                            finalStatus = lockState; // for main activity
                                            String status = null;
                                            switch(lockState)
                                            {
                                                case "Unlocked":
                                                    status = "UNLOCKED";
                                                    break;
                                                case "Locked":
                                                    status = "LOCKED";
                                                    break;
                                                default:
                                                    status = "NO STATUS CHANGE";
                                                    break;
                                            }
                                            Toast.makeText(context,status,Toast.LENGTH_SHORT).show();
                                            // The timestamp uses the device's local time in the
                                            // same "yyyy-MM-dd HH:mm:ss" form as the stored
                                            // DATETIME.
                                            Calendar calendar = Calendar.getInstance();
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                            String timestamp = simpleDateFormat.format(calendar.getTime());

                                            UserRecord userRecord = new UserRecord();
                                            userRecord.setLockId(lockId);
                                            userRecord.setUser(senseHub.getUserId());
                                            userRecord.setAction(lockState);
                                            userRecord.setTimestamp(timestamp);
                                            userRecord.setLongitude(longitude);
                                            userRecord.setLatitude(latitude);

                                            //TO PUT INTO LOCALSTORAGE
                                            JSONArray jsonArray = new JSONArray();

                                            //STORE ENTIRE USER RECORD INTO SHAREDPREF IF DNE

                                            if(!prefs.contains("HISTORYARRAY")) //history array dne
                                            {
                                                try {
                                                    // The history is seeded from the record only when no
                                                    // history exists yet; a JSONException here is logged
                                                    // and storage continues below.
                                                    jsonArray = new JSONArray(userRecord);
                                                    prefs.edit().putString("HISTORYARRAY", jsonArray.toString()).apply();
                                                } catch (JSONException e) {
                                                    Log.e(TAG, "JSONException on HISTORYARRAY putarray: " +  e.toString() );
                                                }
                                            }
                                            try
                                            {
                                                // Each stored entry is copied field by field into
                                                // jsonArray, so the rewritten history keeps the six
                                                // keys; a missing or unparsable value throws
                                                // JSONException, is logged, and jsonArray keeps only
                                                // what was added before.
                                                JSONArray jsonHisArray = new JSONArray(prefs.getString("HISTORYARRAY", ""));
                                                Log.e(TAG, "array from sp: " + jsonArray.toString());
                                                for (int i = 0; i < jsonHisArray.length(); i++)
                                                {
                                                    JSONObject explrObject = jsonHisArray.getJSONObject(i);

                                                    JSONObject jsonObject1 = new JSONObject();
                                                    jsonObject1.put("lock_id", explrObject.getString("lock_id"));
                                                    jsonObject1.put("user_id", explrObject.getString("user_id"));
                                                    jsonObject1.put("timestamp", explrObject.getString("timestamp"));
                                                    jsonObject1.put("action", explrObject.getString("action"));
                                                    jsonObject1.put("geo_lat", explrObject.getString("geo_lat"));
                                                    jsonObject1.put("geo_lng", explrObject.getString("geo_lng"));

                                                    jsonArray.put(jsonObject1);
                                                    Log.e(TAG,"array history: " + jsonArray.toString());
                                                }
                                            }
                                            catch (JSONException e)
                                            {
                                                Log.e(TAG, "JSONException on JSONArray getarray: " +  e.toString() );
                                            }

                                            // The new record is appended after the copied history,
                                            // and the whole array replaces the stored value.
                                            JSONObject jsonObject = new JSONObject(); //append the new history entry
                                            try {
                                                jsonObject.put("lock_id", userRecord.getLockId());
                                                jsonObject.put("user_id",userRecord.getUser());
                                                jsonObject.put("timestamp",userRecord.getTimestamp());
                                                jsonObject.put("action",userRecord.getAction());
                                                jsonObject.put("geo_lat",userRecord.getLatitude());
                                                jsonObject.put("geo_lng",userRecord.getLongitude());

                                                jsonArray.put(jsonObject);

                                                prefs.edit().putString("HISTORYARRAY", jsonArray.toString()).apply();

                                                Log.e(TAG,"array intosp: " + jsonArray.toString());
                                            }catch (JSONException e)
                                            {
                                                Log.e(TAG, "JSONException on HISTORYARRAY getarray: " +  e.toString() );
                                            }

                                            //UPDATE THIS LOCK IN LOCKARRAY

                                            try {
                                                //TO GET LOCKARRAY FROM LOCALSTORAGE
                                                JSONArray jsonLockArray = new JSONArray(prefs.getString("LOCKARRAY","")); //CREATE NEW JSON ARRAY TO GET VALUES FROM SP

                                                // Each entry is written back; the entry whose
                                                // mac_address matches the device address, ignoring
                                                // case, gets the new status and battery first. The
                                                // preference is rewritten on every pass, so the last
                                                // write holds the full array.
                                                for(int i = 0;i < jsonLockArray.length();i++)
                                                {
                                                    JSONObject lockObject = jsonLockArray.getJSONObject(i);
                                                    if(lockObject.getString("mac_address").equalsIgnoreCase(deviceAddress))
                                                    {
                                                        //MODIFY JSON OBJECT
                                                        lockObject.put("status",lockState);
                                                        lockObject.put("battery",battery);
                                                    }
                                                    jsonLockArray.put(i, lockObject);
                                                    Log.e(TAG, "change in value");

                                                    prefs.edit().remove("LOCKARRAY").putString("LOCKARRAY",jsonLockArray.toString()).apply(); //REPLACE EXISTING ARRAY
                                                }

                                            } catch (JSONException e) {
                                                Log.e(TAG, "JSONException on LOCKARRAY: " + e.toString());
                                            }
                                            Log.e(TAG, "finalstatus: " + lockState);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("status", finalStatus);
                                            // finalStatus was set to lockState above, so the
                                            // offline result matches the stored status.
                                            ControlActivity2.this.setResult(RESULT_OK, new Intent().putExtras(bundle));
                                            disconnectAndFinish();
                                        }
                                    }
                                }, 500);
                                break;
                            default:
                                break;

                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Decrypt exception: " + e.toString());
                    }
                } else {
                    Log.e(TAG, "data is null::invoke Protocol.Initbuf()");
                    CryptoUtils.reset();
                }
            }
        }// onReceive(Context context, Intent intent)
    };

    /**
     * Ends the session: it stops timer1, unregisters the receiver, unbinds and stops BLEService2,
     * then after 500 ms dismisses the progress dialog and finishes. Only timer1 is cancelled here;
     * the state branches cancel the other timers themselves.
     */
    private void disconnectAndFinish() {
        if (timer1 != null) {
            timer1.cancel();
        }

        try {

            // Both calls share one try, so if unregistering throws, for example on a second call,
            // unbinding is skipped and the failure is only logged.
            unregisterReceiver(gattReceiver);
            unbindService(serviceConnection);
        }catch (Exception e)
        {
            Log.e(TAG,"unregisterReceiver / unbindService failed : " +  e.toString() );
        }
        if(bleService != null)
        {
            // refreshDeviceCache is tried at most twice: once, and again only if the first call
            // returns false.
            if(!bleService.refreshDeviceCache())
            {
                bleService.refreshDeviceCache();
            }
        }
        bleService = null;
        stopService(new Intent(this,BLEService2.class));

        // Finishing is deferred 500 ms on the main thread; the dialog is dismissed only if it is
        // still showing, because some paths dismiss it earlier.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();

                }
                finish();
            }
        }, 500);
    }

    /**
     * Integer.toHexString widens the byte with its sign, so it gives two digits only for
     * 0x00..0x7F: 0x05 gives "5", which is padded to "05", and a negative byte gives eight digits.
     */
    public String toHexByte(byte b) {
        String s = Integer.toHexString(b);
        if (s.length() < 2) s = "0" + s;
        return s;
    }

    /**
     * Finds the service whose UUID hex prefix is suuid and, inside it, the characteristic whose
     * prefix is chuuid, and writes writeBuf to every match without waiting for a response. Each
     * write holds the calling thread 10 ms, so chunks from sendChunked are spaced at least that
     * far apart.
     */
    public void writeValue(String suuid, String chuuid, byte[] writeBuf) {
        for (BluetoothGattService gattService : bleService.getSupportedGattServices()) {

            String uuid;
            Long uuidLong = gattService.getUuid().getMostSignificantBits();

            // The prefix is taken as in enableNotifyCharacteristic, so it depends on
            // Long.toHexString dropping the UUID's leading zero bits.
            uuid = Long.toHexString(uuidLong).substring(0, 4);
            if (uuid.equals(suuid)) {
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                    uuid = Long.toHexString(gattCharacteristic.getUuid().getMostSignificantBits()).substring(0, 4);

                    if (chuuid.equals(uuid)) {
                        {
                            writeCharacteristic = gattCharacteristic;

                            StringBuilder stringBuilder = new StringBuilder();

                            for (byte byteChar : writeBuf)
                                stringBuilder.append(String.format("%02X", byteChar));

                            Log.e(TAG, "WriteValue string: " + stringBuilder.toString() + "\n Length: " + writeBuf.length);
                            gattCharacteristic.setValue(writeBuf);
                            // With WRITE_TYPE_NO_RESPONSE the lock sends no write acknowledgement,
                            // so its answer arrives only as a notification on the "ffe4"
                            // characteristic.
                            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            bleService.writeCharacteristic(gattCharacteristic);
                            try {
                                // The pause runs on the caller's thread, the main thread when
                                // called from the receiver or the timers.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                Log.e(TAG, "InterruptedException on writeValue4: " + e.toString());
                            }
                        }
                    }

                }
            }//if uuid
        }//for

    }

    /**
     * Encrypts the first 16 bytes of Command with userKey and sends them as command 145 (0x0091)
     * with length field 18. Command must hold at least 16 bytes, and anything after index 15 is
     * ignored. If encryption throws, the packet is sent with an empty payload.
     */
    public void sendLockCommand(byte[] Command) {
        byte[] array = new byte[]{Command[0], Command[1], Command[2], Command[3], Command[4], Command[5], Command[6], Command[7],
                Command[8], Command[9], Command[10], Command[11], Command[12], Command[13], Command[14], Command[15]};

        byte[] newLockCmd = new byte[0];
        try {
            Log.e("Locksno",lockSno);
            // protocolVersion is set from the latest merged reply, so the encryption chosen
            // follows the lock that answered the status query.
            if(protocolVersion == 0x34){ // 4
                newLockCmd = CryptoUtils.encryptAesRotate(array, userKey);
                Log.e(TAG," inside encryptAESrotate ");
            }else {
                newLockCmd = CryptoUtils.encryptAes(array, userKey);
                Log.e(TAG,"Cmd_lock encryptAES " );
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // buildPacket frames the encrypted block with a CRC, and sendChunked splits the frame into
        // 20-byte writes.
        byte[] open_lock =
                //header(0x01, 0x00, 0x32, 0x00), length, command, payload
                buildPacket((byte) 0x01, (byte) 0x00, (byte) 0x32, (byte) 0x00, 18, 145, newLockCmd);

        StringBuilder stringBuilder = new StringBuilder();

        for (byte byteChar : array)
            stringBuilder.append(String.format("%02X ", byteChar));

        Log.e(TAG, "Cmd_lock para string: " + stringBuilder.toString());

        sendChunked(open_lock);
    }

    /**
     * Packs the tens digit into the high nibble and the units digit into the low nibble: 59 gives
     * "0101" + "1001", which is 0x59 (89). Inputs from 100 give more than four tens bits, so 123
     * gives 0xC3.
     */
    public int toBcd(int i) {   // two decimal digits packed as BCD
        String toBin;
        String toBin2;
        int i2;
        toBin = String.format("%4s", Integer.toBinaryString(i % 10 & 0xFF))
                .replace(' ', '0');
        i2 = i / 10;
        toBin2 = String.format("%4s", Integer.toBinaryString(i2 & 0xFF))
                .replace(' ', '0');
        return Integer.parseInt(toBin2 + toBin, 2);
    }
    /**
     * The same packing as toBcd, but parsed as a signed byte, so only 0..79 work: 79 gives 0x79,
     * while 80 gives "10000000" (128), which Byte.parseByte rejects with NumberFormatException.
     */
    public byte toBcdByte(int i) {
        String toBin;
        String toBin2;
        int i2;
        toBin = String.format("%4s", Integer.toBinaryString(i % 10 & 0xFF))
                .replace(' ', '0');
        i2 = i / 10;
        toBin2 = String.format("%4s", Integer.toBinaryString(i2 & 0xFF ))
                .replace(' ', '0');

        return Byte.parseByte(toBin2 + toBin, 2);
    }

    /**
     * Returns the key in reverse order, and each byte widens with its sign, so 0x80 becomes -128;
     * buildKeyStream's later casts back to byte keep only the low 8 bits, so the result is
     * unchanged.
     */
    int[] getUserKeyInts() {
        int[] userKeyInt = new int[4];
        userKeyInt[3] = (int) userKey[0];
        userKeyInt[2] = (int) userKey[1];
        userKeyInt[1] = (int) userKey[2];
        userKeyInt[0] = (int) userKey[3];
        return userKeyInt;
    }

    /**
     * The order {second, minute, hour} matches the reversed key from getUserKeyInts, so index i
     * pairs with key byte 3 - i.
     */
    int[] getCurrentTimeBcd() {
        Calendar cal = Calendar.getInstance();
        int[] returnArr = new int[3];
        returnArr[2] = toBcd(cal.get(Calendar.HOUR_OF_DAY));
        returnArr[1] = toBcd(cal.get(Calendar.MINUTE));
        returnArr[0] = toBcd(cal.get(Calendar.SECOND));
        return returnArr;
    }

    /**
     * Mixes the reversed key with the current BCD time as a side effect: it refreshes timeBcd,
     * which the callers read right afterward. Stream[3] pairs key byte 0 with 0x55 and not with a
     * time field.
     */
    int[] buildKeyStream() {
        int[] keyStream = new int[4];
        int[] userKeyInt = getUserKeyInts();
        timeBcd = getCurrentTimeBcd();

        keyStream[0] = userKeyInt[0] ^ timeBcd[0];
        keyStream[1] = userKeyInt[1] ^ timeBcd[1];
        keyStream[2] = userKeyInt[2] ^ timeBcd[2];
        keyStream[3] = userKeyInt[3] ^ 0x55;

        return keyStream;
    }

    /**
     * Binds BLEService2, shows a non-cancellable "Connecting" dialog, reads the lock details from
     * the intent, and builds the four timers; only timer1 starts here, and the others are started
     * by the state machine or by each other.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding is asynchronous, so bleService is still null for the rest of onCreate and the
        // first onResume; the connection is made in onServiceConnected.
        bindService(new Intent(this, BLEService2.class),  //connect to service
                serviceConnection, BIND_AUTO_CREATE);


        progressDialog = new ProgressDialog(ControlActivity2.this,R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Connecting");
        progressDialog.setMessage("");
        progressDialog.setCancelable(false);
        progressDialog.show();

        final Intent intent = getIntent();

        final String deviceName = intent.getStringExtra("OPEN_DEVICE_NAME");
        deviceAddress = intent.getStringExtra("OPEN_DEVICE_ADDRESS");
        lockId = intent.getStringExtra("OPEN_LOCK_ID");
        latitude = intent.getStringExtra("OPEN_LOCK_LATITUDE");
        longitude = intent.getStringExtra("OPEN_LOCK_LONGITUDE");
        lockSno = intent.getStringExtra("OPEN_LOCK_SNO");
        lockStatus = intent.getStringExtra("OPEN_LOCK_STATUS");


        Log.e(TAG, "DeviceName: " + deviceName + "\n" +
                "DeviceAdd: " + deviceAddress + "\n" +
                "LockID: " + lockId + "\n" +
                "Latitude: " + latitude + "\n" +
                "Longitude: " + longitude + "\n" +
                "LockSno: " + lockSno + "\n" +
                "LockStatus: " + lockStatus);

        // The "REGEDIT" preferences supply the stored date, time and DATETIME and hold the offline
        // history and lock list.
        prefs = getSharedPreferences("REGEDIT", 0);

        // If 12 seconds pass without the status reply that cancels it in state 3, the clock read
        // is sent again with the same key choice; sequence is not reset, so a reply is still
        // handled in the state the exchange was in.
        timer1 = new CountDownTimer(12000, 1000) {
            public void onTick(long millisUntilFinished) {
                String v = (int) (millisUntilFinished / 1000) + " seconds ";

                Log.e(TAG, " cTimer1 remain: " + v);
            }

            public void onFinish() {
                Log.e(TAG, "IN ACTION_DATA_SET_2ND_TRY");


                Log.e(TAG, "ONLINE: invoke Cmd_ReadDatetime");
                String date = prefs.getString("DATESTAMP", "");
                String time = prefs.getString("TIMESTAMP", "");

                String[] splitDate = date.split("/");
                String[] splitTime = time.split(":");
                {

                    // This list of device addresses must be kept in step with the one in the
                    // ACTION_DATA_SET branch, since both decide the session key.
                    if (!(deviceAddress.equals("DC:A6:CF:C2:68:C0") ||
                            deviceAddress.equals("DD:78:42:A9:42:DA") ||
                            deviceAddress.equals("C2:31:CD:BC:60:7F") ||
                            deviceAddress.equals("FD:69:C4:52:DB:B7") ||
                            deviceAddress.equals("CB:C6:F3:15:45:82") ||
                            deviceAddress.equals("CA:DF:DD:3E:DC:BD") ||
                            deviceAddress.equals("C2:68:8F:07:87:78") ||
                            deviceAddress.equals("EB:2E:4C:A8:E5:A4") ||
                            deviceAddress.equals("DD:1B:21:20:FD:D5") ||
                            deviceAddress.equals("CC:D4:3A:9A:34:4E") ||
                            deviceAddress.equals("18:B4:30:55:AC:C2") ||
                            deviceAddress.equals("C0:6F:EC:81:CF:91") ||
                            deviceAddress.equals("E0:87:5F:F3:45:04") ||
                            deviceAddress.equals("FC:97:22:09:3E:59") ||
                            deviceAddress.equals("D7:76:C1:D3:63:75") ||
                            deviceAddress.equals("E1:3D:88:84:C9:8D") ||
                            deviceAddress.equals("D3:C9:88:52:F3:A6") ||
                            deviceAddress.equals("D2:BB:A7:6A:67:5B") ||
                            deviceAddress.equals("C2:99:09:5F:92:00") ||
                            deviceAddress.equals("F4:7F:EA:07:B9:18") ||
                            deviceAddress.equals("C0:56:62:40:C8:6F") ||
                            deviceAddress.equals("EB:A3:7A:4F:E0:FE") ||
                            deviceAddress.equals("ED:30:BC:BB:E2:17") ||
                            deviceAddress.equals("F7:DF:35:3A:EF:31") ||
                            deviceAddress.equals("EF:EA:E5:DD:0E:BE") ||
                            deviceAddress.equals("C9:AC:07:AB:C2:EF") ||
                            deviceAddress.equals("E2:73:3A:82:54:4D") ||
                            deviceAddress.equals("DB:81:48:BB:17:A6") ||
                            deviceAddress.equals("DE:0F:EB:66:09:C7") ||
                            deviceAddress.equals("FF:05:CB:84:36:58") ||
                            deviceAddress.equals("E2:73:3A:82:54:4D") ||
                            deviceAddress.equals("D5:68:1B:E0:9A:A8") ||
                            deviceAddress.equals("FD:AF:72:40:8F:76") ||
                            deviceAddress.equals("EA:21:13:94:BF:AE") ||
                            deviceAddress.equals("E2:8C:63:38:32:15") ||
                            deviceAddress.equals("C0:EB:00:F2:94:81") ||
                            deviceAddress.equals("FF:10:23:E8:DE:C9") ||
                            deviceAddress.equals("EB:CD:EB:66:2E:BD") ||
                            deviceAddress.equals("FF:10:23:E8:DE:C9") ||
                            deviceAddress.equals("FD:73:19:90:F4:A9") ||
                            deviceAddress.equals("D9:EA:AC:38:83:B3") ||
                            deviceAddress.equals("FF:10:23:E8:DE:C9") ||
                            deviceAddress.equals("EB:CD:EB:66:2E:BD") ||
                            deviceAddress.equals("EB:D9:A1:51:F4:61") ||
                            deviceAddress.equals("FF:47:02:96:47:A9") ||
                            deviceAddress.equals("FB:23:77:A6:55:03") ||
                            deviceAddress.equals("D8:48:21:C1:20:F1") ||
                            deviceAddress.equals("D0:FC:DD:AE:7D:9D") ||
                            deviceAddress.equals("FB:74:9D:62:0E:C1") ||
                            deviceAddress.equals("FD:82:0F:8D:45:F7") ||
                            deviceAddress.equals("D9:D8:31:93:D9:6C") ||
                            deviceAddress.equals("E7:66:2B:77:D5:02") ||
                            deviceAddress.equals("EC:4F:63:DF:F0:C4")||
                            deviceAddress.equals("E1:8F:A0:72:6D:F4"))) {
                        userKey[0] = 0x00;
                        userKey[1] = 0x00;
                        userKey[2] = 0x00;
                        userKey[3] = 0x00;

                        sendReadDatetime(new byte[]{(userKey[0]), (userKey[1]), (userKey[2]), (userKey[3]),
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, toBcdByte(Integer.parseInt(splitDate[0])),
                                toBcdByte(Integer.parseInt(splitDate[1])), toBcdByte(Integer.parseInt(splitDate[2])),
                                toBcdByte(Integer.parseInt(splitTime[0])), toBcdByte(Integer.parseInt(splitTime[1])),
                                toBcdByte(Integer.parseInt(splitTime[2]))});
                    } else {

                        userKey[0] = 0x12;
                        userKey[1] = 0x34;
                        userKey[2] = 0x56;
                        userKey[3] = 0x78;

                        sendReadDatetime(new byte[]{(userKey[0]), (userKey[1]), (userKey[2]), (userKey[3]),
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, toBcdByte(Integer.parseInt(splitDate[0])),
                                toBcdByte(Integer.parseInt(splitDate[1])), toBcdByte(Integer.parseInt(splitDate[2])),
                                toBcdByte(Integer.parseInt(splitTime[0])), toBcdByte(Integer.parseInt(splitTime[1])),
                                toBcdByte(Integer.parseInt(splitTime[2]))});
                    }

                }

            }
        };
        timer1.start();

        // Started on disconnect and after each timer3 or timer4 resend; if no later reply cancels
        // it, the session ends with no status change and no result is set.
        timer2 = new CountDownTimer(5000, 1000) { //TIMEOUT: GIVE UP WITHOUT STATUS CHANGE
            public void onTick(long millisUntilFinished) {
                String v = (int) (millisUntilFinished / 1000) + " seconds ";

                Log.e(TAG, "cTimer2 remain: " + v);

            }

            public void onFinish() {
                // Notifications are turned off only when both the service and the characteristic
                // exist, because this can fire before discovery or after the service is gone.
                if(bleService != null) {
                        Log.e(TAG, "cTimer2 setCharacterNotification = false");
                        if(notifyCharacteristic != null) {
                            bleService.setCharacteristicNotification(notifyCharacteristic, false);
                        }
                    }
                progressDialog.dismiss();
                Log.e(TAG, "cTimer2 No status change in OpenActivity");

                Toast.makeText(getApplicationContext(),"NO STATUS CHANGE",Toast.LENGTH_SHORT).show();
                disconnectAndFinish();

            }
        };

        // A 5-second retry of the lock command, started at the end of state 3. It targets the
        // current lockState again, defaulting to close when lockState is null, and resets sequence
        // to 4 so the next reply is read as a confirmation.
        timer3 = new CountDownTimer(5000,1000) {  //RESEND LOCK COMMAND
            public void onTick(long millisUntilFinished) {
                String v = (int) (millisUntilFinished / 1000) + " seconds ";

                Log.e(TAG, "cTimer3 remain: " + v);

            }

            public void onFinish() {
                byte[] newLockCmd;
                if(lockState != null) {
                    if (lockState.equals("Unlocked")) {
                        Log.e(TAG, "onFinish ????? cTimer3 DECRYPT[4] = 0X00::invoke cmd_55/OPEN" );
                        Log.e(TAG, "mDeviceAddress " + deviceAddress + " " + lockId);

                        sequence = 4;
                        lockState = "Unlocked";
                        // The resend has zeros where state 3 echoed bytes 5, 6 and 7 of the status
                        // reply, since that reply is not used here.
                        newLockCmd = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, 0x00, 0x00,
                                (byte) 0x55, (byte) 0x11, (byte) 0x11, (byte) 0x22, (byte) 0x22, (byte) 0x33, (byte) 0x33, (byte) 0x44, (byte) 0x44,
                                0x00, userKey[0], userKey[1], userKey[2], userKey[3]};
                    } else {
                        Log.e(TAG, "onFinish ?????? cTimer3 DECRYPT[4] @ 0X01::invoke cmd_66/CLOSE" );

                        lockState = "Locked";
                        sequence = 4;
                        newLockCmd = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, 0x00, 0x00,
                                (byte) 0x66, (byte) 0x11, (byte) 0x11, (byte) 0x22, (byte) 0x22, (byte) 0x33, (byte) 0x33, (byte) 0x44, (byte) 0x44,
                                0x00,
                                userKey[0], userKey[1], userKey[2], userKey[3]};

                    }
                }
                else
                {
                    Log.e(TAG, "onFinish ?????? cTimer3 DECRYPT[4] @ 0X01::invoke cmd_66/CLOSE");

                    lockState = "Locked";
                    sequence = 4;
                    newLockCmd = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, 0x00, 0x00,
                            (byte) 0x66, (byte) 0x11, (byte) 0x11, (byte) 0x22, (byte) 0x22, (byte) 0x33, (byte) 0x33, (byte) 0x44, (byte) 0x44,
                            0x00,
                            userKey[0], userKey[1], userKey[2], userKey[3]};
                }
                sendLockCommand(newLockCmd);

                Log.e(TAG, "onFinish cTimer3 : Sequence3: " + sequence);

                    // After the resend, only the 5-second give-up window remains unless a
                    // confirmation arrives.
                    timer2.start();


            }
        };

        // A 5-second retry of the final status query, started in state 4. Sequence is already 5,
        // so the answer is handled as the final status; if none comes, timer2 ends the session.
        timer4 = new CountDownTimer(5000,1000) { //RESEND STATUS QUERY
            public void onTick(long millisUntilFinished) {
                String v = (int) (millisUntilFinished / 1000) + " seconds ";

                Log.e(TAG, "cTimer4 remain: " + v);

            }

            public void onFinish() {
                sendGetStatus(new byte[]{userKey[0], userKey[1], userKey[2], userKey[3]});
                Log.e(TAG, "onFinish cTimer4 onFinish");

                timer2.start();
            }
        };


    }//onCreate

    /**
     * The receiver is registered again on every resume; when the service is already bound, a
     * reconnect to the same address is requested.
     */
    @Override
    protected void onResume() {

        registerReceiver(gattReceiver, AppUtils.createGattFilter());
        // On the first resume the binding has usually not completed, so this is skipped and
        // onServiceConnected makes the connection instead.
        if (bleService != null) {

            final boolean result = bleService.connect(
                    deviceAddress);
            Log.e(TAG, "Connect request result= " + result);
        }
        super.onResume();
    }//onResume

}
