/*
 * Robolectric tests of model parsing and helpers. They cover VpLocation built from place JSON,
 * including titles, prices, decoding, distance, thumbnails, awards, reviews, bookmarks and
 * parceling. They also cover Market, Activity and ServerResponse parsing, CacheHelper's null
 * rules, BookmarksHelper persistence, SerializableSparseArray serialization, the sample BestOf
 * data and MediaServerHelper URLs. The place() builder gives a shared fixture whose medium each
 * test chooses, because medium decides where the title and awards come from.
 */
package com.dalbebex.app.bovp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dalbebex.app.bovp.util.BookmarksHelper;
import com.dalbebex.app.bovp.util.SerializableSparseArray;
import com.dalbebex.models.ServerResponse;
import com.dalbebex.util.CacheHelper;
import com.dalbebex.util.MediaServerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /** A place as the feed gives it, with a thumbnail file name, critics' pick and no best-of years. */
    public static JSONObject place(String medium) throws Exception {
        // The fixture carries award, award_year and contest_rank for a best-of award but no
        // bestofyears or bestofawards. Its description is entity-escaped twice.
        return new JSONObject().put("objid", "p1").put("phone", "555").put("state", "CO").put("city", "Denver")
                .put("price", new JSONArray().put("$").put("$$")).put("description", "Fish &amp;amp; chips")
                .put("ratingcount", 3).put("latitude", 39.7).put("longitude", -105).put("zip", "80202")
                .put("cuisine", new JSONArray().put("Fish")).put("address", "1 Main St").put("ratingaverage", 4.5)
                .put("locationtype", new JSONArray().put("Restaurant")).put("distance", new JSONObject().put("miles", 1.234))
                .put("hours", new JSONArray()).put("medium", medium).put("title", "Plain Title").put("place", "Award Title")
                .put("award", "Best Fish").put("award_year", "2012").put("contest_rank", 2).put("photoURL", "")
                .put("thumbsrc", "a/b/fish.t.jpg").put("feature_in_section", true).put("criticspick", "yes");
    }

    @Test
    public void aBestOfPlaceTakesItsAwardAndTitleFromItsOwnFields() throws Exception {
        VpLocation location = new VpLocation(place("bestofvp"));
        assertEquals("Award Title", location.getTitle());
        // The price array is joined with ", ".
        assertEquals("$, $$", location.getPrice());
        // "&amp;amp;" is decoded twice to reach a bare "&".
        assertEquals("Fish & chips", location.getDescription());
        // 1.234 miles is shown with two decimals and " mi".
        assertEquals("1.23 mi", location.getDistance());
        // The thumbnail URL is built from the file name in thumbsrc with its directories dropped
        // and a size number replacing "t".
        assertEquals("http://media.media.venues.example/fish.176.jpg", location.getThumb());
        // feature_in_section true makes the place sponsored, and criticspick "yes" gives a
        // critics' pick.
        assertTrue(location.isSponsored());
        assertTrue(location.hasCriticsPick());
        assertEquals(1, location.getAwards().size());
        assertEquals("Best Fish", location.getAwards().get(0).getName());
        // A contest_rank of 2 yields a finalist, not a winner.
        assertFalse("rank 2 is a finalist", location.getAwards().get(0).isWinner());

        location.setReviews(new JSONArray("[{\"PlacesReview\":{\"Rating\":\"4\",\"Review\":\"Good\"},"
                + "\"User\":{\"username\":\"null\",\"avatar_asset\":\"null\"}}]"));
        // The literal text "null" as a username becomes Anonymous, and a "null" avatar gives no
        // thumbnail URL.
        assertEquals("Anonymous", location.getReviews().get(0).getUsername());
        assertEquals("", location.getReviews().get(0).getThumb());
    }

    @Test
    public void otherMediaPairYearsWithAwardsUpToTheShorterList() throws Exception {
        // Three years and two award names pair only up to the shorter list, giving two awards.
        // Award 1 pairs 2011 with Best Brunch and takes the single image as its thumbnail. The
        // empty distance object gives no distance text.
        JSONObject json = place("dining").put("bestofyears", new JSONArray().put(2010).put(2011).put(2012))
                .put("bestofawards", new JSONArray().put("Best Patio").put("Best Brunch"))
                .put("image", new JSONArray().put("http://img/1.jpg")).put("distance", new JSONObject());
        VpLocation location = new VpLocation(json);
        assertTrue(location.hasAward());
        // Outside the bestofvp medium, a place with neither years nor award names has no award.
        assertFalse("no years nor awards", new VpLocation(place("dining")).hasAward());
        // Outside the bestofvp medium, the title comes from "title" rather than "place".
        assertEquals("Plain Title", location.getTitle());
        assertEquals("", location.getDistance());
        assertEquals(2, location.getAwards().size());
        assertEquals(2011, location.getAwards().get(1).getYear());
        assertEquals("Best Brunch", location.getAwards().get(1).getName());
        assertEquals("http://img/1.jpg", location.getAwards().get(1).getThumb());

        // setBestOfAwards replaces the paired list with the BestOfAward entries, so one award
        // remains and it counts as a winner.
        location.setBestOfAwards(new JSONArray().put(new JSONObject().put("BestOfAward", new JSONObject()
                .put("Award", "Best Bar").put("Description", "d").put("Year", new JSONObject().put("Year", "2009"))
                .put("shareLink", "http://s"))));
        assertEquals(1, location.getAwards().size());
        assertTrue(location.getAwards().get(0).isWinner());
        // A result of the string "true" marks the place as bookmarked.
        location.setIsBookmarked(new JSONArray().put(new JSONObject().put("result", "true")));
        assertTrue(location.hasBookmark());

        Parcel parcel = Parcel.obtain();
        location.writeToParcel(parcel, 0);
        // The read position must go back to 0; otherwise createFromParcel would start reading at
        // the end of what was written.
        parcel.setDataPosition(0);
        VpLocation copy = VpLocation.CREATOR.createFromParcel(parcel);
        assertEquals("Plain Title", copy.getTitle());
        assertEquals("Best Bar", copy.getAwards().get(0).getName());
        assertTrue(copy.hasBookmark());
        // The empty object in the array is dropped, so only one location is returned.
        assertEquals(1, VpLocation.getVpLocations(new JSONArray().put(json).put(new JSONObject())).size());
    }

    @Test
    public void marketsActivitiesAndServerSectionsParse() throws Exception {
        JSONObject market = new JSONObject().put("objid", 1).put("displayname", "Denver").put("cityid", "denver")
                .put("marketid", "den").put("oasid", "o").put("readers_poll_url", "http://p").put("cityState", "Denver, CO")
                .put("latitude", 39.7).put("longitude", -105.0);
        // The entry with only a marketid lacks the other fields and is left out of the map.
        Map<String, Market> markets = Market.getMarketsMap(new JSONArray().put(market).put(new JSONObject().put("marketid", "x")));
        assertEquals("an entry missing its fields is left out", 1, markets.size());
        assertEquals("Denver, CO", markets.get("den").getCityState());
        // This constructor takes its values from the array's single element.
        assertEquals(39.7, new Market(new JSONArray().put(market)).getLatitude(), 0);

        JSONObject event = new JSONObject()
                .put("places", new JSONObject().put("id", "d1").put("name", "A &amp;amp; B")
                        .put("distance", new JSONObject().put("miles", "1.5 mi").put("kilometers", "2.4 km")))
                .put("events", new JSONObject().put("type", "bookmarked").put("date", "2012-10-01 12:00:00"))
                .put("users", new JSONObject().put("first_name", "Ann"));
        // The empty object is dropped. The place name is decoded twice, and "1.5 mi" is parsed to
        // 1.5 raw miles.
        List<Activity> activities = Activity.getActivity(new JSONArray().put(event).put(new JSONObject()));
        assertEquals(1, activities.size());
        assertEquals("A & B", activities.get(0).getLocationName());
        assertEquals(1.5, activities.get(0).getRawMiles(), 0);

        JSONObject reply = new JSONObject().put("status", 1).put("name", "search").put("sections", new JSONArray()
                .put(new JSONObject().put("name", "one").put("data", new JSONObject().put("k", "v")).put("total", 7))
                .put(new JSONObject().put("name", "list").put("data", new JSONArray().put(1).put(2))));
        ServerResponse response = ServerResponse.getServerResponseFromJSON(reply);
        // An object's data has one key here, so its length is 1; the section's total is kept as 7.
        assertEquals(1, response.getSection("one").getData().length());
        assertEquals(7, response.getSection("one").getTotal());
        assertEquals(2, response.getSection("list").getData().length());
        // An unknown section name gives null rather than throwing.
        assertNull(response.getSection("missing"));
    }

    @Test
    public void cacheIgnoresNullKeysAndValuesAndBookmarksAndSparseArraysPersist() throws Exception {
        CacheHelper cache = new CacheHelper();
        // A null key and a null value are both ignored, so neither call stores anything.
        cache.put(null, "x");
        cache.put("k", null);
        assertNull(cache.get(null));
        assertNull(cache.get("k"));
        cache.put("k", "v");
        // remove(null) does nothing, so "k" keeps its value.
        cache.remove(null);
        assertEquals("v", cache.get("k"));

        Map<String, String> values = new HashMap<String, String>();
        values.put("id", "d9");
        values.put("name", "Nine");
        // Each check uses a new BookmarksHelper, so the bookmark must persist beyond the instance
        // that added it.
        new BookmarksHelper(RuntimeEnvironment.getApplication()).addBookmark(new Activity(values));
        BookmarksHelper again = new BookmarksHelper(RuntimeEnvironment.getApplication());
        assertTrue(again.hasBookmark("d9"));
        again.removeBookmark(new Activity(values));
        assertFalse(new BookmarksHelper(RuntimeEnvironment.getApplication()).hasBookmark("d9"));

        SerializableSparseArray<String> sparse = new SerializableSparseArray<String>();
        sparse.put(7, "seven");
        sparse.put(3, "three");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Keys go in out of order, 7 then 3, and after a round trip through Java serialization
        // both are read back by key.
        new ObjectOutputStream(bytes).writeObject(sparse);
        @SuppressWarnings("unchecked")
        SerializableSparseArray<String> copy = (SerializableSparseArray<String>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(2, copy.size());
        assertEquals("seven", copy.get(7));
        assertEquals("three", copy.get(3));
    }

    @Test
    public void samplesAndMediaUrls() throws Exception {
        // With 20 samples per page, page 2 starts at item 21.
        List<BestOf> page = BestOf.getBestOf(2);
        assertEquals(20, page.size());
        assertEquals("Name #21", page.get(0).getLocationName());
        // The fixed sample details are expected to be featured.
        assertEquals("Dana's Smokehouse", BestOfDetails.getBestOfDetails().getName());
        assertTrue(BestOfDetails.getBestOfDetails().isFeatured());
        // Details built from a feed object join the price array with ", " just as VpLocation does.
        BestOfDetails fromFeed = new BestOfDetails(new JSONObject().put("img", "i.jpg").put("title", "Cafe")
                .put("address", "1 Main St").put("city", "Denver").put("state", "CO").put("zip", "80202")
                .put("distance", new JSONObject().put("miles", "1.2"))
                .put("location", new JSONObject().put("Latitude", "39.7").put("Longitude", "-105"))
                .put("description", "d").put("link", "http://l").put("price", new JSONArray().put("$").put("$$"))
                .put("locationtype", new JSONArray().put("Cafe")).put("cuisine", new JSONArray()));
        assertEquals("Cafe", fromFeed.getName());
        assertEquals("$, $$", fromFeed.getPrice());
        // The double slash collapses to one, and the version before ".jpg" is replaced with 1.
        assertEquals("http://media.example/m/2/t/abc.1.jpg",
                MediaServerHelper.replaceImageVersion("http://media.example//m/2/t/abc.39.jpg", 1));
        // An https URL yields null instead of a rewritten URL.
        assertNull(MediaServerHelper.replaceImageVersion("https://media.example/abc.0.jpg", 1));
        // Only the file name after the last slash is kept, its "t" is replaced by the size 130,
        // and the host is "media." followed by the given domain.
        assertEquals("http://media.x.example/abc.130.jpg", MediaServerHelper.buildUrlFromFilename("p/abc.t.jpg", 130, "x.example"));
    }
}
