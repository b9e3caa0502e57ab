/*
 * Robolectric tests of the search screen for market "den". They cover typed queries sent by the
 * button or the keyboard action, a where field that narrows the city, and paging through the list
 * fragment's scroll listener. They also cover search intents given at start or sent to the running
 * screen, and suggestions in both fields. The activity controller is kept so a later intent
 * reaches the same activity.
 */
package com.dalbebex.app.bovp.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.dalbebex.app.bovp.AppTest;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.SearchActivity;
import com.fenrario.bestof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    /**
     * Kept from setup so newIntent can deliver an ACTION_SEARCH intent to the running activity.
     */
    private ActivityController<SearchActivity> controller;
    private SearchActivity search;
    private BestOfListFragment list;

    private void start() throws Exception {
        start(new Intent());
    }

    /**
     * As in the other screen tests, the location and market are set before setup, and the list
     * fragment is found by tag afterwards.
     */
    private void start(Intent intent) throws Exception {
        setDeviceLocation(null, null);
        selectMarket("den");
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        search = controller.get();
        list = (BestOfListFragment) search.getSupportFragmentManager().findFragmentByTag("BestOfListFragment");
    }

    private int rows() {
        ListAdapter adapter = list.getListView().getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Each title is followed by "|", so a single result reads "Title|" and contains checks match
     * whole title endings.
     */
    private String titles() {
        StringBuilder out = new StringBuilder();
        for (VpLocation place : list.getBestOf()) {
            out.append(place.getTitle()).append("|");
        }
        return out.toString();
    }

    @Test
    public void aSearchListsTheMatchingPlacesAndScrollingLoadsAPageMore() throws Exception {
        start();
        // Before any query is entered, the screen shows 20 rows.
        waitFor(() -> rows() == 20);
        ((AutoCompleteTextView) search.findViewById(R.id.edittext_what)).setText("boating");
        search.findViewById(R.id.search_button).performClick();
        waitFor(() -> rows() == 2);
        assertTrue(titles(), titles().contains("Washington Park Rowing|") && titles().contains("Sloans Lake Paddle|"));

        ((AutoCompleteTextView) search.findViewById(R.id.edittext_what)).setText("denver");
        ((AutoCompleteTextView) search.findViewById(R.id.edittext_where)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard search action on the where field must run the search just as the button
        // does, here with "denver" as what.
        waitFor(() -> rows() == 20);
        // Reports 15 first visible, 5 visible and 20 in total, as a scroll to the end would; the
        // next page brings 2 more rows.
        list.mScrollListener.onScroll(list.getListView(), 15, 5, 20);
        waitFor(() -> rows() == 22);
        // Position 20 is numbered "21", so numbering continues across pages instead of restarting.
        assertEquals("21", ((android.widget.TextView) list.getListView().getAdapter()
                .getView(20, null, list.getListView()).findViewById(R.id.list_number)).getText().toString());
    }

    @Test
    public void whereLimitsTheSearchToThatCity() throws Exception {
        start();
        waitFor(() -> rows() == 20);
        ((AutoCompleteTextView) search.findViewById(R.id.edittext_what)).setText("boating");
        ((AutoCompleteTextView) search.findViewById(R.id.edittext_where)).setText("Austin, TX");
        search.findViewById(R.id.search_button).performClick();
        waitFor(() -> rows() == 1);
        assertEquals("Lady Bird Lake Kayaks|", titles());
    }

    @Test
    public void aKeyboardSearchIntentSearchesItsQueryFromItsFirstPage() throws Exception {
        start();
        waitFor(() -> rows() == 20);
        // Paging to 22 rows first shows that the intent's search starts over from page one: only
        // the chowder stand may remain.
        list.mScrollListener.onScroll(list.getListView(), 15, 5, 20);
        waitFor(() -> rows() == 22);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "chowder"));
        waitFor(() -> titles().equals("Pike Place Chowder Stand|"));
    }

    @Test
    public void aSearchIntentThatStartsTheScreenSearchesItsQuery() throws Exception {
        start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "boating"));
        waitFor(() -> rows() == 2);
        assertTrue(titles(), titles().contains("Washington Park Rowing|") && titles().contains("Sloans Lake Paddle|"));
    }

    @Test
    public void threeLettersOfferSuggestions() throws Exception {
        start();
        final AutoCompleteTextView what = (AutoCompleteTextView) search.findViewById(R.id.edittext_what);
        what.setText("bu");
        // The text grows from two letters to three, and the awaited count of 2 belongs to the
        // three-letter query, in the order checked below.
        what.setText("bur");
        waitFor(() -> what.getAdapter().getCount() == 2);
        assertEquals("Burgers", what.getAdapter().getItem(0));
        assertEquals("Mile High Burger", what.getAdapter().getItem(1));
        assertTrue(what.isPopupShowing());

        final AutoCompleteTextView where = (AutoCompleteTextView) search.findViewById(R.id.edittext_where);
        where.setText("capi");
        waitFor(() -> where.getAdapter().getCount() == 1);
        assertEquals("Capitol Hill", where.getAdapter().getItem(0));
        where.setText("zzzz");
        // A where text with no match still offers one entry, "Current Location".
        waitFor(() -> where.getAdapter().getCount() == 1 && "Current Location".equals(where.getAdapter().getItem(0)));
    }
}
