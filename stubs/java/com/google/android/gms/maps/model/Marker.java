// Stand-in for Google Maps v2's Marker (not served): a placed marker; the map shows one info window at a time.
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions mOptions;
    private final Runnable mOnChange;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options, Runnable onChange) {
        mOptions = options;
        mOnChange = onChange;
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public String getTitle() {
        return mOptions.mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mOptions.mIcon;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    /**
     * Other markers' windows stay open when this is called directly; in Maps v2 showing one info
     * window closes any other.
     */
    public void showInfoWindow() {
        mInfoWindowShown = true;
        mOnChange.run();
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mOnChange.run();
    }
}
