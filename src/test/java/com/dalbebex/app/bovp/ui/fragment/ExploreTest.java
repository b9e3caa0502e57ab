/*
 * Robolectric tests that build the explore screen for one market and check its list and map
 * fragments through the shared helpers of AppTest. startExplore must run first in every test,
 * because it fills the explore and list fields that rows and rowText read. Each test waits with
 * waitFor until the list adapter holds an expected number of rows. It then checks one of: row
 * binding, paging by scroll, a category change, the swap between list and map, a market with no
 * featured places, or the retry after an error.
 */
package com.dalbebex.app.bovp.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbebex.app.bovp.AppTest;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.DetailsActivity;
import com.dalbebex.app.bovp.ui.ExploreActivity;
import com.fenrario.bestof.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends AppTest {

    private ExploreActivity explore;
    private BestOfListFragment list;

    /**
     * The device location is set to nulls and the market is selected before the activity is built,
     * so both are in place when setup runs it through its lifecycle. The fragment is then looked
     * up by tag; if the tag is missing, list stays null and rows throws.
     */
    private ExploreActivity startExplore(String market) throws Exception {
        setDeviceLocation(null, null);
        selectMarket(market);
        explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        list = (BestOfListFragment) explore.getSupportFragmentManager().findFragmentByTag("BestOfListFragment");
        return explore;
    }

    /**
     * Counts 0 while no adapter is set, so waitFor can poll before the first page is bound.
     */
    private int rows() {
        ListView lv = list.getListView();
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /**
     * Asks for a fresh row with no view to recycle, so the text shows only the binding for that
     * position; id must name a TextView or the cast fails.
     */
    private String rowText(int position, int id) {
        ListView lv = list.getListView();
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void firstPageListsFeaturedThenResultsAndScrollingLoadsPageTwo() throws Exception {
        startExplore("den");
        waitFor(() -> rows() == 21);
        assertEquals("Cherry Creek Bistro", list.getBestOf().get(0).getTitle());
        // The first row is marked "*" and has its sponsored view shown, and the next row is
        // numbered "1". Numbering therefore starts with the first result after the featured row.
        assertEquals("*", rowText(0, R.id.list_number));
        assertEquals("1", rowText(1, R.id.list_number));
        assertEquals(View.VISIBLE, list.getListView().getAdapter().getView(0, null, list.getListView())
                .findViewById(R.id.sponsored).getVisibility());
        // The listener is called directly with first visible 15, 5 visible and 21 in total, as a
        // scroll to the end would report. The next page adds one row, giving 22.
        list.mScrollListener.onScroll(list.getListView(), 15, 5, 21);
        waitFor(() -> rows() == 22);
    }

    @Test
    public void aRecycledRowDropsTheBadgeAndHiddenThumbnailOfThePlaceItShowedBefore() throws Exception {
        startExplore("den");
        waitFor(() -> rows() == 21);
        // A place with an empty thumbsrc is appended after the 21 loaded rows, so it sits at
        // position 21.
        list.addToList(java.util.Collections.singletonList(new VpLocation(
                com.dalbebex.app.bovp.model.ModelTest.place("dining").put("thumbsrc", ""))));
        ListView lv = list.getListView();
        View row = lv.getAdapter().getView(21, null, lv);
        assertEquals(View.GONE, row.findViewById(R.id.thumb).getVisibility());
        assertNotNull(((ImageView) row.findViewById(R.id.flagged_image)).getDrawable());

        // If no row has this title, the loop runs past the end and get throws.
        int award = 0;
        while (!list.getBestOf().get(award).getTitle().equals("Larimer Taqueria")) {
            award++;
        }
        // The row handed back for reuse must be returned as is. Binding the other place must show
        // its thumbnail again and clear the flag image, or the row would keep the look of the
        // place it showed before.
        assertSame(row, lv.getAdapter().getView(award, row, lv));
        assertEquals(View.VISIBLE, row.findViewById(R.id.thumb).getVisibility());
        assertNull(((ImageView) row.findViewById(R.id.flagged_image)).getDrawable());
    }

    @Test
    public void categoryChangeReloadsPageOneOfThatSection() throws Exception {
        startExplore("den");
        waitFor(() -> rows() == 21);
        // Position 1 and id 1 are the values the navigation list passes when its second entry is
        // picked.
        explore.onNavigationItemSelected(1, 1); // as the action bar list reports a pick
        waitFor(() -> rows() == 7);
        for (VpLocation place : list.getBestOf()) {
            // Every objid in the new section must sort before "d08" as a string; the assertion
            // message names any objid that does not.
            assertTrue(place.getObjid(), place.getObjid().compareTo("d08") < 0);
        }
        assertEquals("1", rowText(1, R.id.list_number));
    }

    @Test
    public void mapShowsAMarkerPerResultAndAnInfoWindowTapOpensDetails() throws Exception {
        startExplore("aus");
        waitFor(() -> rows() == 5);
        shadowOf(explore).clickMenuItem(R.id.options_list_map);
        // Idling the main looper lets the fragment change started by the menu click finish before
        // the hidden states are read.
        shadowOf(Looper.getMainLooper()).idle();
        ExploreMapFragment map = (ExploreMapFragment) explore.getSupportFragmentManager().findFragmentByTag("ExploreMapFragment");
        assertFalse(map.isHidden());
        assertTrue(list.isHidden());
        assertEquals(5, map.getMap().getMarkers().size());
        find(map.getView(), "Red River Music Hall").performClick();
        TextView marker = find(map.getView(), "Red River Music Hall");
        ViewGroup rows = (ViewGroup) marker.getParent();
        // The info window is taken to be the sibling placed right after the marker's text in the
        // same parent.
        View window = rows.getChildAt(rows.indexOfChild(marker) + 1);
        assertTrue(texts(window).contains("Red River Music Hall"));
        window.performClick();
        Intent details = shadowOf(explore).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("a03", ((VpLocation) details.getParcelableExtra("bestOf")).getObjid());

        // Back from the map must hide it and show the list again once the looper has run.
        explore.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.isHidden());
        assertFalse(list.isHidden());
    }

    @Test
    public void aMarketWithoutFeaturedPlacesShowsItsResultsWithoutTheEmptyState() throws Exception {
        startExplore("sea");
        waitFor(() -> rows() == 2);
        // With no featured row, the first row is already numbered "1".
        assertEquals("1", rowText(0, R.id.list_number));
        assertEquals(View.GONE, list.getView().findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void serverErrorShowsTryAgainWhichReloads() throws Exception {
        startExplore("den");
        waitFor(() -> rows() == 21);
        // 10 ms of main-looper time let pending work run before showError is called directly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        list.showError();
        View tryAgain = list.getView().findViewById(R.id.error_try_again);
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        // Clicking the shown try-again view must load the first page again, back to 21 rows.
        tryAgain.performClick();
        waitFor(() -> rows() == 21);
    }
}
