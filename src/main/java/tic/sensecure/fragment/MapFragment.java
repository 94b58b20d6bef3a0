package tic.sensecure.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.a.i;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.model.QueryTask;

public class MapFragment extends i implements e {

private static final String TAG = "a";
private WMSenseHub sensehub;
private com.google.android.gms.maps.c googleMap;

    public MapFragment() {
        this.sensehub =  WMSenseHub.getInstance();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map, container, false);

        return view;
    }




    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        SupportMapFragment mapfrag = (SupportMapFragment)n().a(R.id.mapview);
        mapfrag.a(this);

    }

    @Override
    public void a(com.google.android.gms.maps.c map) {
        this.googleMap = map;

        this.googleMap.a(1);
        this.googleMap.a(true);

        this.loadLocks();
    }

    private void showCurrentPosition(){

        double latitude = 0;
        double longitude = 0;

        Location location = WMSenseHub.getLocationTracker().getLocation();
        if(location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        LatLng here = new LatLng(latitude, longitude);

        com.google.android.gms.maps.model.d myLocMark = new com.google.android.gms.maps.model.d()
                .a("Current Position")
                .a(com.google.android.gms.maps.model.b.a(330.0F)) // Sets the color of the marker
                .a(new LatLng(latitude, longitude));

        this.googleMap.a(myLocMark).a();
        this.googleMap.a(com.google.android.gms.maps.b.a(here));
        this.googleMap.b(com.google.android.gms.maps.b.a(here, 16.0F));

    }

    private void loadLocks() {

        if(this.sensehub.isLoggedIn()) {
            QueryTask task = new QueryTask(new QueryTask.ResponseListener() {
                @Override
                public void onResponse(String data) {
                    try {
                        JSONArray lockList = new JSONArray(data);
                        for(int i = 0; i < lockList.length(); i++) {
                            JSONObject lock = lockList.getJSONObject(i);
                            com.google.android.gms.maps.model.d mark = new com.google.android.gms.maps.model.d()
                                    .a("Lock Name: " + lock.getString("lock_name"))
                                    .b("Status: " + lock.getString("status"))
                                    .a(com.google.android.gms.maps.model.b.a(120.0F)) // Sets the color of the marker
                                    .a(new LatLng(lock.getDouble("geo_lat"), lock.getDouble("geo_lng")));
                            MapFragment.this.googleMap.a(mark).a();
                        }

                        showCurrentPosition();

                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException on 'getData' 1: " + e.toString());
                    }
                }
            });

            String owner = escapeSql(this.sensehub.getUserId());
            task.execute("get", "SELECT * FROM `Lock` WHERE owner_id = '" + owner + "' OR lock_id IN (SELECT lock_id FROM FriendList WHERE friend_id = '" + owner + "' AND permission = 1)");
        }
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
