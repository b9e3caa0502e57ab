package com.dalbebex.app.bovp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbebex.app.bovp.ui.ChooseMarketActivity;
import com.dalbebex.app.bovp.ui.ExploreActivity;
import com.dalbebex.app.bovp.ui.LauncherActivity;
import com.fenrario.bestof.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    private LauncherActivity launch(Intent intent) {
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private static void assertStarted(android.app.Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    @Test
    public void locationOffShowsSortedCityListAndATapReachesExplore() throws Exception {
        setDeviceLocation(null, null);
        LauncherActivity launcher = launch(new Intent(Intent.ACTION_MAIN));
        final ListView list = (ListView) launcher.findViewById(R.id.list_choosecity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        assertEquals("AUSTIN", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("SEATTLE", ((TextView) list.getChildAt(2)).getText().toString());

        launcher.findViewById(R.id.button_suggestcity).performClick();
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.image_loading).getVisibility());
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
        simulateLocation(30.3, -97.7);
        waitFor(() -> app().getSelectedMarket() != null);
        assertEquals("aus", app().getSelectedMarket().getMarketId());
        assertEquals("Current Location", BovpApplication.mSelectedMarketLocation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertStarted(launcher, ExploreActivity.class);
    }

    @Test
    public void aSavedMarketGoesStraightToExploreUnlessANewOneIsAsked() throws Exception {
        setDeviceLocation(null, null);
        selectMarket("sea");
        final LauncherActivity launcher = launch(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertStarted(launcher, ExploreActivity.class);
        assertEquals(View.GONE, launcher.findViewById(R.id.wrapper_choosecity).getVisibility());

        final LauncherActivity chooser = launch(new Intent().putExtra("new_market", true));
        final ListView list = (ListView) chooser.findViewById(R.id.list_choosecity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertNull(shadowOf(chooser).getNextStartedActivity());
    }

    @Test
    public void chooseMarketActivityPicksTheClosestMarketThroughTheLocationClient() throws Exception {
        setDeviceLocation(39.7, -105.0);
        final ChooseMarketActivity activity = Robolectric.buildActivity(ChooseMarketActivity.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertStarted(activity, ExploreActivity.class);
        assertEquals("den", app().getSelectedMarket().getMarketId());
        assertTrue(activity.isFinishing());
    }
}
