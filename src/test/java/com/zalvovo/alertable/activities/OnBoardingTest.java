/*
 * Drives the onboarding screen from start to finish under Robolectric, against a stub alert server
 * that is started before each test and stopped after it. The test turns advisories off and moves
 * to the locations step. It then picks Ottawa from a search and finishes. Last, it checks both the
 * saved preferences and the requests the server received. The next helper asks again for the
 * options menu before each use, because the next action sits in that menu and its enabled state
 * follows the step being shown.
 */
package com.zalvovo.alertable.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.fragments.LocationsFragment;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.stubserver.AlertServer;
import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.zalvovo.alertable.fragments.LocationScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingTest {

    private AlertServer server;

    @Before
    public void setUp() {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Invalidating the menu and then waiting until the action view exists makes the returned view
     * match the step shown now, not an older menu. For this reason the test calls next again for
     * every check instead of keeping one view.
     */
    private static View next(OnBoardingActivity activity) {
        activity.invalidateOptionsMenu();
        waitFor(() -> activity.findViewById(R.id.action_next) != null);
        return activity.findViewById(R.id.action_next);
    }

    @Test
    public void onboardingSavesChoicesAndLocationThenRegisters() {
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        activity.findViewById(R.id.advisory_off).performClick();
        assertTrue(next(activity).isEnabled());
        next(activity).performClick();

        LocationsFragment fragment = fragment(activity);
        GoogleMap map = map(fragment);
        // On the locations step the next action starts disabled. It becomes enabled only after a
        // location is picked, as checked after the choice below.
        assertFalse(next(activity).isEnabled());

        ListView list = search(fragment, "otta");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(suggestions(list).contains("Ottawa / Ontario, Canada"));
        choose(list, suggestions(list).indexOf("Ottawa / Ontario, Canada"));

        // The test waits for the map to draw polygons before it checks that the area file for
        // geocode 3506008 was requested and that the row reads Ottawa.
        waitFor(() -> !map.getPolygons().isEmpty());
        assertTrue(received(server, "/areas/3506008.json", ""));
        assertEquals("Ottawa", row(fragment, 0).itemView.<android.widget.TextView>findViewById(R.id.user_location_title).getText().toString());
        assertTrue(next(activity).isEnabled());

        next(activity).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        PrefsManager prefs = PrefsManager.getInstance();
        assertTrue(prefs.getOnboardingComplete());
        assertFalse(prefs.getAdvisoriesPreference());
        assertEquals("[3506008]", prefs.getGeocodes().toString());
        // The welcome request and the device-area request follow the finish asynchronously, so the
        // test waits for both. After that, the register request and the pref request are asserted
        // directly, and the pref body must carry advisories set to 0.
        waitFor(() -> received(server, "/welcome/", "") && received(server, "/device_areas/", "3506008"));
        assertTrue(received(server, "/register/", "type=fcm"));
        assertTrue(received(server, "/pref/", "\"advisories\":0"));
    }
}
