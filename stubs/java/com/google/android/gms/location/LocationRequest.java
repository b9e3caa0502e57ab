// Stand-in for Google Play services' LocationRequest (not served): the default request.
package com.google.android.gms.location;

public class LocationRequest {
    /**
     * This request carries no interval or priority and has no setters, unlike Play services'
     * LocationRequest, which starts from defaults that can be changed.
     */
    public static LocationRequest create() {
        return new LocationRequest();
    }
}
