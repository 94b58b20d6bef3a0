/*
 * Shows one lock on a map, next to the device's last known position. onCreate asks the map
 * fragment for its map asynchronously. onMapReady then stores the map, turns on the my-location
 * layer and calls showLockLocation. That method reads the lock from a JSON extra, adds a marker
 * for it and one for the device, and centres the camera.
 */
package tic.sensecure.activity;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import tic.sensecure.R;
import tic.sensecure.WMSenseHub;
import tic.sensecure.model.LockDetails;

public class LockMapActivity extends AppCompatActivity implements OnMapReadyCallback {

	/**
	 * Null until onMapReady runs. showLockLocation is called only from there, so it can use this
	 * freely.
	 */
	private GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_faq);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
		mapFragment.getMapAsync(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		// 1 = normal map type
		map.setMapType(1);
		map.setMyLocationEnabled(true);
		showLockLocation();
	}

	private void showLockLocation() {
		LockDetails details = null;
		// The "lockinfo" extra must hold a LockDetails serialized as JSON. Without it details
		// stays null, and the error dialog is shown instead of a lock marker.
		if (getIntent().hasExtra("lockinfo")) {
			Gson gson = new Gson();
			details = gson.fromJson(getIntent().getStringExtra("lockinfo"), LockDetails.class);
		}
		// This may be null when no fix is known yet; the coordinates then stay at 0.
		Location location = WMSenseHub.getLocationTracker().getLastLocation();
		double currentLatitude = 0, currentLongitude = 0;
		if (location != null) {
			currentLatitude = location.getLatitude();
			currentLongitude = location.getLongitude();
		}

		if (details != null) {
			// defaultMarker takes a hue in degrees, so the lock and the device get different
			// colours. Double.valueOf throws a NumberFormatException if the latitude or longitude
			// text is not a number.
			map.addMarker(new MarkerOptions().title("Lock Name: " + details.getLockName()).snippet("Status: " + details.getStatus()).icon(BitmapDescriptorFactory.defaultMarker(120.0F)).position(new LatLng(Double.valueOf(details.getLatitude()), Double.valueOf(details.getLongitude())))).showInfoWindow();

		} else {
			AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setCancelable(false).setTitle("ERROR RETRIEVING LOCK LOCATION").setMessage("Could not retrieve lock location. Please try again later")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						// Pressing OK both closes the dialog and finishes the activity. The dialog
						// cannot be cancelled, so OK is the only way out.
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).create();
			dialog.show();
		}

		// The camera target defaults to the device's position. With neither a fix nor a lock, it
		// is 0,0.
		LatLng current = new LatLng(currentLatitude, currentLongitude);
		if (location != null) {
			map.addMarker(new MarkerOptions().title("Current Position").icon(BitmapDescriptorFactory.defaultMarker(330.0F)).position(new LatLng(currentLatitude, currentLongitude))).showInfoWindow();
		} else if (details != null) { // no fix yet: the camera goes to the lock
			current = new LatLng(Double.valueOf(details.getLatitude()), Double.valueOf(details.getLongitude()));
		}
		map.moveCamera(CameraUpdateFactory.newLatLng(current));
		// The camera jumps to the target first, then animates in to zoom level 16.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(current, 16f));
	}
}
