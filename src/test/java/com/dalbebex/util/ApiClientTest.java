/*
 * Robolectric tests of the API layer. They check how BovpApiClient builds request addresses, and
 * what the default and QA application classes do with markets and the closest market. They also
 * check that a MyVoiceNation sign-in is kept for later clients, and how ApiTaskClient handles
 * several addresses in one run.
 */
package com.dalbebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.dalbebex.app.bovp.AppTest;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.NewBovpApplication;
import com.dalbebex.app.bovp.io.BovpApiClient;
import com.dalbebex.models.ServerResponse;
import com.dalbebex.myvoicenation.MyVoiceNation;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends AppTest {

    @Test
    public void urisCarrySortedKeyValueSegmentsWithTheClientsLocationAndWhere() throws Exception {
        // An address is the domain, then the path, then one key:value segment per parameter in key
        // order, with the city code added as one of them.
        BovpApiClient bovp = new BovpApiClient("m.sample-places.example");
        bovp.setCityCode("den");
        ApiClient client = bovp;
        Map<String, String> params = new HashMap<String, String>();
        params.put("find", "fish/chips & more");
        params.put("page", "2");
        // In the find value "/" becomes "%2B", spaces become "+" and "&" becomes "%26"; key order
        // gives citycode, find, page.
        assertEquals("http://m.sample-places.example/mobileapi/search/citycode:den/find:fish%2Bchips+%26+more/page:2/",
                client.buildUri("mobileapi/search", params));
        Location here = new Location("");
        here.setLatitude(39.5);
        here.setLongitude(-105.25);
        // Once set, the location adds lat and lng segments and the where value adds its own,
        // "Denver, CO" becoming "Denver%2C+CO", all still in key order.
        bovp.setLocation(here);
        bovp.setWhere("Denver, CO");
        assertEquals("http://m.sample-places.example/mobileapi/markets/citycode:den/lat:39.5/lng:-105.25/where:Denver%2C+CO/",
                client.buildUri("mobileapi/markets"));
    }

    @Test
    public void marketsGiveTheClosestOneOnlyWithALocationAndASignInIsSaved() throws Exception {
        setDeviceLocation(null, null);
        selectMarket("den");
        assertEquals(3, app().getMarkets().size());
        // With no device location there is no closest market, though all 3 markets are loaded and
        // the selected market's location is set.
        assertEquals(null, app().getClosestMarket());
        assertEquals("Denver, CO", BovpApplication.mSelectedMarketLocation);

        assertEquals("OK", signIn(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                "bob@example.com", "bobpass").getString("status"));
        // A new client on another activity sees Bob signed in with id "102", so the sign-in
        // outlives the activity it was made in.
        MyVoiceNation later = new MyVoiceNation(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                "s", "a", "1");
        assertTrue(later.isAuthenticated());
        assertEquals("Bob", later.getUser().getUserName());
        assertEquals("102", later.getUser().getUserId());
    }

    @Test
    @Config(application = NewBovpApplication.class)
    public void theQaApplicationLoadsMarketsAndTheClosestOneFromItsDomain() throws Exception {
        // The static client outlives a single test, so it is cleared before the QA application
        // creates its own.
        setStatic(NewBovpApplication.class, "mApiClient", null);
        final NewBovpApplication qa = (NewBovpApplication) RuntimeEnvironment.getApplication();
        assertEquals("qa.sample-places.example", qa.getBaseDomain());
        Location here = new Location("");
        here.setLatitude(47.6);
        here.setLongitude(-122.3);
        // The location is set before initMarkets, and coordinates near Seattle make "sea" the
        // closest market.
        qa.getApiClient().setLocation(here);
        final boolean[] done = { false };
        qa.initMarkets(new BovpApplication.StaticHandler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        assertEquals("sea", qa.getClosestMarket().getMarketId());
        assertEquals(null, qa.getSelectedMarket());
        qa.setSelectedMarket(qa.getMarkets().get("aus"));
        // After selecting aus, its readers' poll is empty and the static selected id becomes
        // "aus".
        assertEquals("", qa.getReadersPoll());
        assertEquals("aus", NewBovpApplication.mSelectedMarketId);

        // With an unreachable domain, the load reports a null obj and the markets loaded earlier
        // are kept.
        qa.getApiClient().setBaseDomain("unreachable.example");
        final boolean[] failed = { false };
        qa.initMarkets(new BovpApplication.StaticHandler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                failed[0] = msg.obj == null;
            }
        });
        waitFor(() -> failed[0]);
        assertEquals("the markets stay", 3, qa.getMarkets().size());
    }

    @Test
    public void aTaskGivenTwoAddressesParsesEachBodyOnItsOwn() throws Exception {
        // An empty anonymous subclass lets doInBackground run straight on the test thread. Given
        // two addresses, it returns the response of the last one, named "suggestWhere".
        ServerResponse last = new ApiTaskClient("m.sample-places.example") {
        }.doInBackground("http://m.sample-places.example/mobileapi/suggestWhat/k:bur/",
                "http://m.sample-places.example/mobileapi/suggestWhere/k:capi/");
        assertEquals("suggestWhere", last.getName());
    }
}
