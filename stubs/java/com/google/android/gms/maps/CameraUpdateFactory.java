// Stand-in for Google Maps v2's CameraUpdateFactory (not served). The zoom for a bounds is the
// largest whole level whose 256-pixel-tile world still fits the bounds' span in a 256-pixel view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(current.target, Math.max(0, current.zoom - 1), current.tilt, current.bearing);
            }
        };
    }

    /**
     * The padding is ignored and the map view's size plays no part here, whereas Maps v2 fits the
     * bounds inside the view less that many pixels on each side and throws if the map has not been
     * laid out yet.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current) {
                double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                        bounds.northeast.longitude - bounds.southwest.longitude);
                float zoom = span <= 0 ? 21 : (float) Math.min(21, Math.floor(Math.log(360 / span) / Math.log(2)));
                return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
            }
        };
    }
}
