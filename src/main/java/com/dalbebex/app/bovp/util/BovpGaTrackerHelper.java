/*
 * Builds the tracker's city id: city "x" gives "bovp.x.com", and null uses "no_city_selected".
 */
package com.dalbebex.app.bovp.util;

import com.dalbebex.util.GaTrackerHelper;

public class BovpGaTrackerHelper extends GaTrackerHelper {
    
    public BovpGaTrackerHelper(String cityId) {
        mCityId = "bovp." + (cityId == null ? "no_city_selected" : cityId) + ".com";
    }
    
}
