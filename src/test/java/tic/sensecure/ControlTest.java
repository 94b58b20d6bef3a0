/*
 * Robolectric tests that run the lock flow from end to end. Tapping a lock card's status icon in
 * MainActivity starts ControlActivity2, which talks to a simulated LockDevice and then reports
 * back. The Backend and the REGEDIT preferences record the outcome. setUp creates a user with two
 * locks, a device for the first lock, a signed-in session with a location fix and a fresh login
 * time, and binds BLEService2 so the control screen can reach it. tapStatus follows one tap
 * through the whole round trip, and the last test checks the frame, checksum, cipher and BCD
 * helpers directly.
 */
package tic.sensecure;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.Backend;
import standin.LockDevice;
import tic.sensecure.activity.MainActivity;
import tic.sensecure.bluetoothLE.BLEService2;
import tic.sensecure.bluetoothLE.ControlActivity2;
import tic.sensecure.crypto.CryptoUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Locking and unlocking over Bluetooth LE, online and offline, and the protocol's rules. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    private Backend backend;
    private SharedPreferences prefs;
    /**
     * The user id of ann and the lock id of Front door, as Phone returns them.
     */
    private String ann, frontDoor;
    /**
     * The simulated device for Front door; tests read its locked, clockOffset and rejected fields
     * after a session.
     */
    private LockDevice lock;

    @Before
    public void setUp() {
        Phone.setUp(true);
        backend = Phone.backend();
        prefs = Phone.app().getSharedPreferences("REGEDIT", 0);
        ann = Phone.account("ann", "ann@example.com", "password1");
        // Front door starts Locked with a known MAC; Bike starts Unlocked, and only Front door
        // gets a device in setUp.
        frontDoor = Phone.lock("Front door", "wm001", "E4:00:00:00:00:01", "Locked", "door", "3", ann, 1.0, 2.0);
        Phone.lock("Bike", "wm002", "E4:00:00:00:00:02", "Unlocked", "bike", "3", ann, 1.0, 2.0);
        lock = new LockDevice("wm001", "E4:00:00:00:00:01");
        // Matches the Locked status that the backend holds for Front door.
        lock.locked = true;
        Phone.signIn(ann, "ann@example.com");
        // The phone's fix, which each history entry records as geo_lat and geo_lng.
        Phone.locate(1.5, 2.5);
        // A login stamped now keeps offline actions inside their one-day allowance.
        loggedIn(new Date());
        // The host routes the screen's binding to the service, as the system does on a phone
        BLEService2 service = Robolectric.buildService(BLEService2.class).create().get();
        shadowOf(Phone.app()).setComponentNameAndServiceForBindService(new ComponentName(Phone.app(), BLEService2.class), service.onBind(new Intent()));
    }

    private void loggedIn(Date when) {
        // Writes the three login stamps in the app's formats, so a test can move the login time.
        prefs.edit().putString("DATETIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(when))
                .putString("TIMESTAMP", new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(when))
                .putString("DATESTAMP", new SimpleDateFormat("yy/MM/dd", Locale.getDefault()).format(when)).apply();
    }

    /**
     * Reads the status text of one card in My locks.
     */
    private static String status(MainActivity main, int card) {
        return ((TextView) Phone.card((RecyclerView) main.findViewById(R.id.mylock_rc), card).findViewById(R.id.lock_status)).getText().toString();
    }

    /** Taps a card's status icon and runs the lock screen to its end; returns the toast My locks shows. */
    private static String tapStatus(MainActivity main, int card, Runnable whileScanning) {
        ShadowToast.reset();
        Phone.card((RecyclerView) main.findViewById(R.id.mylock_rc), card).findViewById(R.id.lock_image_status).performClick();
        // Half a second lets the scan start before the caller's step runs.
        Phone.idle(500);
        whileScanning.run();
        // Runs until My locks has started the control screen; peek leaves the intent queued for
        // Phone.follow.
        Phone.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent toControl = shadowOf(main).peekNextStartedActivity();
        ControlActivity2 control = Phone.follow(main);
        Phone.runUntil(control::isFinishing);
        // Robolectric does not deliver the result by itself, so the test hands ControlActivity2's
        // result code and intent back to My locks, which then shows the toast.
        shadowOf(main).receiveResult(toControl, shadowOf(control).getResultCode(), shadowOf(control).getResultIntent());
        Phone.idle(0);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String tapStatus(MainActivity main, int card) {
        return tapStatus(main, card, () -> { });
    }

    @Test
    public void unlockAndLockOnline() throws Exception {
        // The lock's clock starts three days behind; afterwards it must be within two minutes, so
        // a session sets the lock's time.
        lock.clockOffset = -3 * 24 * 3600 * 1000L;
        MainActivity main = Phone.myLocks(2);
        assertEquals("UNLOCKED", tapStatus(main, 0));
        assertFalse(lock.locked);
        assertTrue(Math.abs(lock.clockOffset) < 120000);
        // rejected stays 0 only if the lock accepted every command it received.
        assertEquals(0, lock.rejected);
        List<Map<String, String>> rows = backend.rows("SELECT * FROM `Lock_History` WHERE lock_id = ?", frontDoor);
        assertEquals(1, rows.size());
        // One history row records the unlock, by ann, at the phone's fix.
        assertEquals(Arrays.asList("Unlocked", ann, "1.5", "2.5"), Arrays.asList(rows.get(0).get("action"), rows.get(0).get("user_id"),
                rows.get(0).get("geo_lat"), rows.get(0).get("geo_lng")));
        // The session also writes the lock's battery value to the backend.
        assertEquals("2", backend.rows("SELECT battery FROM `Lock` WHERE lock_id = ?", frontDoor).get(0).get("battery"));
        // Resuming reloads the cards, which then show the new status.
        Phone.resume(main);
        Phone.waitForCards(main, 2);
        assertEquals("Status: Unlocked", status(main, 0));

        // A second tap on the now unlocked door locks it and updates the status on the backend.
        assertEquals("LOCKED", tapStatus(main, 0));
        assertTrue(lock.locked);
        assertEquals("Locked", backend.rows("SELECT status FROM `Lock` WHERE lock_id = ?", frontDoor).get(0).get("status"));
    }

    @Test
    public void versionFourLockTakesTheRotatedKey() throws Exception {
        // Bike now gets a simulated device of its own; the tap on its card must lock it with no
        // command rejected.
        LockDevice bike = new LockDevice("wm002", "E4:00:00:00:00:02", new byte[4], 0x34);
        MainActivity main = Phone.myLocks(2);
        assertEquals("LOCKED", tapStatus(main, 1));
        assertTrue(bike.locked);
        assertEquals(0, bike.rejected);
    }

    @Test
    public void offlineWithinADayOfTheLogin() throws Exception {
        MainActivity main = Phone.myLocks(2);
        // The cards load online; the tap then happens offline.
        Phone.online(false);
        assertEquals("UNLOCKED", tapStatus(main, 0));
        assertFalse(lock.locked);
        // Offline actions queue in HISTORYARRAY as JSON objects holding the lock, the user, the
        // action and the location.
        JSONObject entry = new JSONArray(prefs.getString("HISTORYARRAY", "")).getJSONObject(0);
        assertEquals(Arrays.asList(frontDoor, ann, "Unlocked", "1.5", "2.5"), Arrays.asList(entry.getString("lock_id"),
                entry.getString("user_id"), entry.getString("action"), entry.getString("geo_lat"), entry.getString("geo_lng")));
        // The cached lock list in LOCKARRAY is updated too, so My locks can show the new status
        // without the server.
        assertEquals("Unlocked", new JSONArray(prefs.getString("LOCKARRAY", "")).getJSONObject(0).getString("status"));
        // Nothing reaches the backend while offline.
        assertTrue(backend.rows("SELECT * FROM `Lock_History`").isEmpty());
        Phone.resume(main);
        assertEquals("Status: Unlocked", status(main, 0));
        assertEquals("LOCKED", tapStatus(main, 0));
        assertTrue(lock.locked);
        // The lock action is queued as a second entry.
        assertEquals(2, new JSONArray(prefs.getString("HISTORYARRAY", "")).length());

        Phone.online(true);
        Phone.resume(main);
        // Back online, resuming uploads the queue and removes HISTORYARRAY; the backend then holds
        // the status Locked and the history Unlocked, then Locked.
        Phone.waitFor(() -> !prefs.contains("HISTORYARRAY") && uploaded().equals("Locked Unlocked Locked"));
    }

    /** The lock's status on the backend, then the actions of its history. */
    private String uploaded() {
        try {
            StringBuilder out = new StringBuilder(backend.rows("SELECT status FROM `Lock` WHERE lock_id = ?", frontDoor).get(0).get("status"));
            // ORDER BY prim keeps the upload order, so the joined string can be compared exactly.
            for (Map<String, String> row : backend.rows("SELECT action FROM `Lock_History` WHERE lock_id = ? ORDER BY prim", frontDoor)) {
                out.append(' ').append(row.get("action"));
            }
            return out.toString();
        } catch (Exception e) {
            // Wraps the checked exception so the method can be called inside waitFor's lambda.
            throw new AssertionError(e);
        }
    }

    @Test
    public void offlineMoreThanADayAfterTheLogin() {
        // Without DATETIME, My locks writes a fresh one when its reply arrives.
        prefs.edit().remove("DATETIME").apply();
        MainActivity main = Phone.myLocks(2);
        // My locks marks the login time; the test backdates it once that reply is in
        Phone.waitFor(() -> prefs.contains("DATETIME"));
        Phone.online(false);
        // Backdated two days, past the one-day allowance for offline use.
        loggedIn(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        Phone.card((RecyclerView) main.findViewById(R.id.mylock_rc), 0).findViewById(R.id.lock_image_status).performClick();
        // Lets the tap's scan run until the control screen has started.
        Phone.idle(2500);
        ControlActivity2 control = Phone.follow(main);
        Phone.runUntil(() -> Phone.dialogTexts().contains("Exceed Lock Duration"));
        Phone.clickDialogButton("OK");
        Phone.runUntil(control::isFinishing);
        // past the screen's retry timer, which its leaving stops
        Phone.idle(15000);
        // The action was refused, so the device is still locked.
        assertTrue(lock.locked);
    }

    @Test
    public void silentLockChangesNothing() throws Exception {
        // With silent set on the device, the control screen stays open through 15 s without
        // finishing.
        lock.silent = true;
        MainActivity main = Phone.myLocks(2);
        Phone.card((RecyclerView) main.findViewById(R.id.mylock_rc), 0).findViewById(R.id.lock_image_status).performClick();
        Phone.idle(2500);
        ControlActivity2 control = Phone.follow(main);
        Phone.idle(15000);
        assertFalse(control.isFinishing());
        // Once the device leaves, the screen ends with NO STATUS CHANGE, and neither the lock nor
        // the backend changes.
        lock.leave();
        ShadowToast.reset();
        Phone.runUntil(control::isFinishing);
        assertEquals("NO STATUS CHANGE", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.locked);
        assertTrue(backend.rows("SELECT * FROM `Lock_History`").isEmpty());
    }

    @Test
    public void unknownMacIsFoundByTheSerial() throws Exception {
        // With no MAC on the backend, the app must find the lock by its serial during a scan and
        // store the address it finds.
        backend.update("UPDATE `Lock` SET mac_address = NULL WHERE lock_id = ?", frontDoor);
        // Bluetooth is off when My locks opens, without background scanning; the user turns it on
        android.bluetooth.BluetoothAdapter bluetooth = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setBleScanAlwaysAvailable(false);
        shadowOf(bluetooth).setEnabled(false);
        MainActivity main = Phone.start(new Intent(Phone.app(), MainActivity.class));
        ((android.support.design.widget.BottomNavigationView) main.findViewById(R.id.bottom_bar)).setSelectedItemId(R.id.bottombar_lock);
        Phone.waitForCards(main, 2);
        shadowOf(bluetooth).setEnabled(true);
        // no lock nearby: the wait ends after the scan
        Phone.card((RecyclerView) main.findViewById(R.id.mylock_rc), 0).findViewById(R.id.lock_image_status).performClick();
        // The tap shows Updating Database while scanning; with nothing advertising, the dialog
        // closes within ten seconds and no control screen starts.
        assertTrue(Phone.dialogTexts().contains("Updating Database"));
        Phone.idle(10000);
        assertFalse(Phone.dialogTexts().contains("Updating Database"));
        assertTrue(shadowOf(main).peekNextStartedActivity() == null);

        assertEquals("UNLOCKED", tapStatus(main, 0, () -> {
            assertTrue(Phone.dialogTexts().contains("Updating Database"));
            // The device advertises during the second scan, so the lock is found, unlocked and its
            // MAC written to the backend.
            lock.advertise(main);
        }));
        assertEquals("E4:00:00:00:00:01", backend.rows("SELECT mac_address FROM `Lock` WHERE lock_id = ?", frontDoor).get(0).get("mac_address"));
        assertFalse(lock.locked);
    }

    @Test
    public void protocolRules() throws Exception {
        byte[] check = "123456789".getBytes("US-ASCII");
        // Both CRC-16 implementations must give the same value for the ASCII digits 1 to 9.
        assertEquals(0x31C3, CryptoUtils.crc16(check));
        assertEquals(0x31C3, ControlActivity2.crc16(check));

        // 7E and 7D in the data become 7D 5E and 7D 5D; the frame opens with one 7E and closes
        // with two.
        byte[] escaped = {0x7E, 0x01, 0x7D, 0x5E, 0x02, 0x7D, 0x5D, 0x7E, 0x7E};
        assertArrayEquals(escaped, CryptoUtils.escape(new byte[]{0x01, 0x7E, 0x02, 0x7D}));
        assertArrayEquals(escaped, ControlActivity2.packFrame(new byte[]{0x01, 0x7E, 0x02, 0x7D}));

        byte[] data = new byte[16];
        // Trace: 1, 0, 0x32 and 0 each stay one byte, 0x15 and 52 each become two big-endian
        // bytes, and the 16 data bytes follow. The CRC of those 24 bytes is then appended high
        // byte first, and the whole is escaped.
        byte[] frame = CryptoUtils.buildFrame((byte) 1, (byte) 0, (byte) 0x32, (byte) 0, 0x15, 52, data);
        byte[] body = {1, 0, 0x32, 0, 0, 0x15, 0, 52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int crc = CryptoUtils.crc16(body);
        assertArrayEquals(CryptoUtils.escape(concat(body, new byte[]{(byte) (crc >> 8), (byte) crc})), frame);
        assertArrayEquals(frame, ControlActivity2.buildPacket((byte) 1, (byte) 0, (byte) 0x32, (byte) 0, 0x15, 52, data));

        byte[] key = {0x12, 0x34, 0x56, 0x78};
        // The 4-byte key expands to 16 bytes: four zeros, the key, four zeros, then the key's
        // complement, e.g. 0x12 becomes 0xED.
        byte[] expanded = {0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0, (byte) 0xED, (byte) 0xCB, (byte) 0xA9, (byte) 0x87};
        byte[] plain = "sixteen bytes !!".getBytes("US-ASCII");
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(expanded, "AES"));
        // encryptAes must equal one AES ECB block without padding under the expanded key, and
        // decryptAes must invert it.
        assertArrayEquals(aes.doFinal(plain), CryptoUtils.encryptAes(plain, key));
        assertArrayEquals(plain, CryptoUtils.decryptAes(CryptoUtils.encryptAes(plain, key), key));
        // The rotated variant gives a different ciphertext for the same key and block.
        assertFalse(Arrays.equals(CryptoUtils.encryptAes(plain, key), CryptoUtils.encryptAesRotate(plain, key)));

        ControlActivity2 control = new ControlActivity2();
        // Decimal 59 in BCD is 0x59, one digit per nibble; toHexByte prints the BCD byte for 26 as
        // "26".
        assertEquals(0x59, control.toBcd(59));
        assertEquals((byte) 0x26, control.toBcdByte(26));
        assertEquals("26", control.toHexByte(control.toBcdByte(26)));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Copies a, then appends b after it.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
