/*
 * Keeps process-wide state for the screens: the signed-in user's id, the server address that
 * QueryTask builds its URLs from, a network check and one LocationTracker. init must run once
 * before any getInstance or tracker call, or both static fields are still null;
 * SenseHubApplication does this. setScanning(true) starts the tracker. The tracker takes the
 * newest cached fix from each enabled provider and registers for updates. From then on it keeps
 * whatever fix the LocationManager passes to onLocationChanged.
 */
package tic.sensecure;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import tic.sensecure.crypto.AppUtils;

/**
 * One hub for the signed-in user, the backend server and the phone's location, taken by every
 * screen with getInstance(). SenseHubApplication creates it before any screen.
 */
public class WMSenseHub {

    private static WMSenseHub instance;
    private static LocationTracker locationTracker;

    /**
     * The Context given to init; in this class it is used only for the network check.
     */
    private final Context context;
    private String userId;
    private String serverName;

    public static WMSenseHub getInstance() {
        return instance;
    }

    public static LocationTracker getLocationTracker() {
        return locationTracker;
    }

    /**
     * Returns the same tracker as getLocationTracker.
     */
    public static LocationTracker getState() {
        return locationTracker;
    }

    private WMSenseHub(Context context) {
        this.context = context;
    }

    static void init(Context context) {
        instance = new WMSenseHub(context);
        // The tracker wraps the system LocationManager and asks for no fixes until
        // setScanning(true) calls start.
        locationTracker = new LocationTracker((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Both a null and an empty id count as signed out.
     */
    public boolean isLoggedIn() {
        return userId != null && !userId.isEmpty();
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public boolean isOnline() {
        return AppUtils.isNetworkConnected(context);
    }

    /**
     * Only true has an effect here; it starts the tracker.
     */
    public void setScanning(boolean scanning) {
        if (scanning) {
            locationTracker.start();
        }
    }

    /**
     * Keeps the newest location fix that the LocationManager gives, from GPS or the network.
     */
    public static class LocationTracker implements LocationListener {
        private final LocationManager locationManager;
        private Location lastLocation;
        private boolean ready;

        LocationTracker(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        @SuppressWarnings("MissingPermission")
        void start() {
            // getProviders(true) lists only enabled providers; with none enabled the loop does
            // nothing, yet ready still becomes true with no fix.
            for (String provider : locationManager.getProviders(true)) {
                Location known = locationManager.getLastKnownLocation(provider);
                // Keeps the newest cached fix by its time, e.g. a network fix from time 2000
                // replaces a GPS fix from time 1000.
                if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                    lastLocation = known;
                }
                // Asks for updates at least 1000 ms apart with no minimum distance, delivered on
                // the calling thread's Looper.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            }
            ready = true;
        }

        public boolean isReady() {
            return ready;
        }

        public Location getLastLocation() {
            return lastLocation;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Every update replaces the fix, from any provider, without the time comparison that
            // start makes.
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
