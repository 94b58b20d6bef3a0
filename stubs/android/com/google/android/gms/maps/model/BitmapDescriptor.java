/* Stand-in for Google Maps (needs Google Play services, which no machine here has): see GoogleMap. */
package com.google.android.gms.maps.model;

/** A marker's look: the default pin in one hue (0 to 360). */
public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
