/*
 * Exercises the lock management screens under Robolectric: the my-locks list inside MainActivity,
 * sorting, renaming, type icons, deleting, AddLockActivity with FindBleActivity discovery, and the
 * card binding of MyLockAdapter. setUp resets Phone, seeds ann's two locks plus two of bob's
 * shared with ann, one with share value 1 and one with 0, and signs ann in. Tests then drive
 * views, wait on toasts, dialogs or card counts, and check the backend rows. Most tests end by
 * going offline and expecting the offline dialog, and Bluetooth devices come from LockDevice
 * advertising to the scanning activity.
 */
package tic.sensecure;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.Backend;
import standin.LockDevice;
import tic.sensecure.activity.AddLockActivity;
import tic.sensecure.activity.FindBleActivity;
import tic.sensecure.activity.MainActivity;
import tic.sensecure.adapter.MyLockAdapter;
import tic.sensecure.model.LockDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My locks, sorting, renaming, type icons, deleting, adding and finding locks. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private Backend backend;
    /**
     * Ids of the seeded rows; the Attic lock's id is not kept because it only has to stay out of
     * ann's list.
     */
    private String ann, bob, frontDoor, bike, shed;

    @Before
    public void setUp() {
        Phone.setUp(true);
        backend = Phone.backend();
        ann = Phone.account("ann", "ann@example.com", "password1");
        bob = Phone.account("bob", "bob@example.com", "password2");
        frontDoor = Phone.lock("Front door", "wm001", "AA:00:00:00:00:01", "Locked", "door", "2", ann, 1.0, 2.0);
        bike = Phone.lock("Bike", "wm002", "AA:00:00:00:00:02", "Unlocked", "bike", "0", ann, 1.5, 2.5);
        shed = Phone.lock("Shed", "wm003", "AA:00:00:00:00:03", "Locked", "gate", "", bob, 3.0, 4.0);
        // Shed is shared with ann with value 1 and Attic with 0; of the two, only Shed is among
        // ann's three cards.
        Phone.share(shed, ann, 1);
        Phone.share(Phone.lock("Attic", "wm004", "AA:00:00:00:00:04", "Locked", "lock", "3", bob, 0, 0), ann, 0);
        Phone.signIn(ann, "ann@example.com");
    }

    /**
     * The my-locks fragment is whatever sits in the flContent container, so this only holds while
     * that screen is shown.
     */
    private static Fragment myLockFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) Phone.card(list, i).findViewById(R.id.lock_name)).getText().toString());
        }
        return names;
    }

    private static int drawable(View card, int image) {
        return shadowOf(((ImageView) card.findViewById(image)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Clears old toasts first, so the wait fires only on a toast raised by action, then returns
     * that toast's text.
     */
    private static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Types into the password field of the open dialog and confirms it, as the delete flow asks.
     */
    private void answerPassword(String password) {
        ((EditText) Phone.dialog().findViewById(R.id.edittextpassword)).setText(password);
        Phone.clickDialogButton("OK");
    }

    @Test
    public void myLocksListsOwnedAndSharedLocks() throws Exception {
        // Before the screen opens, seeds the shared preferences with one queued history entry for
        // Bike and a stored login time, so the upload path runs on start.
        Phone.app().getSharedPreferences("REGEDIT", 0).edit().putString("HISTORYARRAY", new JSONArray().put(new JSONObject()
                .put("lock_id", bike).put("user_id", ann).put("timestamp", "2026-12-14 10:00:00").put("action", "Locked")
                .put("geo_lat", "1.6").put("geo_lng", "2.6")).toString()).putString("DATETIME", "2026-01-01 08:00:00").apply();
        MainActivity main = Phone.myLocks(3);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.mylock_rc);
        assertEquals(Arrays.asList("Front door", "Bike", "Shed"), names(list));
        View door = Phone.card(list, 0);
        assertEquals("Status: Locked", text(door, R.id.lock_status));
        assertEquals(R.drawable.lock_red, drawable(door, R.id.lock_image_status));
        assertEquals(R.drawable.wooden_door_green, drawable(door, R.id.locate_lock));
        // Front door's battery value "2" shows as "75%" with the batt2 image.
        assertEquals("75%", text(door, R.id.batt_percentage));
        assertEquals(R.drawable.batt2, drawable(door, R.id.imagebattery));
        // Bike was seeded as Unlocked, but its card reads Locked, the action of the queued entry.
        assertEquals("Status: Locked", text(Phone.card(list, 1), R.id.lock_status));

        // Once the queue key is gone, its entry must be in Lock_History with the same action and
        // timestamp.
        Phone.waitFor(() -> !Phone.app().getSharedPreferences("REGEDIT", 0).contains("HISTORYARRAY"));
        Map<String, String> entry = backend.rows("SELECT * FROM `Lock_History` WHERE lock_id = ?", bike).get(0);
        assertEquals("Locked", entry.get("action"));
        assertEquals("2026-12-14 10:00:00", entry.get("timestamp"));
        // The login timestamp recorded on the server is mirrored into the DATETIME preference, and
        // the three listed locks are stored under LOCKARRAY.
        String marked = backend.rows("SELECT login_timestamp FROM `User` WHERE user_id = ?", ann).get(0).get("login_timestamp");
        assertNotNull(marked);
        Phone.waitFor(() -> marked.equals(Phone.app().getSharedPreferences("REGEDIT", 0).getString("DATETIME", null)));
        assertEquals(3, new JSONArray(Phone.app().getSharedPreferences("REGEDIT", 0).getString("LOCKARRAY", "[]")).length());

        // two refreshes whose replies overlap still list each lock once
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) myLockFragment(main);
        refresh.onRefresh();
        refresh.onRefresh();
        // The latch task is queued on the serial executor after any work the two refreshes put
        // there, so it counts down only once that work has run. Idling then lets the main looper
        // deliver the replies, after which the list must still hold each lock once.
        java.util.concurrent.CountDownLatch repliesIn = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(repliesIn::countDown);
        repliesIn.await();
        Phone.idle(0);
        assertEquals(Arrays.asList("Front door", "Bike", "Shed"), names(list));

        // Offline, with every Lock row deleted on the server, a refresh keeps the three cards
        // instead of emptying the list.
        Phone.online(false);
        backend.update("DELETE FROM `Lock`");
        refresh.onRefresh();
        Phone.idle(0);
        assertEquals(Arrays.asList("Front door", "Bike", "Shed"), names(list));
    }

    @Test
    public void sortByName() {
        MainActivity main = Phone.myLocks(3);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.mylock_rc);
        // The first click sorts names ascending, the second descending.
        main.findViewById(R.id.sort_lock).performClick();
        assertEquals(Arrays.asList("Bike", "Front door", "Shed"), names(list));
        main.findViewById(R.id.sort_lock).performClick();
        assertEquals(Arrays.asList("Shed", "Front door", "Bike"), names(list));
    }

    @Test
    public void renameALock() throws Exception {
        MainActivity main = Phone.myLocks(3);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.mylock_rc);
        // Tapping the name opens a dialog prefilled with the current name; OK writes the row, and
        // the list reloads with three cards.
        Phone.card(list, 0).findViewById(R.id.lock_name).performClick();
        EditText name = (EditText) Phone.dialog().findViewById(R.id.edittextlockname);
        assertEquals("Front door", name.getText().toString());
        name.setText("Main door");
        assertEquals("Updated", toastAfter(() -> Phone.clickDialogButton("OK")));
        assertEquals("Main door", backend.rows("SELECT lock_name FROM `Lock` WHERE lock_id = ?", frontDoor).get(0).get("lock_name"));
        Phone.waitForCards(main, 3);
        assertEquals("Main door", names(list).get(0));

        // Offline, the edit button raises the offline dialog instead of the rename dialog.
        Phone.online(false);
        Phone.card(list, 0).findViewById(R.id.edit_name).performClick();
        assertTrue(Phone.dialogTexts().contains("OFFLINE MODE"));
    }

    @Test
    public void changeATypeIcon() throws Exception {
        MainActivity main = Phone.myLocks(3);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.mylock_rc);
        // A long press on Bike's type icon opens a popup menu; idling lets it attach to a window
        // before it is searched.
        Phone.card(list, 1).findViewById(R.id.locate_lock).performLongClick();
        Phone.idle(0);
        clickPopupItem(main, "Cupboard");
        // The wait passes once the icon column holds "cupboard"; after that, the card at position
        // 1 must show the matching green drawable.
        Phone.waitFor(() -> "cupboard".equals(rowsOrFail("SELECT icon FROM `Lock` WHERE lock_id = " + bike)));
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 3 && drawable(Phone.card(list, 1), R.id.locate_lock) == R.drawable.cupboard_green);
    }

    /**
     * Returns the first column of the first row. Any failure, including get(0) on an empty result,
     * becomes an AssertionError, so the call can sit inside a waitFor lambda, which cannot throw
     * checked exceptions.
     */
    private String rowsOrFail(String sql) {
        try {
            return backend.rows(sql).get(0).values().iterator().next();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void clickPopupItem(Activity screen, String title) {
        // Searches every root view the window manager holds, because the popup is its own window
        // and not part of the activity's view tree.
        for (View root : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(screen.getSystemService(Activity.WINDOW_SERVICE))).getViews()) {
            ListView menu = findList(root);
            // A root without a ListView yields null, so the loop is skipped for it; items are
            // matched on their MenuItem title.
            for (int i = 0; menu != null && i < menu.getAdapter().getCount(); i++) {
                if (title.equals(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                    // Clicks with no item view and uses the position as the id; the first match
                    // wins and later roots are not searched.
                    menu.performItemClick(null, i, i);
                    Phone.idle(0);
                    return;
                }
            }
        }
        // Reached only when no window holds an item with this title.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that returns the first ListView met, the view itself included; null when
     * the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void deleteALockOrDropASharedOne() throws Exception {
        MainActivity main = Phone.myLocks(3);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.mylock_rc);
        // A long press asks for the account password. Bob's password is refused and the lock
        // stays, so the list reloads with three cards.
        Phone.card(list, 0).performLongClick();
        assertEquals("Wrong Password", toastAfter(() -> answerPassword("password2")));
        Phone.waitForCards(main, 3);
        Phone.card(list, 0).performLongClick();
        assertEquals("Lock Deleted", toastAfter(() -> answerPassword("password1")));
        assertTrue(backend.rows("SELECT * FROM `Lock` WHERE lock_id = ?", frontDoor).isEmpty());
        Phone.waitForCards(main, 2);

        // With Front door gone, position 1 is Shed, which ann has only through a share: deleting
        // it removes her FriendList row while bob's Lock row stays.
        Phone.card(list, 1).performLongClick();
        assertEquals("Lock Deleted", toastAfter(() -> answerPassword("password1")));
        assertTrue(backend.rows("SELECT * FROM `FriendList` WHERE lock_id = ? AND friend_id = ?", shed, ann).isEmpty());
        assertEquals(1, backend.rows("SELECT * FROM `Lock` WHERE lock_id = ?", shed).size());
        Phone.waitForCards(main, 1);

        Phone.online(false);
        Phone.card(list, 0).performLongClick();
        assertTrue(Phone.dialogTexts().contains("OFFLINE MODE"));
    }

    @Test
    public void addALockFoundNearby() throws Exception {
        // The location set here becomes the new lock's geo_lat and geo_lng.
        Phone.locate(5.5, 6.5);
        MainActivity main = Phone.myLocks(3);
        main.findViewById(R.id.addlock).performClick();
        // Kept so the add screen's result can later be handed back to main, which makes the list
        // reload with four cards.
        Intent toAdd = shadowOf(main).peekNextStartedActivity();
        AddLockActivity add = Phone.follow(main);

        // Submitting the empty form sets an error on the name, serial and MAC fields.
        add.findViewById(R.id.button_add_lock).performClick();
        assertNotNull(((TextView) add.findViewById(R.id.input_lock_name)).getError());
        assertNotNull(((TextView) add.findViewById(R.id.lock_serial_no)).getError());
        assertNotNull(((TextView) add.findViewById(R.id.lock_mac_address)).getError());

        add.findViewById(R.id.search_ble_button).performClick();
        Intent toFind = shadowOf(add).peekNextStartedActivity();
        FindBleActivity find = Phone.follow(add);
        // Advertises a device to the scanning screen; idling 10000 passes the scan period, so the
        // result list is filled before a card is tapped.
        new LockDevice("wm005", "AA:00:00:00:00:05").advertise(find);
        Phone.idle(10000);
        RecyclerView found = (RecyclerView) find.findViewById(R.id.search_rc);
        Phone.card(found, 0).performClick();
        // Robolectric does not pass results between activities by itself, so the result from
        // FindBleActivity is handed to the add screen directly.
        shadowOf(add).receiveResult(toFind, Activity.RESULT_OK, shadowOf(find).getResultIntent());
        // The fields hold the values after some leading text, so only their endings are checked.
        assertTrue(text(add.getWindow().getDecorView(), R.id.lock_serial_no).endsWith("wm005"));
        assertTrue(text(add.getWindow().getDecorView(), R.id.lock_mac_address).endsWith("AA:00:00:00:00:05"));

        ((TextView) add.findViewById(R.id.input_lock_name)).setText("Garage");
        // Picking the second type image enlarges it to the enlarge dimension and leaves the first
        // one narrower; the saved icon is "cupboard".
        add.findViewById(R.id.image_two).performClick();
        int enlarged = (int) add.getResources().getDimension(R.dimen.enlarge);
        assertEquals(enlarged, add.findViewById(R.id.image_two).getLayoutParams().width);
        assertTrue(add.findViewById(R.id.image_one).getLayoutParams().width < enlarged);
        assertEquals("Lock Registered", toastAfter(() -> add.findViewById(R.id.button_add_lock).performClick()));
        assertTrue(add.isFinishing());
        // The new row takes ann as owner, the location set at the start and status Unlocked.
        Map<String, String> row = backend.rows("SELECT * FROM `Lock` WHERE lock_sno = 'wm005'").get(0);
        assertEquals(Arrays.asList("Garage", "AA:00:00:00:00:05", "cupboard", ann, "5.5", "6.5", "Unlocked"), Arrays.asList(row.get("lock_name"),
                row.get("mac_address"), row.get("icon"), row.get("owner_id"), row.get("geo_lat"), row.get("geo_lng"), row.get("status")));
        shadowOf(main).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        Phone.waitForCards(main, 4);

        // A second add with the same serial, fed in through the same "name" and "mac" result keys,
        // is refused with a toast.
        AddLockActivity again = Phone.start(new Intent(Phone.app(), AddLockActivity.class));
        shadowOf(again).receiveResult(new Intent(again, FindBleActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("name", "wm005").putExtra("mac", "AA:00:00:00:00:05"));
        ((TextView) again.findViewById(R.id.input_lock_name)).setText("Garage 2");
        assertEquals("Lock Serial No. already exist", toastAfter(() -> again.findViewById(R.id.button_add_lock).performClick()));

        // Offline, the add button raises the offline dialog.
        Phone.online(false);
        main.findViewById(R.id.addlock).performClick();
        assertTrue(Phone.dialogTexts().contains("OFFLINE MODE"));
    }

    @Test
    public void findNearbyLocks() {
        // Bluetooth off, and no background scanning: Android gives no LE scanner until Bluetooth is on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        FindBleActivity find = Phone.start(new Intent(Phone.app(), FindBleActivity.class));
        // With Bluetooth off, the screen asks the user to enable it through a request started for
        // a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(find).getNextStartedActivityForResult().intent.getAction());

        // The user allows Bluetooth and comes back to the screen
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Phone.resume(find);
        // TV100 advertises twice and Headphones also advertises, yet only two devices get listed:
        // the repeat is merged and Headphones is left out.
        LockDevice lock = new LockDevice("TV100", "AA:00:00:00:01:00");
        lock.advertise(find);
        lock.advertise(find);
        new LockDevice("wm200", "AA:00:00:00:02:00").advertise(find);
        new LockDevice("Headphones", "AA:00:00:00:03:00").advertise(find);
        RecyclerView found = (RecyclerView) find.findViewById(R.id.search_rc);
        // Nothing is listed after 9000, and both devices are after another 1000, so results appear
        // only when the scan period ends.
        Phone.idle(9000);
        assertEquals(0, found.getAdapter().getItemCount());
        Phone.idle(1000);
        assertEquals(2, found.getAdapter().getItemCount());

        ((SwipeRefreshLayout.OnRefreshListener) find).onRefresh();
        // A refresh clears the list at once and scans again; only the device advertising after it
        // is listed.
        assertEquals(0, found.getAdapter().getItemCount());
        lock.advertise(find);
        Phone.idle(10000);
        assertEquals(1, found.getAdapter().getItemCount());
        // coming back to the screen scans again, still listing the lock once
        Phone.resume(find);
        Phone.idle(10000);
        assertEquals(1, found.getAdapter().getItemCount());
        // Tapping a result returns its name and MAC in the "name" and "mac" extras and closes the
        // screen.
        Phone.card(found, 0).performClick();
        assertEquals("TV100", shadowOf(find).getResultIntent().getStringExtra("name"));
        assertEquals("AA:00:00:00:01:00", shadowOf(find).getResultIntent().getStringExtra("mac"));
        assertTrue(find.isFinishing());
    }

    @Test
    public void lockCardRules() {
        List<LockDetails> locks = new ArrayList<>();
        // Each pair is a battery value and an icon name fed to one card.
        String[][] cases = {{"0", "bike"}, {"1", "cupboard"}, {"40", "locker"}, {"", "gate"}, {"90", "door"}, {"3", "lock"}};
        for (String[] c : cases) {
            LockDetails lock = new LockDetails();
            lock.setLockName("x");
            lock.setBattery(c[0]);
            lock.setIcon(c[1]);
            lock.setStatus("Unlocked");
            locks.add(lock);
        }
        // Binds cards directly, without an activity, passing null as the third argument; every
        // position gets a fresh holder, so no state carries over.
        MyLockAdapter adapter = new MyLockAdapter(Phone.app(), locks, null);
        FrameLayout parent = new FrameLayout(Phone.app());
        // Worked pairs from these cases: battery "0" gives batt0 and "<25%", "1" gives batt1 and
        // "50%", "40" gives batt1 and "40%", an empty value gives batt3 and "100%", "90" gives
        // batt3 and "90%", and "3" gives batt3 and "100%". Bike, cupboard, locker, gate and door
        // map to their green drawables, and "lock" maps to maplocate.
        int[][] expected = {{R.drawable.batt0, R.drawable.bike_green}, {R.drawable.batt1, R.drawable.cupboard_green},
                {R.drawable.batt1, R.drawable.locker_bathroom_green}, {R.drawable.batt3, R.drawable.metal_gate_green},
                {R.drawable.batt3, R.drawable.wooden_door_green}, {R.drawable.batt3, R.drawable.maplocate}};
        String[] percent = {"<25%", "50%", "40%", "100%", "90%", "100%"};
        for (int i = 0; i < cases.length; i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(expected[i][0], drawable(holder.itemView, R.id.imagebattery));
            assertEquals(expected[i][1], drawable(holder.itemView, R.id.locate_lock));
            assertEquals(percent[i], text(holder.itemView, R.id.batt_percentage));
            // Every case is Unlocked, so every card shows lock_unlock.
            assertEquals(R.drawable.lock_unlock, drawable(holder.itemView, R.id.lock_image_status));
        }
    }
}
