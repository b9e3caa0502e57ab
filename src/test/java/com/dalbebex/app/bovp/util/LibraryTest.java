/*
 * Robolectric tests of the app's helpers: the Twitter and Facebook login helpers, and
 * MyVoiceNation check-in, like and social sign-in. They also cover a map overlay's balloon,
 * ImageHelper's download, cache and image row, and the image resolution picked for a screen. Work
 * that ends in the background reports through a Handler. The tests therefore pass a Recorder, wait
 * until its list of message objects reaches a given size, and read the results in arrival order.
 */
package com.dalbebex.app.bovp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalbebex.app.bovp.AppTest;
import com.dalbebex.app.bovp.maps.ListMapItemizedOverlay;
import com.dalbebex.app.bovp.maps.ListMapOverlayItem;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.DetailsActivity;
import com.dalbebex.app.bovp.ui.SettingsActivity;
import com.dalbebex.myvoicenation.MyVoiceNation;
import com.dalbebex.util.ImageHelper;
import com.fenrario.bestof.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppTest {

    /** A handler that keeps every message's obj. */
    private static class Recorder extends Handler {
        /**
         * Filled in arrival order. The Handler gets no looper argument, so it binds to the looper
         * of the thread that creates it, and messages are added only when that looper runs.
         */
        final List<Object> got = new ArrayList<Object>();

        @Override
        public void handleMessage(Message msg) {
            got.add(msg.obj);
        }
    }

    /**
     * A bare activity built through setup serves as the context and as the owner of the
     * preferences the helpers read and write.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds the client with the app secret, id and version taken from SettingsActivity.
     */
    private static MyVoiceNation mvn(Activity activity) {
        return new MyVoiceNation(activity, SettingsActivity.MVN_APP_SECRET, SettingsActivity.MVN_APP_ID,
                SettingsActivity.MVN_APP_VERSION);
    }

    @Test
    public void twitterLoginWithoutTheNetworkFailsToItsCallbackAndASavedTokenCountsUntilLogout() throws Exception {
        Activity activity = activity();
        TwitterHelper twitter = new TwitterHelper(activity, "key", "secret");
        assertFalse(twitter.isLoggedIn());
        Recorder handler = new Recorder();
        twitter.login(handler);
        // Share is called with a null handler before the login result arrives; the recorder still
        // expects exactly one message, the failed login's FALSE.
        twitter.share("hello", null);
        waitFor(() -> handler.got.size() == 1);
        assertEquals(Boolean.FALSE, handler.got.get(0));
        assertNull("no login dialog without the network", ShadowDialog.getLatestDialog());

        // With a request token already fetched, the sign-in page shows; a PIN exchange that
        // cannot reach Twitter fails the login and spends the token.
        Field requestToken = TwitterHelper.class.getDeclaredField("mRequestToken");
        // The field is private, so it must be made accessible before a token can be planted in it.
        requestToken.setAccessible(true);
        requestToken.set(twitter, new org.scribe.model.Token("rt", "rs"));
        twitter.login(handler);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.webkit.WebView web = (android.webkit.WebView) dialog.findViewById(R.id.twitterLoginWebview);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The WebViewClient callbacks are called by hand with chosen addresses. The first is the
        // address the dialog loaded, which must not count as a failure; the second is the
        // authorize address, sent before the PIN is entered.
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals("the sign-in page is no failure", 1, handler.got.size());
        client.onPageStarted(web, "https://api.twitter.com/oauth/authorize", null);
        ((android.widget.EditText) dialog.findViewById(R.id.twitterVerificationEditText)).setText("1234");
        dialog.findViewById(R.id.twitterVerificationButton).performClick();
        waitFor(() -> handler.got.size() == 2);
        assertEquals(Boolean.FALSE, handler.got.get(1));
        assertNull(requestToken.get(twitter));

        // A token and secret saved in the activity's private preferences make a new helper logged
        // in, and its login then reports TRUE.
        activity.getPreferences(0).edit().putString(TwitterHelper.TWITTER_SAVED_ACCESS_TOKEN, "t")
                .putString(TwitterHelper.TWITTER_SAVED_ACCESS_SECRET, "s").commit();
        TwitterHelper saved = new TwitterHelper(activity, "key", "secret");
        assertTrue(saved.isLoggedIn());
        saved.login(handler);
        waitFor(() -> handler.got.size() == 3);
        assertEquals(Boolean.TRUE, handler.got.get(2));
        saved.logout();
        assertFalse(saved.isLoggedIn());
        // A fresh helper on the same activity is logged out too, so logout must remove the saved
        // pair and not only clear its own state.
        assertFalse(new TwitterHelper(activity, "key", "secret").isLoggedIn());
    }

    @Test
    public void facebookLoginFailsToItsCallbackAndASavedTokenCountsUntilLogout() throws Exception {
        Activity activity = activity();
        FacebookHelper facebook = new FacebookHelper(activity, "123");
        assertFalse(facebook.isLoggedIn());
        Recorder handler = new Recorder();
        facebook.login(handler);
        waitFor(() -> handler.got.size() == 1);
        assertEquals(Boolean.FALSE, handler.got.get(0));
        Recorder shared = new Recorder();
        facebook.share("n", "m", "c", "d", "http://m.sample-places.example/", shared);
        // Sleeping 300 ms and then idling the main looper gives any background post time to
        // arrive, so an empty list means nothing was posted.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("nothing is posted without a token", shared.got.isEmpty());

        activity.getPreferences(0).edit().putString(FacebookHelper.FB_SAVED_ACCESS_TOKEN_KEY, "token").commit();
        FacebookHelper saved = new FacebookHelper(activity, "123");
        assertTrue(saved.isLoggedIn());
        saved.logout(activity);
        assertFalse(saved.isLoggedIn());
        // Reading with a default of null shows that logout deleted the saved Facebook key.
        assertNull(activity.getPreferences(0).getString(FacebookHelper.FB_SAVED_ACCESS_TOKEN_KEY, null));
    }

    @Test
    public void checkinAndLikeAskForSignInThenToastAndSocialSignInsEndInTheirFailurePaths() throws Exception {
        Activity activity = activity();
        mvn(activity).checkin();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With no signed-in user, the check-in shows a dialog, which is dismissed before signing
        // in.
        ShadowDialog.getLatestDialog().dismiss();

        // After signIn, new clients for the same activity check in and like with toasts instead of
        // the dialog.
        signIn(activity, "ann@example.com", "annpass");
        mvn(activity).checkin();
        assertEquals("MVN Checkin", ShadowToast.getTextOfLatestToast());
        mvn(activity).like();
        assertEquals("MVN Like", ShadowToast.getTextOfLatestToast());

        Recorder google = new Recorder();
        mvn(activity).loginGooglePlus("g-token", google);
        waitFor(() -> google.got.size() == 1);
        // The Google+ login result arrives as a JSONObject whose status is "ERROR".
        assertEquals("ERROR", ((JSONObject) google.got.get(0)).getString("status"));

        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        final boolean[] after = { false };
        MyVoiceNation withFacebook = mvn(activity);
        withFacebook.setupFacebook("123");
        withFacebook.loginFacebook(() -> after[0] = true);
        waitFor(() -> after[0]);

        // With the INTERNET permission granted, the Facebook login without a callback must show a
        // dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        withFacebook.loginFacebook();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappingAnOverlayItemShowsItsBalloonAndTappingTheBalloonOpensDetails() throws Exception {
        setDeviceLocation(null, null);
        selectMarket("den");
        Activity activity = activity();
        VpLocation place = place("d05", "");
        MapView mapView = new MapView(activity, "key");
        Drawable marker = activity.getResources().getDrawable(R.drawable.ic_map_marker_details);
        ListMapItemizedOverlay<ListMapOverlayItem> overlay = new ListMapItemizedOverlay<ListMapOverlayItem>(marker, mapView);
        // GeoPoint takes microdegrees, so these numbers are 39.75 and -104.99 degrees.
        overlay.addOverlay(new ListMapOverlayItem(new GeoPoint(39750000, -104990000), place));
        assertEquals(1, overlay.size());
        // Tapping index 0 opens the balloon for the only item; its texts must include the award,
        // name, price, type and distance.
        overlay.onTap(0);
        List<String> balloon = texts(overlay.getBalloonView());
        assertTrue(balloon.toString(), balloon.containsAll(java.util.Arrays.asList("Best Fried Chicken",
                "Five Points Soul Kitchen", "$$", "Restaurant", "0.60 mi")));
        overlay.getBalloonView().performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("d05", ((VpLocation) details.getParcelableExtra("bestOf")).getObjid());
    }

    @Test
    public void imageHelperLoadsFromTheServerThenFromTheCacheAndFillsAnImageRow() throws Exception {
        Activity activity = activity();
        // The expected values show the transform. The folder part becomes "e14/", and a ".t" size
        // part is swapped for "." plus the given size. A name with no size part keeps its name.
        assertEquals("e14/b.130.jpg", ImageHelper.modifyAssetString("a/b.t.jpg", "130"));
        assertEquals("e14/b.jpg", ImageHelper.modifyAssetString("b.jpg", "130"));

        String url = "http://media.sample-places.example/m/e14/p1.130.jpg";
        ImageView view = new ImageView(activity);
        Recorder handler = new Recorder();
        ImageHelper.loadAsyncImage(view, url, handler);
        waitFor(() -> handler.got.size() == 1);
        assertTrue(handler.got.get(0) instanceof Bitmap);
        // The first load reports the Bitmap through the handler and leaves the view empty. The
        // second load of the same address sets the drawable at once from the cache and posts
        // nothing, so the count stays 1.
        assertNull(view.getDrawable());
        ImageHelper.loadAsyncImage(view, url, handler);
        assertNotNull("a cached image is set at once", view.getDrawable());
        assertEquals(1, handler.got.size());

        LinearLayout row = new LinearLayout(activity);
        ImageHelper.populateImageRow(activity, "http://media.sample-places.example/m/", row,
                new String[] { "x/p1.t.jpg", "x/p2.t.jpg", "x/p3.t.jpg" }, 2, null);
        // Only 2 of the 3 names get a view. The first maps to the address loaded above, so its
        // image is there at once; the second is tagged with its index 1 and filled later.
        assertEquals(2, row.getChildCount());
        assertNotNull("p1 is cached", ((ImageView) row.getChildAt(0)).getDrawable());
        assertEquals(1, row.getChildAt(1).getTag());
        waitFor(() -> ((ImageView) row.getChildAt(1)).getDrawable() != null);

        // Two downloads are done; a third needs a connection that they handed back.
        java.util.concurrent.Future<Bitmap> third = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> ImageHelper.downloadBitmap("http://media.sample-places.example/m/x/p3.130.jpg"));
        // Running on its own thread with a 10 second limit makes a download that cannot get a
        // connection fail the test instead of hanging it.
        assertNotNull(third.get(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "hdpi")
    public void theImageResolutionFollowsTheDensityBucketNotThePhysicalDpi() {
        // The hdpi qualifier fixes the density bucket while xdpi is set to 267. onCreate runs
        // again so the resolution is worked out after that change, and the expected 120 follows
        // from the bucket alone.
        shadowOf(org.robolectric.shadows.ShadowDisplay.getDefaultDisplay()).setXdpi(267f);
        app().onCreate();
        assertEquals(120, app().getImageResolution());
    }
}
