/*
 * Shows a map marking the user's locks and the current position. When the child map fragment
 * reports ready, the map is stored and loadLocks runs; if the user is logged in it starts a
 * QueryTask with a query and the user id. Its response listener parses the reply as a JSON array
 * of locks, adds a marker per lock, then marks the current position and moves the camera there.
 * The googleMap field is set only in onMapReady, and all drawing runs after that.
 */
package tic.sensecure.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.model.QueryTask;

public class MapFragment extends Fragment implements OnMapReadyCallback {

private static final String TAG = "MapFragment";
private WMSenseHub sensehub;
private com.google.android.gms.maps.GoogleMap googleMap;

    /**
     * The hub is fetched at construction and reused by loadLocks for the login state and the user
     * id.
     */
    public MapFragment() {
        this.sensehub =  WMSenseHub.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map, container, false);

        return view;
    }




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map is a child fragment declared in the layout, so it is found through the child
        // fragment manager; getMapAsync later calls onMapReady on this fragment.
        SupportMapFragment mapfrag = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapview);
        mapfrag.getMapAsync(this);

    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        this.googleMap = map;

        this.googleMap.setMapType(1);
        this.googleMap.setMyLocationEnabled(true);

        this.loadLocks();
    }

    private void showCurrentPosition(){

        double latitude = 0;
        double longitude = 0;

        Location location = WMSenseHub.getLocationTracker().getLastLocation();
        if(location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else { // no fix yet: no position to mark
            // Without a fix the camera is not moved either, so the map keeps its default view.
            return;
        }

        LatLng here = new LatLng(latitude, longitude);

        com.google.android.gms.maps.model.MarkerOptions myLocMark = new com.google.android.gms.maps.model.MarkerOptions()
                .title("Current Position")
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(330.0F)) // Sets the color of the marker
                .position(new LatLng(latitude, longitude));

        this.googleMap.addMarker(myLocMark).showInfoWindow();
        this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(here));
        // The instant move centres on the position first, then the animation zooms to level 16
        // around the same point.
        this.googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(here, 16.0F));

    }

    private void loadLocks() {

        // When not logged in nothing is queried, so the map shows neither lock markers nor the
        // current-position marker.
        if(this.sensehub.isLoggedIn()) {
            QueryTask task = new QueryTask(new QueryTask.ResponseListener() {
                @Override
                public void onResponse(String data) {
                    try {
                        // Each element needs lock_name, status, geo_lat and geo_lng; a missing key
                        // throws JSONException, which ends the loop, keeps the markers already
                        // added and skips marking the current position.
                        JSONArray lockList = new JSONArray(data);
                        for(int i = 0; i < lockList.length(); i++) {
                            JSONObject lock = lockList.getJSONObject(i);
                            com.google.android.gms.maps.model.MarkerOptions mark = new com.google.android.gms.maps.model.MarkerOptions()
                                    .title("Lock Name: " + lock.getString("lock_name"))
                                    .snippet("Status: " + lock.getString("status"))
                                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(120.0F)) // Sets the color of the marker
                                    .position(new LatLng(lock.getDouble("geo_lat"), lock.getDouble("geo_lng")));
                            MapFragment.this.googleMap.addMarker(mark).showInfoWindow();
                        }

                        showCurrentPosition();

                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException on 'getData' 1: " + e.toString());
                    }
                }
            });

            String owner = this.sensehub.getUserId();
            // The user id fills both placeholders: locks the user owns, and locks listed for the
            // user in FriendList with permission equal to 1.
            task.execute("get", "SELECT * FROM `Lock` WHERE owner_id = ? OR lock_id IN (SELECT lock_id FROM FriendList WHERE friend_id = ? AND permission = 1)", owner, owner);
        }
    }

}
