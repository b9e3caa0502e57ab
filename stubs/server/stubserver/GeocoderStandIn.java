// Stand-in for the device's geocoding service, which Robolectric's Android 15 Geocoder waits on
// without an answer: it knows no place names, so every lookup answers at once with no match.
// robolectric.properties installs it for the tests and the start.
package stubserver;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<Address>();
    }
}
