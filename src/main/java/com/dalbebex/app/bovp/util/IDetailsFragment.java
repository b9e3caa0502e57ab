/*
 * Lets a caller hand a VpLocation to an implementer through setBestOfDetails.
 */
package com.dalbebex.app.bovp.util;

import com.dalbebex.app.bovp.model.VpLocation;

public interface IDetailsFragment {

    void setBestOfDetails(VpLocation location);

}
