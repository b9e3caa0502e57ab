// Stand-in for Google Maps v2's MarkerOptions (not served).
package com.google.android.gms.maps.model;

/**
 * Keeps only position, icon and title; the library class also takes snippet, anchor and more.
 */
public class MarkerOptions {
    LatLng mPosition;
    BitmapDescriptor mIcon;
    String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }
}
