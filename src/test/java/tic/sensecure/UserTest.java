/*
 * Checks the screen listing the signed-in owner's locks with the users each is shared with,
 * against a backend seeded in setUp. The list is an ExpandableListView: groups waits for an
 * adapter with the expected number of locks and lays it out, and rows and userSwitch read the
 * laid-out rows. answer fills the password dialog and waits until a toast shows and the adapter
 * has been replaced. Every change the screen sends is checked both in the reply text and in the
 * FriendList rows read through backend.
 */
package tic.sensecure;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;
import tic.sensecure.activity.UserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The users of my locks, sharing a lock, changing a user's permission, removing a user. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    /**
     * Kept so tests can query FriendList directly; the ids below are the ones returned when the
     * rows were inserted.
     */
    private Backend backend;
    private String ann, bob, cat, frontDoor, bike;

    @Before
    public void setUp() {
        backend = Phone.backend();
        ann = Phone.account("ann", "ann@example.com", "password1");
        bob = Phone.account("bob", "bob@example.com", "password2");
        cat = Phone.account("cat", "cat@example.com", "password3");
        frontDoor = Phone.lock("Front door", "wm001", "AA:00:00:00:00:01", "Locked", "door", "2", ann, 1.0, 2.0);
        bike = Phone.lock("Bike", "wm002", "AA:00:00:00:00:02", "Unlocked", "bike", "0", ann, 1.5, 2.5);
        // Shed belongs to bob, so the owner's list has two groups, Front door and Bike.
        Phone.lock("Shed", "wm003", "AA:00:00:00:00:03", "Locked", "gate", "", bob, 3.0, 4.0);
        Phone.share(frontDoor, bob, 1);
        Phone.share(frontDoor, cat, 0);
        Phone.signIn(ann, "ann@example.com");
    }

    private static ExpandableListView groups(UserActivity users, int count) {
        ExpandableListView list = (ExpandableListView) users.findViewById(R.id.myuser_rc);
        // The adapter is replaced on each reload, so the wait checks for it and for its group
        // count. The exact layout that follows creates the row views to read.
        Phone.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The rows the list shows: a lock's name, or a user's name with its switch. */
    private static List<String> rows(ExpandableListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            SwitchCompat user = (SwitchCompat) row.findViewById(R.id.childItem);
            // User rows are told apart by their switch; any other row is a lock, read from its
            // first shown text.
            rows.add(user == null ? Phone.texts(row).get(0) : user.getText() + (user.isChecked() ? " on" : " off"));
        }
        return rows;
    }

    /** Only the last user of a lock has the divider beneath it. */
    private static void assertDividersUnderLastUsers(ExpandableListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are indexed from the first visible one, since the list holds views only for
            // what is laid out; group rows get child index -1.
            long at = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
            int child = ExpandableListView.getPackedPositionChild(at);
            boolean last = child >= 0 && child == list.getExpandableListAdapter().getChildrenCount(ExpandableListView.getPackedPositionGroup(at)) - 1;
            // For example, with Bike expanded over bob and cat, cat is child 1 of 2 and must be
            // the one row view with two children.
            assertEquals(last, child >= 0 && ((android.view.ViewGroup) list.getChildAt(i)).getChildCount() == 2);
        }
    }

    private static SwitchCompat userSwitch(ExpandableListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            SwitchCompat user = (SwitchCompat) list.getChildAt(i).findViewById(R.id.childItem);
            if (user != null && user.getText().toString().equals(name)) {
                return user;
            }
        }
        throw new AssertionError("no user " + name);
    }

    /** Answers the password dialog; returns the reply shown, once the list has reloaded. */
    private static String answer(UserActivity users, String password) {
        ShadowToast.reset();
        ExpandableListView list = (ExpandableListView) users.findViewById(R.id.myuser_rc);
        // The adapter is compared by identity because a reload installs a new one; a toast alone
        // could arrive before the list is rebuilt.
        Object before = list.getExpandableListAdapter();
        ((EditText) Phone.dialog().findViewById(R.id.edittextpassword)).setText(password);
        Phone.clickDialogButton("OK");
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && list.getExpandableListAdapter() != before);
        return ShadowToast.getTextOfLatestToast();
    }

    private String permission(String friend) throws Exception {
        // Always reads Front door, the only lock with users before a test adds more.
        return backend.rows("SELECT permission FROM `FriendList` WHERE lock_id = ? AND friend_id = ?", frontDoor, friend).get(0).get("permission");
    }

    @Test
    public void usersOfMyLocks() {
        Phone.share(bike, bob, 0);
        Phone.share(bike, cat, 1);
        UserActivity users = Phone.start(new Intent(Phone.app(), UserActivity.class));
        ExpandableListView list = groups(users, 2);
        // Only the first lock starts expanded, so Bike's users are hidden at first, and position 3
        // is Bike's row.
        assertEquals(Arrays.asList("Front door", "bob on", "cat off", "Bike"), rows(list));
        // one tap on the second lock opens it and closes the first
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        assertEquals(Arrays.asList("Front door", "Bike", "bob off", "cat on"), rows(groups(users, 2)));
        assertDividersUnderLastUsers(list);
        Object before = list.getExpandableListAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) users).onRefresh();
        Phone.waitFor(() -> list.getExpandableListAdapter() != before);
        assertEquals(Arrays.asList("Front door", "bob on", "cat off", "Bike"), rows(groups(users, 2)));
    }

    @Test
    public void rowsShowTheirOwnLockAndUserAfterScrolling() {
        List<String> expected = new ArrayList<>(Arrays.asList("Front door", "bob on", "cat off"));
        for (int i = 0; i < 8; i++) {
            // Odd i gives permission 1 and an expected switch that is on. With eight more users
            // the list holds 16 rows across six locks.
            Phone.share(frontDoor, Phone.account("user" + i, "user" + i + "@example.com", "password" + i), i % 2);
            expected.add("user" + i + (i % 2 == 1 ? " on" : " off"));
        }
        expected.add("Bike");
        for (int i = 1; i <= 4; i++) {
            // Serials and MAC addresses differ per shop because Phone.lock looks each new lock up
            // by serial.
            Phone.lock("Shop" + i, "wm10" + i, "AA:00:00:00:01:0" + i, "Locked", "door", "2", ann, 1.0, 2.0);
            expected.add("Shop" + i);
        }
        UserActivity users = Phone.start(new Intent(Phone.app(), UserActivity.class));
        ExpandableListView list = groups(users, 6);
        for (int first : new int[]{0, 5, 10, 7}) {
            list.setSelection(first);
            // A 300 px height shows only part of the rows, so row views are reused. Jumping to 10
            // and back to 7 checks that each reused view is bound to its own row.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 300);
            int shown = list.getChildCount();
            assertTrue(shown < expected.size());
            // The visible rows must equal the slice of the expected order that starts at the first
            // visible position.
            assertEquals(expected.subList(list.getFirstVisiblePosition(), list.getFirstVisiblePosition() + shown), rows(list));
        }
        // A reused row must also act on its own user, so the long press must name user6.
        userSwitch(list, "user6").performLongClick();
        assertTrue(Phone.dialogTexts().contains("Do you want to remove user6 from this lock?"));
    }

    @Test
    public void refreshEndsOnEmptyAndFailedReplies() {
        // cat owns no lock, so the list has no groups.
        Phone.signIn(cat, "cat@example.com");
        UserActivity users = Phone.start(new Intent(Phone.app(), UserActivity.class));
        ExpandableListView list = groups(users, 0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) users.findViewById(R.id.myuser_swipeContainer);
        // The first round gets a reply with no locks; the second uses a path the backend does not
        // serve. Each must stop the refresh indicator once the adapter is replaced.
        for (String server : new String[]{backend.url(), backend.url() + "/nothing"}) {
            WMSenseHub.getInstance().setServerName(server);
            ShadowToast.reset();
            Object before = list.getExpandableListAdapter();
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) users).onRefresh();
            Phone.waitFor(() -> list.getExpandableListAdapter() != before);
            assertFalse(swipe.isRefreshing());
        }
        // Toasts are reset each round, so this text comes from the failed second round.
        assertEquals("ERROR!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareALock() throws Exception {
        UserActivity users = Phone.start(new Intent(Phone.app(), UserActivity.class));
        ExpandableListView list = groups(users, 2);
        // Row 3 is Bike, because Front door is expanded above it with its two users.
        list.getChildAt(3).findViewById(R.id.lock_add).performClick();
        ((EditText) Phone.dialog().findViewById(R.id.edittextemail)).setText("ann@example.com");
        Phone.clickDialogButton("OK");
        // The signed-in account's own email is refused before any password is asked.
        assertTrue(Phone.dialogTexts().contains("Not able to add self account!"));
        Phone.clickDialogButton("Back");

        list.getChildAt(3).findViewById(R.id.lock_add).performClick();
        ((EditText) Phone.dialog().findViewById(R.id.edittextemail)).setText("nobody@example.com");
        assertEquals("Email Not Found", answer(users, "password1"));
        // The list is read again because answer waited for it to be rebuilt.
        groups(users, 2).getChildAt(3).findViewById(R.id.lock_add).performClick();
        ((EditText) Phone.dialog().findViewById(R.id.edittextemail)).setText("cat@example.com");
        assertEquals("User Added", answer(users, "password1"));
        // A newly added user gets permission 1.
        assertEquals("1", backend.rows("SELECT permission FROM `FriendList` WHERE lock_id = ? AND friend_id = ?", bike, cat).get(0).get("permission"));
    }

    @Test
    public void changeAUsersPermission() throws Exception {
        UserActivity users = Phone.start(new Intent(Phone.app(), UserActivity.class));
        userSwitch(groups(users, 2), "bob").performClick();
        // The password checked is the signed-in owner's; bob's own password is refused, and the
        // permission stays 1.
        assertEquals("Wrong Password", answer(users, "password2"));
        assertEquals("1", permission(bob));
        userSwitch(groups(users, 2), "bob").performClick();
        assertEquals("Permission Updated", answer(users, "password1"));
        assertEquals("0", permission(bob));
        userSwitch(groups(users, 2), "cat").performClick();
        assertEquals("Permission Updated", answer(users, "password1"));
        assertEquals("1", permission(cat));
        assertEquals(Arrays.asList("Front door", "bob off", "cat on", "Bike"), rows(groups(users, 2)));
    }

    @Test
    public void removeAUser() throws Exception {
        UserActivity users = Phone.start(new Intent(Phone.app(), UserActivity.class));
        userSwitch(groups(users, 2), "cat").performLongClick();
        assertTrue(Phone.dialogTexts().contains("Do you want to remove cat from this lock?"));
        Phone.clickDialogButton("YES");
        // A confirmed removal still needs the owner's password.
        assertEquals("Wrong Password", answer(users, "password3"));
        userSwitch(groups(users, 2), "cat").performLongClick();
        Phone.clickDialogButton("YES");
        assertEquals("User Deleted", answer(users, "password1"));
        // cat was shared only on Front door, so no FriendList row is left for cat.
        assertTrue(backend.rows("SELECT * FROM `FriendList` WHERE friend_id = ?", cat).isEmpty());
        assertEquals(Arrays.asList("Front door", "bob on", "Bike"), rows(groups(users, 2)));
    }
}
