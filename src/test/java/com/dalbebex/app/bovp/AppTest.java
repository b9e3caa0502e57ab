/*
 * Serves as the base for the Robolectric tests. Before each test it starts the StubServer and uses
 * reflection to null static fields in MyVoiceNation, BovpApplication and BitmapCacheHelper, and it
 * also clears the selected-market statics. This keeps a token, client, cache or chosen market from
 * one test out of the next. waitFor drives the app's asynchronous work by draining the main looper
 * and polling a condition, and the other helpers build on it. The remaining helpers set the shadow
 * LocationManager's providers and fixes, or read the visible text of a view tree.
 */
package com.dalbebex.app.bovp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbebex.app.bovp.cache.BitmapCacheHelper;
import com.dalbebex.myvoicenation.MyVoiceNation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Test helper: starts the stand-in server, clears the app's static state that one test would
 * otherwise leave to the next, and waits for the app's background work.
 */
public abstract class AppTest {

    @Before
    public void startServerAndReset() throws Exception {
        StubServer.start();
        // After these lines every test starts with these statics at null, as if the app had just
        // started.
        setStatic(MyVoiceNation.class, "mAuthToken", null);
        setStatic(BovpApplication.class, "mApiClient", null);
        setStatic(BitmapCacheHelper.class, "sInstance", null);
        BovpApplication.mSelectedMarketId = null;
        BovpApplication.mSelectedMarketLocation = null;
    }

    /** Loads the markets from the server and selects one, as a city tap does. */
    protected static void selectMarket(String marketId) throws Exception {
        // The one-element array lets the anonymous Handler set a flag that the lambda given to
        // waitFor can read, because captured locals must be effectively final.
        final boolean[] done = { false };
        app().initMarkets(new BovpApplication.StaticHandler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        // getMarkets() is read only after the handler has run. An id that is not among the loaded
        // markets passes null to setSelectedMarket.
        app().setSelectedMarket(app().getMarkets().get(marketId));
    }

    /** Signs in through MyVoiceNation as the app's screens do; returns the server's answer. */
    protected static org.json.JSONObject signIn(Activity activity, String email, String password) throws Exception {
        // answer[0] holds msg.obj and answer[1] holds a done flag. The separate flag is needed
        // because the answer itself may be null and must still end the wait.
        final Object[] answer = { null, false };
        new MyVoiceNation(activity, com.dalbebex.app.bovp.ui.SettingsActivity.MVN_APP_SECRET,
                com.dalbebex.app.bovp.ui.SettingsActivity.MVN_APP_ID, com.dalbebex.app.bovp.ui.SettingsActivity.MVN_APP_VERSION)
                .authenticateUserAndPassword(email, password, new android.os.Handler() {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        answer[0] = msg.obj;
                        answer[1] = true;
                    }
                });
        waitFor(() -> (Boolean) answer[1]);
        return (org.json.JSONObject) answer[0];
    }

    /** A place as the server's locationDetails gives it, with its reviews, tips and bookmark flag. */
    protected static com.dalbebex.app.bovp.model.VpLocation place(String objid, String user) throws Exception {
        final com.dalbebex.models.ServerResponse[] answer = { null };
        app().getApiClient().locationDetails(objid, user, new com.dalbebex.app.bovp.ui.BaseSlidingMenuFragmentActivity.StaticHandler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                answer[0] = (com.dalbebex.models.ServerResponse) msg.obj;
            }
        });
        // If the handler receives a null obj, this wait fails with the timeout after 10 seconds.
        waitFor(() -> answer[0] != null);
        // Builds the place from the first item of the "solr" section and then attaches the
        // userreviews, quicktips and isBookmarked sections. A missing section makes getSection
        // return null, so these lines would throw NullPointerException.
        com.dalbebex.app.bovp.model.VpLocation place = new com.dalbebex.app.bovp.model.VpLocation(
                answer[0].getSection("solr").getData().getJSONObject(0));
        place.setReviews(answer[0].getSection("userreviews").getData());
        place.setQuicktips(answer[0].getSection("quicktips").getData());
        place.setIsBookmarked(answer[0].getSection("isBookmarked").getData());
        return place;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        // setAccessible allows private fields to be written, and null serves as the instance
        // because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static BovpApplication app() {
        return (BovpApplication) RuntimeEnvironment.getApplication();
    }

    /** Lets queued main-thread work and background threads run until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // For example, a condition that turns true on the third poll returns after about 40 ms of
        // sleeping. A condition that never holds fails the assertion a little after 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Messages posted from background threads wait in the main queue until idle() runs
            // them. Without this call, handlers such as the ones above would never fire.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            // The short sleep gives background threads time to post their results before the next
            // drain.
            Thread.sleep(20);
        }
    }

    /** Turns the GPS provider on (a location given) or both providers off (null). */
    protected static void setDeviceLocation(Double lat, Double lng) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Only lat decides the outcome, and lng is read only when lat is non-null. With null both
        // providers are off and no last fix is stored.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, lat != null);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        if (lat != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
    }

    protected static void simulateLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // setDeviceLocation only stores a last-known fix, whereas this delivers a new fix to
        // listeners already registered. The tests therefore call it once the activity is waiting.
        shadowOf(lm).simulateLocation(location);
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A GONE or INVISIBLE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // A TextView subclass such as Button or CheckedTextView is added as a whole and not
            // searched further.
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first visible TextView under the root showing exactly this text, or null. */
    protected static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact, so case and whitespace count. The search goes depth-first with
        // children in index order, so the first match in layout order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static List<String> texts(Activity activity) {
        // Starting at the decor view covers everything in the window, not only the content view.
        return texts(activity.getWindow().getDecorView());
    }
}
