/*
 * Checks the lock map screens against a backend seeded in setUp: one lock shown on its own map,
 * opened from the My locks list, and all of the signed-in account's locks on the main screen's
 * place tab. Each test gets the map through map(), which waits for the fragment's GoogleMap. It
 * then compares the markers() strings of title, snippet, position and hue, so the order in which
 * the map reports its markers is part of what is asserted.
 */
package tic.sensecure;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tic.sensecure.activity.LockMapActivity;
import tic.sensecure.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A lock on the map, and the map of my locks. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Before
    public void setUp() {
        // Location is granted here, so both screens can add a current-position marker once
        // Phone.locate has given them a location.
        Phone.setUp(true);
        Phone.backend();
        String ann = Phone.account("ann", "ann@example.com", "password1");
        String bob = Phone.account("bob", "bob@example.com", "password2");
        Phone.lock("Front door", "wm001", "AA:00:00:00:00:01", "Locked", "door", "2", ann, 1.25, 2.5);
        Phone.lock("Bike", "wm002", "AA:00:00:00:00:02", "Unlocked", "bike", "0", ann, 1.5, 2.75);
        // Shed and Attic belong to bob and are shared with ann with permissions 1 and 0. The tests
        // expect Shed to appear next to ann's own two locks and Attic to appear nowhere, which is
        // why three cards and three lock markers are awaited.
        Phone.share(Phone.lock("Shed", "wm003", "AA:00:00:00:00:03", "Locked", "gate", "", bob, 3.0, 4.0), ann, 1);
        Phone.share(Phone.lock("Attic", "wm004", "AA:00:00:00:00:04", "Locked", "lock", "3", bob, 5.0, 6.0), ann, 0);
        Phone.signIn(ann, "ann@example.com");
    }

    private static GoogleMap map(FragmentManager fragments) {
        // A one-element array holds the map because the callback lambda can only capture
        // effectively final locals. idle(0) then runs the main looper so the callback has stored
        // the map; null is returned if the callback has not run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragments.findFragmentById(R.id.mapview)).getMapAsync(ready -> map[0] = ready);
        Phone.idle(0);
        return map[0];
    }

    private static List<String> markers(GoogleMap map) {
        List<String> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // A null snippet concatenates as the text null, which is what the current-position
            // entry expects.
            markers.add(marker.getTitle() + " | " + marker.getSnippet() + " | " + marker.getPosition().latitude + "," + marker.getPosition().longitude + " | " + marker.getHue());
        }
        return markers;
    }

    @Test
    public void aLockOnTheMap() {
        // The location is set before the screens start, so the marker at 1.0,2.0 and the camera
        // target come from it rather than from the lock at 1.25,2.5.
        Phone.locate(1.0, 2.0);
        MainActivity main = Phone.myLocks(3);
        Phone.card((RecyclerView) main.findViewById(R.id.mylock_rc), 0).findViewById(R.id.locate_lock).performClick();
        LockMapActivity lockMap = Phone.follow(main);
        GoogleMap map = map(lockMap.getSupportFragmentManager());
        assertEquals(Arrays.asList("Lock Name: Front door | Status: Locked | 1.25,2.5 | 120.0",
                "Current Position | null | 1.0,2.0 | 330.0"), markers(map));
        assertEquals(1.0, map.getCameraTarget().latitude, 0);
        assertEquals(2.0, map.getCameraTarget().longitude, 0);
        assertEquals(16f, map.getZoom(), 0);
        assertTrue(map.isMyLocationEnabled());
        assertEquals(1, map.getMapType());
        assertTrue(map.getMarkers().get(0).isInfoWindowShown());

        // Started with no extras naming a lock, the screen has no location to show, so it must put
        // up the error dialog, whose OK closes it.
        LockMapActivity none = Phone.start(new Intent(Phone.app(), LockMapActivity.class));
        Phone.idle(0);
        assertTrue(Phone.dialogTexts().contains("ERROR RETRIEVING LOCK LOCATION"));
        Phone.clickDialogButton("OK");
        assertTrue(none.isFinishing());
    }

    @Test
    public void mapOfMyLocks() {
        MainActivity main = Phone.start(new Intent(Phone.app(), MainActivity.class));
        BottomNavigationView bar = (BottomNavigationView) main.findViewById(R.id.bottom_bar);
        bar.setSelectedItemId(R.id.bottombar_place);
        Phone.idle(0);
        // no location fix yet: the locks, and no current position
        GoogleMap noFix = map(main.getSupportFragmentManager().findFragmentById(R.id.flContent).getChildFragmentManager());
        // Waiting for at least three markers and then asserting exactly three also fails if a
        // current-position marker slips in without a location.
        Phone.waitFor(() -> noFix.getMarkers().size() >= 3);
        assertEquals(3, noFix.getMarkers().size());

        Phone.locate(1.0, 2.0);
        // Switching to home and back builds the place tab's map again, now with the location,
        // which is why the map is looked up a second time.
        bar.setSelectedItemId(R.id.bottombar_home);
        bar.setSelectedItemId(R.id.bottombar_place);
        Phone.idle(0);
        GoogleMap map = map(main.getSupportFragmentManager().findFragmentById(R.id.flContent).getChildFragmentManager());
        Phone.waitFor(() -> map.getMarkers().size() == 4);
        assertEquals(Arrays.asList("Lock Name: Front door | Status: Locked | 1.25,2.5 | 120.0",
                "Lock Name: Bike | Status: Unlocked | 1.5,2.75 | 120.0", "Lock Name: Shed | Status: Locked | 3.0,4.0 | 120.0",
                "Current Position | null | 1.0,2.0 | 330.0"), markers(map));
        assertEquals(16f, map.getZoom(), 0);
    }
}
