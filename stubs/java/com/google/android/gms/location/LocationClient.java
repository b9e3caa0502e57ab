// Stand-in for Google Play services' LocationClient (not served). It hands on to the platform
// LocationManager: connecting always succeeds, and fixes come from the enabled providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
    private final LocationManager mLocationManager;
    private final ConnectionCallbacks mCallbacks;
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    /**
     * The failure listener is ignored in this stub, so onConnectionFailed is never called; the
     * real client reports failed connections to it.
     */
    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCallbacks = callbacks;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onConnected(null);
            }
        });
    }

    public Location getLastLocation() {
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    /**
     * The request's interval and priority are ignored in this stub, which asks every enabled
     * non-passive provider for updates with no minimum time or distance; the real client follows
     * the request.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        mListeners.put(listener, platformListener);
        // One fused fix each time, as the real client gives: the passive provider would repeat it.
        for (String provider : mLocationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, platformListener, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) {
            mLocationManager.removeUpdates(platformListener);
        }
    }

    public void disconnect() {
        for (android.location.LocationListener platformListener : mListeners.values()) {
            mLocationManager.removeUpdates(platformListener);
        }
        mListeners.clear();
    }
}
