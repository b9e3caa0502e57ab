package com.dalbebex.app.bovp.util;

import android.content.Context;
import android.location.LocationManager;

/**
 * This class contains all functionality for saving and managing Location information.
 * 
 */
public class LocationHelper {

    private final Context mContext;
    private final LocationManager mLocationManager;

    /**
     * Create a LocationHelper that contains helper functions to save and manage Location
     * information. This LocationHelper is instantiated with a context being referred to, in order
     * to extract application resources.
     * 
     * @param context Global information about an application environment, such as {@link Activity}
     *                or {@link Fragment}. Helps access application resources.
     * @throws NullPointerException
     */
    public LocationHelper(Context context) throws NullPointerException {
        // Fails fast with a named message instead of failing later inside getSystemService.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }
    
    /**
     * Check if current Location provider like GPS or wifi network is enabled.
     * 
     * @return true if current Location provider like GPS or wifi network is enabled, false
     * otherwise.
     */
    public boolean isProviderEnabled() {
        // True if either the GPS or the network provider is switched on. This reflects the
        // settings only, not whether a fix is available.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    
}
