/*
 * Robolectric tests of how the app picks a market at start. Each test sets the device location,
 * launches LauncherActivity or ChooseMarketActivity, waits for the city list or a started
 * activity, and checks the chosen market and whether ExploreActivity is started. The cases are
 * location off (the user picks from a list), location on (the closest market is chosen), a saved
 * market, an unreachable server, and the location-client path. Delays are advanced with the main
 * looper's idleFor instead of real waiting.
 */
package com.dalbebex.app.bovp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbebex.app.bovp.ui.ChooseMarketActivity;
import com.dalbebex.app.bovp.ui.ExploreActivity;
import com.dalbebex.app.bovp.ui.LauncherActivity;
import com.fenrario.bestof.R;
import com.google.android.gms.common.ConnectionResult;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    private LauncherActivity launch(Intent intent) {
        // setup() carries the activity through create, start, postCreate, resume and visible, so
        // the activity starts its work at once.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private static void assertStarted(android.app.Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // the next intent or null. If nothing was started, this line throws NullPointerException
        // rather than failing an assertion.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    @Test
    public void locationOffShowsSortedCityListAndATapReachesExplore() throws Exception {
        setDeviceLocation(null, null);
        LauncherActivity launcher = launch(new Intent(Intent.ACTION_MAIN));
        final ListView list = (ListView) launcher.findViewById(R.id.list_choosecity);
        // The list fills asynchronously, so the test waits for all three markets before it reads
        // any rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // populateItems makes the ListView create its rows so that getChildAt can return them.
        shadowOf(list).populateItems();
        // AUSTIN at row 0, SEATTLE at row 2 and the tap on row 1 selecting den together show the
        // three markets in sorted order.
        assertEquals("AUSTIN", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("SEATTLE", ((TextView) list.getChildAt(2)).getText().toString());

        launcher.findViewById(R.id.button_suggestcity).performClick();
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The suggest-city button opens a chooser, so the real ACTION_SEND intent travels inside
        // it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.image_loading).getVisibility());
        // Right after the tap only the loading image shows. Explore starts only after the looper
        // is advanced 2 seconds.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertStarted(launcher, ExploreActivity.class);
        assertEquals("den", app().getSelectedMarket().getMarketId());
    }

    @Test
    public void locationOnPicksTheClosestMarket() throws Exception {
        setDeviceLocation(30.3, -97.7);
        final LauncherActivity launcher = launch(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> launcher.findViewById(R.id.wrapper_progressbar).getVisibility() == View.VISIBLE);
        // The fix is delivered only after the progress bar shows, that is, once the activity is
        // waiting for a location.
        simulateLocation(30.3, -97.7);
        waitFor(() -> app().getSelectedMarket() != null);
        assertEquals("aus", app().getSelectedMarket().getMarketId());
        // A market chosen from the device location records the literal "Current Location" as the
        // selected location.
        assertEquals("Current Location", BovpApplication.mSelectedMarketLocation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertStarted(launcher, ExploreActivity.class);
    }

    @Test
    public void aSavedMarketGoesStraightToExploreUnlessANewOneIsAsked() throws Exception {
        setDeviceLocation(null, null);
        // Selecting "sea" before the launch gives the launcher a saved market.
        selectMarket("sea");
        ActivityController<LauncherActivity> running = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        final LauncherActivity launcher = running.get();
        // peek leaves the intent in the queue so that assertStarted can still take it.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertStarted(launcher, ExploreActivity.class);
        assertEquals(View.GONE, launcher.findViewById(R.id.wrapper_choosecity).getVisibility());

        // A new intent with new_market true on the running activity brings the list back. The
        // first Explore intent was already taken, so null means nothing else was started.
        running.pause().newIntent(new Intent().putExtra("new_market", true)).resume();
        final ListView again = (ListView) launcher.findViewById(R.id.list_choosecity);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 3);
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // A fresh launch carrying the extra also shows the list instead of Explore.
        final LauncherActivity chooser = launch(new Intent().putExtra("new_market", true));
        final ListView list = (ListView) chooser.findViewById(R.id.list_choosecity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertNull(shadowOf(chooser).getNextStartedActivity());
    }

    @Test
    public void anUnreachableServerEndsInAnEmptyCityListInsteadOfWaiting() throws Exception {
        setDeviceLocation(null, null);
        // With the client pointed at an unreachable domain, the launcher is expected to give up
        // and show an empty list instead of waiting forever.
        app().getApiClient().setBaseDomain("unreachable.example");
        final LauncherActivity launcher = launch(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> launcher.findViewById(R.id.wrapper_choosecity).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) launcher.findViewById(R.id.list_choosecity)).getAdapter().getCount());
    }

    @Test
    public void chooseMarketActivityListsTheMarketsWhenTheClosestHasNoBrandingOrTheClientFails() throws Exception {
        // The closest market to this location is expected to have no branding, so the activity
        // lists all three markets and starts nothing.
        setDeviceLocation(47.6, -122.3);
        final ChooseMarketActivity near = Robolectric.buildActivity(ChooseMarketActivity.class).setup().get();
        final ListView list = (ListView) near.findViewById(R.id.list_choosecity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("the user picks from the list", shadowOf(near).getNextStartedActivity());

        // create() alone skips start and resume. onConnectionFailed is then called directly with a
        // failed ConnectionResult, and the list must still fill.
        final ChooseMarketActivity failed = Robolectric.buildActivity(ChooseMarketActivity.class).create().get();
        failed.onConnectionFailed(new ConnectionResult(1));
        final ListView failedList = (ListView) failed.findViewById(R.id.list_choosecity);
        waitFor(() -> failedList.getAdapter() != null && failedList.getAdapter().getCount() == 3);
    }

    @Test
    public void chooseMarketActivityLaunchesOnceOnTheFirstFix() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The providers are enabled but no last fix is stored, so the activity has to wait for a
        // simulated fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final ChooseMarketActivity activity = Robolectric.buildActivity(ChooseMarketActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.wrapper_progressbar).getVisibility() == View.VISIBLE);
        simulateLocation(39.7, -105.0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertStarted(activity, ExploreActivity.class);
        // A second fix, followed by a 300 ms sleep and a looper drain, must start nothing more,
        // which shows the launch happens only once.
        simulateLocation(39.7, -105.0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void chooseMarketActivityPicksTheClosestMarketThroughTheLocationClient() throws Exception {
        // A last-known fix is set before the launch, so the activity picks den without any
        // simulated update and also finishes itself.
        setDeviceLocation(39.7, -105.0);
        final ChooseMarketActivity activity = Robolectric.buildActivity(ChooseMarketActivity.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertStarted(activity, ExploreActivity.class);
        assertEquals("den", app().getSelectedMarket().getMarketId());
        assertTrue(activity.isFinishing());
    }
}
