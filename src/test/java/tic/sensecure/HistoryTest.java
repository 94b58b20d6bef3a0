/*
 * Drives the lock history screens under Robolectric against the backend that Phone provides. setUp
 * seeds two accounts, three locks and history rows, then signs ann in, and each test starts
 * HistoryListActivity or HistoryActivity and reads back what their lists show. The helpers first
 * wait for a RecyclerView to reach an exact item count, then read one text view, or the status
 * icon, from every card in adapter order. Assertions compare those columns against values derived
 * from the seeded rows, so changing the seed changes the expected strings.
 */
package tic.sensecure;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import standin.Backend;
import tic.sensecure.activity.HistoryActivity;
import tic.sensecure.activity.HistoryListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history list of the owned locks and a lock's history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Kept so entry and the tests can write rows straight into the backend tables.
     */
    private Backend backend;
    /**
     * Ids returned by Phone.account and Phone.lock; the unnamed Shed lock is bob's, so ann's
     * history list shows only Front door and Bike.
     */
    private String ann, bob, frontDoor, bike;

    @Before
    public void setUp() throws Exception {
        backend = Phone.backend();
        ann = Phone.account("ann", "ann@example.com", "password1");
        bob = Phone.account("Bob", "bob@example.com", "password2");
        frontDoor = Phone.lock("Front door", "wm001", "AA:00:00:00:00:01", "Locked", "door", "2", ann, 1.0, 2.0);
        bike = Phone.lock("Bike", "wm002", "AA:00:00:00:00:02", "Unlocked", "bike", "0", ann, 1.5, 2.5);
        Phone.lock("Shed", "wm003", "AA:00:00:00:00:03", "Locked", "gate", "", bob, 3.0, 4.0);
        // Sixty front door rows: even i is ann locking and odd i is bob unlocking. The day is 1 +
        // i/3, the hour 8 + i%12 and the minute i, so timestamps rise with i. For i = 59 that is
        // day 20 at 19:59 by bob, the newest row.
        for (int i = 0; i < 60; i++) {
            entry(frontDoor, i % 2 == 0 ? ann : bob, String.format("2026-11-%02d %02d:%02d:00", 1 + i / 3, 8 + i % 12, i), i % 2 == 0 ? "Locked" : "Unlocked");
        }
        // Bike rows are inserted out of time order, which lets historySortsToggle tell insertion
        // order from time order.
        entry(bike, bob, "2026-12-10 09:00:00", "Locked");
        entry(bike, ann, "2026-12-12 14:00:00", "Unlocked");
        entry(bike, ann, "2026-12-11 12:30:00", "Locked");
        entry(bike, bob, "2026-11-30 20:15:00", "Unlocked");
        Phone.signIn(ann, "ann@example.com");
    }

    private void entry(String lock, String user, String time, String action) throws Exception {
        backend.update("INSERT INTO `Lock_History` (lock_id, user_id, timestamp, action) VALUES (?, ?, ?, ?)", lock, user, time, action);
    }

    /**
     * Blocks on Phone.waitFor until the adapter holds exactly count items, so a test never reads a
     * half-loaded list.
     */
    private static RecyclerView waitForList(Activity screen, int list, int count) {
        RecyclerView view = (RecyclerView) screen.findViewById(list);
        Phone.waitFor(() -> view.getAdapter().getItemCount() == count);
        return view;
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads the text view id from the card at each position, giving one entry per adapter item in
     * display order.
     */
    private static List<String> column(RecyclerView list, int id) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            values.add(text(Phone.card(list, i), id));
        }
        return values;
    }

    @Test
    public void historyListOpensALocksHistory() {
        HistoryListActivity locks = Phone.start(new Intent(Phone.app(), HistoryListActivity.class));
        RecyclerView list = waitForList(locks, R.id.historylist_rc, 2);
        assertEquals(Arrays.asList("Front door", "Bike"), column(list, R.id.lock_name));
        // Status text carries a "Status: " prefix, both in the list and in the history header.
        assertEquals(Arrays.asList("Status: Locked", "Status: Unlocked"), column(list, R.id.lock_status));
        ((SwipeRefreshLayout.OnRefreshListener) locks).onRefresh();
        // The progress bar going away marks the refresh reply as handled; the list must still hold
        // the same two locks after it.
        Phone.waitFor(() -> locks.findViewById(R.id.historylist_progressbar).getVisibility() == android.view.View.GONE);
        waitForList(locks, R.id.historylist_rc, 2);

        Phone.card(list, 0).performClick();
        // Phone.follow opens the activity that the card click launched; its header values come
        // from the tapped card.
        HistoryActivity history = Phone.follow(locks);
        assertEquals("Front door", text(history.getWindow().getDecorView(), R.id.lock_name));
        assertEquals("Status: Locked", text(history.getWindow().getDecorView(), R.id.lock_status));
        // Only 50 of the 60 seeded rows are shown at first, newest first: i = 59 gives day 20,
        // hour 8 + 11 = 19 and minute 59, so "07:59 PM", by Bob, unlocking.
        RecyclerView entries = waitForList(history, R.id.history_rc, 50);
        android.view.View newest = Phone.card(entries, 0);
        assertEquals("20/11/26", text(newest, R.id.date_date));
        assertEquals("07:59 PM", text(newest, R.id.time_time));
        assertEquals("Bob", text(newest, R.id.history_username));
        assertEquals(R.drawable.lock_unlock, shadowOf(((ImageView) newest.findViewById(R.id.lock_lock)).getDrawable()).getCreatedFromResId());

        // The history button widens the list to all 60 rows, and a refresh drops it back to 50.
        history.findViewById(R.id.historybutton).performClick();
        waitForList(history, R.id.history_rc, 60);
        ((SwipeRefreshLayout.OnRefreshListener) history).onRefresh();
        waitForList(history, R.id.history_rc, 50);

        // Offline, opening the list and pressing the history button each raise the offline dialog;
        // OK dismisses the first so the second can be read.
        Phone.online(false);
        Phone.start(new Intent(Phone.app(), HistoryListActivity.class));
        assertTrue(Phone.dialogTexts().contains("OFFLINE MODE"));
        Phone.clickDialogButton("OK");
        history.findViewById(R.id.historybutton).performClick();
        assertTrue(Phone.dialogTexts().contains("OFFLINE MODE"));
    }

    @Test
    public void historySortsToggle() {
        HistoryActivity history = Phone.start(new Intent(Phone.app(), HistoryActivity.class)
                .putExtra(HistoryActivity.EXTRA_NAME, "Bike").putExtra(HistoryActivity.EXTRA_STATUS, "Unlocked")
                .putExtra(HistoryActivity.EXTRA_ID, bike));
        RecyclerView entries = waitForList(history, R.id.history_rc, 4);
        // The first order shown is the insertion order reversed, not time order: the last inserted
        // row comes first.
        assertEquals(Arrays.asList("30/11/26", "11/12/26", "12/12/26", "10/12/26"), column(entries, R.id.date_date));
        // Each pair is a header to click and the card field it sorts. -1 marks the status column,
        // which has no text and is read from the icon by statuses.
        int[][] sorts = {{R.id.history_date, R.id.date_date}, {R.id.history_time, R.id.time_time},
                {R.id.history_user, R.id.history_username}, {R.id.history_status, -1}};
        // dates and times sort in time order, users and statuses by their text
        Comparator<String> byDate = Comparator.comparing(d -> LocalDate.parse(d, DateTimeFormatter.ofPattern("dd/MM/yy")));
        Comparator<String> byTime = Comparator.comparing(t -> LocalTime.parse(t, DateTimeFormatter.ofPattern("hh:mm a", Locale.US)));
        // Every header is clicked twice, expecting ascending and then descending. The expected
        // list is the shown column re-sorted, so only the order is checked, and ties between rows
        // of the same user do not matter.
        for (int[] sort : sorts) {
            for (boolean descending : new boolean[]{false, true}) {
                history.findViewById(sort[0]).performClick();
                List<String> shown = sort[1] == -1 ? statuses(entries) : column(entries, sort[1]);
                List<String> expected = new ArrayList<>(shown);
                // Statuses compare case-insensitively, so "Locked" sorts before "Unlocked".
                expected.sort(sort[1] == R.id.date_date ? byDate : sort[1] == R.id.time_time ? byTime : String.CASE_INSENSITIVE_ORDER);
                if (descending) {
                    Collections.reverse(expected);
                }
                assertEquals(expected, shown);
            }
        }
        // Sorted as text, "02:00 PM" would come first; this order proves that the time header
        // compares real times.
        assertEquals(Arrays.asList("09:00 AM", "12:30 PM", "02:00 PM", "08:15 PM"), sortedBy(history, entries, R.id.history_time));
    }

    /** Pulls the list down; true while its refresh indicator still spins once the reply is in. */
    private static boolean pullToRefresh(HistoryListActivity screen) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.historylist_swipeContainer);
        // Turning the indicator on first gives the return value its meaning: false means the
        // screen itself stopped it after the reply.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) screen).onRefresh();
        Phone.waitFor(() -> screen.findViewById(R.id.historylist_progressbar).getVisibility() == android.view.View.GONE);
        return swipe.isRefreshing();
    }

    @Test
    public void historyListRefreshEndsOnAnEmptyReplyAndOffline() throws Exception {
        HistoryListActivity locks = Phone.start(new Intent(Phone.app(), HistoryListActivity.class));
        waitForList(locks, R.id.historylist_rc, 2);
        // Removing ann's locks makes the next reply empty; the refresh must still end and the list
        // must drop to zero cards.
        backend.update("DELETE FROM `Lock` WHERE owner_id = ?", ann);
        assertFalse(pullToRefresh(locks));
        waitForList(locks, R.id.historylist_rc, 0);

        // Offline, the refresh must still stop spinning and the offline dialog must appear.
        Phone.online(false);
        assertFalse(pullToRefresh(locks));
        assertTrue(Phone.dialogTexts().contains("OFFLINE MODE"));
    }

    /**
     * Clicks the given header and returns the time column, whichever column was sorted.
     */
    private static List<String> sortedBy(HistoryActivity history, RecyclerView entries, int header) {
        history.findViewById(header).performClick();
        return column(entries, R.id.time_time);
    }

    private static List<String> statuses(RecyclerView entries) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getItemCount(); i++) {
            // Reads the resource the icon was created from; lock_red counts as Locked and any
            // other icon as Unlocked.
            int icon = shadowOf(((ImageView) Phone.card(entries, i).findViewById(R.id.lock_lock)).getDrawable()).getCreatedFromResId();
            values.add(icon == R.drawable.lock_red ? "Locked" : "Unlocked");
        }
        return values;
    }
}
