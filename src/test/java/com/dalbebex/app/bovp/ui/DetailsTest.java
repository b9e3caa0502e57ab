/*
 * Robolectric tests for DetailsActivity: its fetched content, local and server bookmarks, sharing,
 * the voting fragment across rotation, quick tips and the map screen. open passes a place built by
 * place(objid, "") under the "bestOf" extra and keeps the controller, so recreate can rebuild the
 * same activity. recreate replaces details, so the helpers always read the current instance.
 * bookmarkShown reads the fragment's private mBookmarked flag by reflection, because the UI state
 * is checked without a visible marker.
 */
package com.dalbebex.app.bovp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalbebex.app.bovp.AppTest;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.fragment.DetailsFragment;
import com.dalbebex.app.bovp.ui.fragment.VotingFragment;
import com.dalbebex.app.bovp.util.BookmarksHelper;
import com.fenrario.bestof.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends AppTest {

    private DetailsActivity details;
    /**
     * Kept only so recreate can destroy and rebuild the activity; open is its only setter.
     */
    private ActivityController<DetailsActivity> controller;

    private DetailsActivity open(String objid) throws Exception {
        setDeviceLocation(null, null);
        selectMarket("den");
        // The cast picks the Parcelable overload of putExtra; "bestOf" is the same key read back
        // in FeedTest from the intent that opens details.
        Intent intent = new Intent().putExtra("bestOf", (Parcelable) place(objid, ""));
        controller = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
        details = controller.get();
        return details;
    }

    /** Rotates the screen: the activity is destroyed and made again, and its details task ends. */
    private void recreate() throws Exception {
        // The controller hands back a new activity, so details must be re-read or later clicks hit
        // the destroyed one.
        controller.recreate();
        details = controller.get();
        // The sleep gives the ended details task time to finish, and idling runs whatever it
        // posted to the main thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertMapOpens() {
        details.findViewById(R.id.button_map).performClick();
        // getNextStartedActivity consumes the intent, so each call checks a separate launch of the
        // map screen.
        assertEquals(DetailsMapActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    private DetailsFragment fragment() {
        return (DetailsFragment) details.getSupportFragmentManager().findFragmentByTag("DetailsFragment");
    }

    private boolean bookmarkShown() throws Exception {
        // Depends on the private field's exact name; renaming it makes this throw
        // NoSuchFieldException.
        Field field = DetailsFragment.class.getDeclaredField("mBookmarked");
        field.setAccessible(true);
        return field.getBoolean(fragment());
    }

    private List<String> shown() {
        return texts(details.findViewById(R.id.fragment_details));
    }

    @Test
    public void showsTheFetchedReviewsTipsAndAwardsAndTheAwardSourceOpensTheBrowser() throws Exception {
        open("d01");
        // Waits for the tip line, then checks the other lines from the same screen without waiting
        // again.
        waitFor(() -> shown().contains("Bob: Go early on weekends."));
        List<String> texts = shown();
        assertTrue(texts.toString(), texts.contains("Mile High Burger"));
        // The "&" inside the review text must survive parsing and display.
        assertTrue(texts.contains("Ann (5/5): Worth the wait & the price."));
        assertTrue(texts.contains("2012 Winner: Best Burger"));
        assertTrue(texts.contains("Denver, CO 80201"));

        find(details.findViewById(R.id.fragment_details), "2012 Winner: Best Burger").performClick();
        Intent browser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://m.sample-places.example/place/d01", browser.getDataString());
        // A mailto link is not opened, so no activity is started.
        details.onSourceClick("mailto:someone@example.com");
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void bookmarkSignedOutIsLocalAndUnbookmarkReverses() throws Exception {
        open("d02");
        assertFalse(bookmarkShown());
        // Signed out, the bookmark item stores the place only locally. The "_on" item, shown while
        // bookmarked, removes it.
        shadowOf(details).clickMenuItem(R.id.options_list_bookmark);
        assertTrue(new BookmarksHelper(details).hasBookmark("d02"));
        assertTrue(bookmarkShown());
        shadowOf(details).clickMenuItem(R.id.options_list_bookmark_on);
        assertFalse(new BookmarksHelper(details).hasBookmark("d02"));
        assertFalse(bookmarkShown());
    }

    @Test
    public void bookmarkSignedInAlsoReachesTheServer() throws Exception {
        open("d03");
        signIn(details, "bob@example.com", "bobpass");
        // A fresh activity built after sign-in, with place("d03", "102"), so the bookmark also
        // goes to the server. The waits below poll that place until the server side matches.
        details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent().putExtra("bestOf", (Parcelable) place("d03", "102"))).setup().get();
        shadowOf(details).clickMenuItem(R.id.options_list_bookmark);
        waitFor(() -> place("d03", "102").hasBookmark());
        assertTrue(new BookmarksHelper(details).hasBookmark("d03"));
        shadowOf(details).clickMenuItem(R.id.options_list_bookmark_on);
        waitFor(() -> !place("d03", "102").hasBookmark());
    }

    @Test
    public void shareOpensAChooserWithThePlacesLink() throws Exception {
        open("d05");
        shadowOf(details).clickMenuItem(R.id.options_list_share);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        // The share intent arrives wrapped in a chooser under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://m.sample-places.example/place/d05", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void voteShowsThePollAndBackReturnsAlsoAfterTheScreenTurns() throws Exception {
        open("d08");
        details.findViewById(R.id.button_vote).performClick();
        // Idling commits the fragment transaction before the voting fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        VotingFragment voting = (VotingFragment) details.getSupportFragmentManager().findFragmentByTag("VotingFragment");
        WebView web = (WebView) voting.getView().findViewById(R.id.voting_web);
        assertEquals("http://m.sample-places.example/poll/den", shadowOf(web).getLastLoadedUrl());
        // Back pops the voting fragment instead of finishing, so the vote button is visible again.
        details.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(details.findViewById(R.id.button_vote));
        assertFalse(details.isFinishing());

        details.findViewById(R.id.button_vote).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rotating while the poll shows; after that, back must still return to the details
        // content.
        recreate();
        details.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown().contains("Colfax Comedy Cellar"));
        assertMapOpens();
        // A second rotation, now on the details screen, must leave the map button working.
        recreate();
        assertMapOpens();
    }

    @Test
    public void aQuickTipPostedSignedInShowsInThePlacesTips() throws Exception {
        open("d06");
        details.findViewById(R.id.button_add_tip).performClick();
        Intent tipIntent = shadowOf(details).getNextStartedActivity();
        assertEquals("d06", tipIntent.getStringExtra("location"));
        QuicktipsActivity tips = Robolectric.buildActivity(QuicktipsActivity.class, tipIntent).setup().get();

        ((EditText) tips.findViewById(R.id.quicktip_text)).setText("Try the fish & chips");
        tips.findViewById(R.id.quicktip_button).performClick();
        // Signed out, posting shows the sign-in dialog first; dismissing it leaves the tip unsent,
        // so the later post is the only one.
        assertTrue("signed out: the sign-in dialog comes first", ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        signIn(tips, "ann@example.com", "annpass");
        tips.findViewById(R.id.quicktip_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your quicktip was successfully submitted.  Thanks!", ShadowToast.getTextOfLatestToast());
        // The new tip is expected first in the place's tip list.
        assertEquals("Try the fish & chips", place("d06", "101").getQuicktips().get(0).getTip());
        assertEquals("Ann", place("d06", "101").getQuicktips().get(0).getUsername());
    }

    @Test
    public void detailsMapShowsTheOverlayAndDirectionsOpensAChooser() throws Exception {
        open("d07");
        details.findViewById(R.id.button_map).performClick();
        Intent mapIntent = shadowOf(details).getNextStartedActivity();
        DetailsMapActivity map = Robolectric.buildActivity(DetailsMapActivity.class, mapIntent).setup().get();
        List<String> overlay = texts(map.findViewById(R.id.map_details_overlay));
        assertEquals("Union Station Oyster Bar", overlay.get(0));
        // Index 2 of the overlay texts is the address line; index 1 is not checked.
        assertEquals("Denver, CO 80207", overlay.get(2));
        shadowOf(map).clickMenuItem(R.id.options_list_directions);
        Intent chooser = shadowOf(map).getNextStartedActivity();
        Intent route = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The directions intent is wrapped in a chooser, and its data is a maps URL carrying the
        // destination.
        assertTrue(route.getDataString(), route.getDataString().startsWith("http://maps.google.com/maps?daddr="));
    }
}
