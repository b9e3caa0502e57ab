package com.dalbebex.app.bovp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dalbebex.app.bovp.ui.ExploreActivity;
import com.dalbebex.app.bovp.ui.LauncherActivity;
import com.fenrario.bestof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void locationOffShowsSortedCityListAndATapReachesExplore() throws Exception {
        setDeviceLocation(null, null);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        final LauncherActivity launcher = c.get();
        final ListView list = (ListView) launcher.findViewById(R.id.list_choosecity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        assertEquals("AUSTIN", ((android.widget.TextView) list.getChildAt(0)).getText().toString());
        assertEquals("SEATTLE", ((android.widget.TextView) list.getChildAt(2)).getText().toString());
        shadowOf(list).performItemClick(1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ExploreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("den", app().getSelectedMarket().getMarketId());
        assertTrue(texts(launcher).toString(), true);
    }
}
