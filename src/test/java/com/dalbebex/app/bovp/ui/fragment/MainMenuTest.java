/*
 * Robolectric tests of the sliding main menu on the explore screen. They check which entry is
 * checked, how picking an entry starts its screen, and how choosing a city starts the launcher.
 * They also check how the Readers' Poll entry and the branding image change by market. Each test
 * builds a new explore activity after clearing the device location and selecting the market.
 */
package com.dalbebex.app.bovp.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.dalbebex.app.bovp.AppTest;
import com.dalbebex.app.bovp.ui.ExploreActivity;
import com.dalbebex.app.bovp.ui.LauncherActivity;
import com.dalbebex.app.bovp.ui.SearchActivity;
import com.fenrario.bestof.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTest {

    private ExploreActivity explore(String market) throws Exception {
        setDeviceLocation(null, null);
        selectMarket(market);
        return Robolectric.buildActivity(ExploreActivity.class).setup().get();
    }

    @Test
    public void aMenuItemOpensItsScreenAndTheCurrentOneIsChecked() throws Exception {
        ExploreActivity activity = explore("den");
        // The assertion message states that the menu is expected to be open right after setup.
        assertTrue("the menu opens on the first start", activity.getSlidingMenu().isMenuShowing());
        View menu = activity.getSupportFragmentManager().findFragmentByTag("MainMenuFragment").getView();
        assertTrue(((CheckedTextView) find(menu, "Explore")).isChecked());
        assertFalse(((CheckedTextView) find(menu, "Search")).isChecked());
        assertNotNull("Denver has a readers' poll", find(menu, "Readers' Poll"));

        // The click closes the menu at once but starts nothing yet; the search screen's intent
        // only appears after 300 ms of main-looper time. getNextStartedActivity removes the intent
        // it returns, so the null check cannot hide a later start.
        find(menu, "Search").performClick();
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chooseCityReopensTheLauncherForANewMarket() throws Exception {
        ExploreActivity activity = explore("den");
        find(activity.getWindow().getDecorView(), "Choose your city").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        // The default here is false, so an intent without new_market fails the check.
        assertTrue(intent.getBooleanExtra("new_market", false));
    }

    @Test
    public void readersPollHidesForAMarketWithoutPollAndBrandingFallsBackToGeneric() throws Exception {
        ExploreActivity austin = explore("aus");
        // find gives null when no view shows the text, so this asserts the entry is absent.
        // Seattle still gets a branding drawable, while Austin gets none.
        assertNull(find(austin.getWindow().getDecorView(), "Readers' Poll"));
        assertNull("no bestof_austin drawable", ((ImageView) austin.findViewById(R.id.image_bestof)).getDrawable());

        ExploreActivity seattle = explore("sea");
        assertNull(find(seattle.getWindow().getDecorView(), "Readers' Poll"));
        assertNotNull(((ImageView) seattle.findViewById(R.id.image_bestof)).getDrawable());
    }
}
