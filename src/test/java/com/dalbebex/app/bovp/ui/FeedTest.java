/*
 * Robolectric tests for the ActivityActivity feed and the BookmarksActivity lists in market "den".
 * rows renders every adapter row with getView and joins its texts into one string, so assertions
 * match plain text. order reduces each row to its first word plus '|'. Filters and sorts are
 * switched by calling onNavigationItemSelected as the action bar list would. The paging test reads
 * BaseActivityListFragment's private mPage and mScrollListener fields by reflection to drive
 * scrolling and watch the page count.
 */
package com.dalbebex.app.bovp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalbebex.app.bovp.AppTest;
import com.dalbebex.app.bovp.model.Activity;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.fragment.BaseActivityListFragment;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.util.BookmarksHelper;
import com.dalbebex.myvoicenation.MyVoiceNation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTest {

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        // The adapter is checked on every pass, so a list that has not loaded yet yields an empty
        // result instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row; the row's texts are joined
            // with no separator.
            out.add(String.join("", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    private static ListView list(android.app.Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Stores a bookmark through BookmarksHelper as an Activity model built from a string map, with
     * the type and first name fixed.
     */
    private static void bookmarkLocally(android.content.Context context, String id, String name, String date) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("id", id);
        values.put("name", name);
        values.put("type", "bookmarked:");
        values.put("first_name", "anonymous");
        values.put("date", date);
        new BookmarksHelper(context).addBookmark(new Activity(values));
    }

    @Test
    public void theFeedListsEveryonesEventsAndJustMeOnlyTheUsers() throws Exception {
        setDeviceLocation(null, null);
        selectMarket("den");
        final ActivityActivity feed = Robolectric.buildActivity(ActivityActivity.class).setup().get();
        waitFor(() -> rows(list(feed)).toString().contains("Mile High Burger Ann bookmarked:"));
        assertTrue(rows(list(feed)).toString().contains("Colfax Comedy Cellar Bob added a tip:"));

        // Tapping row 0 must open details, and the intent is marked as coming from "activities".
        list(feed).performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(feed).peekNextStartedActivity() != null);
        Intent details = shadowOf(feed).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("activities", details.getStringExtra("from"));

        // Signed out, picking index 1 sends the user to Settings. The wait consumes started
        // intents until that one appears.
        feed.onNavigationItemSelected(1, 1); // as the action bar list reports a pick
        waitFor(() -> {
            Intent next = shadowOf(feed).getNextStartedActivity();
            return next != null && SettingsActivity.class.getName().equals(next.getComponent().getClassName());
        });

        signIn(feed, "bob@example.com", "bobpass");
        final ActivityActivity mine = Robolectric.buildActivity(ActivityActivity.class).setup().get();
        // Waits for the first rows to appear before switching the filter.
        waitFor(() -> rows(list(mine)).size() > 0);
        mine.onNavigationItemSelected(1, 1); // as the action bar list reports a pick
        waitFor(() -> rows(list(mine)).toString().contains("Red River Music Hall Bob bookmarked:")
                && !rows(list(mine)).toString().contains("Ann"));

        // Logging out through a new MyVoiceNation with the same app secret, id and version ends
        // the session the feed sees.
        new MyVoiceNation(mine, SettingsActivity.MVN_APP_SECRET, SettingsActivity.MVN_APP_ID, SettingsActivity.MVN_APP_VERSION).logout();
        mine.onNavigationItemSelected(1, 1); // signed out: Settings, and the list is everyone's again
        assertEquals(SettingsActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> rows(list(mine)).toString().contains("Ann"));
    }

    @Test
    public void scrollingTheFeedLoadsTheNextPageAlsoAfterTheFilterChanges() throws Exception {
        setDeviceLocation(null, null);
        selectMarket("den");
        final ActivityActivity feed = Robolectric.buildActivity(ActivityActivity.class).setup().get();
        Object fragment = feed.getSupportFragmentManager().findFragmentById(R.id.fragment_activity);
        final Field page = BaseActivityListFragment.class.getDeclaredField("mPage");
        page.setAccessible(true);
        Field scroll = BaseActivityListFragment.class.getDeclaredField("mScrollListener");
        scroll.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) scroll.get(fragment);
        // mPage reads 2 once the first page has loaded.
        waitFor(() -> page.getInt(fragment) == 2);
        // First visible row 10, 4 visible, 12 in total: 10 + 4 reaches past the end, so the next
        // page is fetched and mPage becomes 3.
        listener.onScroll(list(feed), 10, 4, 12);
        waitFor(() -> page.getInt(fragment) == 3);

        // Changing the filter restarts paging, so mPage drops back and reaches 2 again after the
        // first page.
        feed.onNavigationItemSelected(0, 0); // everyone again: the list restarts at page 1
        waitFor(() -> page.getInt(fragment) == 2);
        // First visible row 2, 4 visible, 8 in total leaves 2 rows below the visible ones, and the
        // test expects that still to fetch page 3.
        listener.onScroll(list(feed), 2, 4, 8);
        waitFor(() -> page.getInt(fragment) == 3);
    }

    @Test
    public void localBookmarksSortByDateOrNameAndATapOpensDetails() throws Exception {
        setDeviceLocation(null, null);
        selectMarket("den");
        // Dates run in a different order from names. Newest first gives Front Range (10-03),
        // Tennyson (10-02), Larimer (10-01); by name it is Front Range, Larimer, Tennyson.
        bookmarkLocally(app(), "d13", "Tennyson Street Records", "2012-10-02 10:00:00");
        bookmarkLocally(app(), "d02", "Larimer Taqueria", "2012-10-01 10:00:00");
        bookmarkLocally(app(), "d19", "Front Range Climbing Gym", "2012-10-03 10:00:00");
        final BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        waitFor(() -> rows(list(bookmarks)).size() == 3);
        assertTrue(rows(list(bookmarks)).get(0).startsWith("Front Range"));
        assertTrue(rows(list(bookmarks)).get(2).startsWith("Larimer"));
        bookmarks.onNavigationItemSelected(1, 1); // as the action bar list reports a pick
        waitFor(() -> rows(list(bookmarks)).size() == 3 && rows(list(bookmarks)).get(0).startsWith("Front Range")
                && rows(list(bookmarks)).get(1).startsWith("Larimer"));

        // Position 2 in name order is Tennyson Street Records, whose id is d13.
        list(bookmarks).performItemClick(null, 2, 0);
        waitFor(() -> shadowOf(bookmarks).peekNextStartedActivity() != null);
        VpLocation place = shadowOf(bookmarks).getNextStartedActivity().getParcelableExtra("bestOf");
        assertEquals("d13", place.getObjid());
    }

    @Test
    public void signedInBookmarksComeFromTheServerInEachSort() throws Exception {
        setDeviceLocation(null, null);
        selectMarket("den");
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        String email = "marks" + System.nanoTime() + "@example.com";
        // One-element arrays let the anonymous handler set a flag that the lambda, which needs
        // effectively final locals, can read.
        final boolean[] created = { false };
        new MyVoiceNation(host, SettingsActivity.MVN_APP_SECRET, SettingsActivity.MVN_APP_ID, SettingsActivity.MVN_APP_VERSION)
                .createUser(email, "pw", new android.os.Handler() {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        created[0] = true;
                    }
                });
        waitFor(() -> created[0]);
        String user = signIn(host, email, "pw").getJSONObject("user").getString("id");
        // Each bookmark is confirmed before the next is sent, so the server receives them in the
        // order d12, d01, d13.
        for (String objid : new String[] { "d12", "d01", "d13" }) {
            final boolean[] done = { false };
            app().getApiClient().addBookmark(objid, user, new BaseSlidingMenuFragmentActivity.StaticHandler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    done[0] = true;
                }
            });
            waitFor(() -> done[0]);
        }
        final BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        // Each navigation index, 0, 1 and 2, must give its own row order from the same three
        // server bookmarks.
        waitFor(() -> order(bookmarks).equals("Tennyson|Mile|Curtis|"));
        bookmarks.onNavigationItemSelected(1, 1); // as the action bar list reports a pick
        waitFor(() -> order(bookmarks).equals("Curtis|Mile|Tennyson|"));
        bookmarks.onNavigationItemSelected(2, 2); // as the action bar list reports a pick
        waitFor(() -> order(bookmarks).equals("Tennyson|Curtis|Mile|"));
    }

    private static String order(android.app.Activity activity) {
        StringBuilder out = new StringBuilder();
        for (String row : rows(list(activity))) {
            // The cut ends at the first space; a row with no space makes indexOf return -1 and
            // substring throw.
            out.append(row.substring(0, row.indexOf(' '))).append('|');
        }
        return out.toString();
    }
}
