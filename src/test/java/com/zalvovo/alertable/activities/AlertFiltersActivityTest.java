/*
 * Checks that switching off a filter type on the filters screen is saved, sent to the server and
 * applied to the main alert list. MainActivity first loads the feed from the stub server for one
 * Ottawa location with every type enabled. AlertFiltersActivity then lists one switch per type,
 * and the thunderstorm switch is clicked. startServer, waitFor and received come from the static
 * LocationScreens import.
 */
package com.zalvovo.alertable.activities;

import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.stubserver.AlertServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.zalvovo.alertable.fragments.LocationScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A filter type turned off is saved, sent and dropped from the alerts list. */
@RunWith(RobolectricTestRunner.class)
public class AlertFiltersActivityTest {

    /**
     * Started in setUp and stopped in tearDown.
     */
    private AlertServer server;

    @Before
    public void setUp() {
        server = startServer();
        // Only the alerts manager is cleared, so the feed is fetched again from this test's
        // server.
        ReflectionHelpers.setStaticField(AlertsManager.class, "instance", null);
        PrefsManager.getInstance().setUserLocations(Collections.singletonList(new UserLocation("Ottawa", Arrays.asList("3506008"))));
        PrefsManager.getInstance().saveOnboardingComplete(true);
        SettingsActivityTest.enableAllFilters(PrefsManager.getInstance());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Collects the ids in list order, so membership checks can use plain strings.
     */
    private static List<String> ids(List<AlertsResponse.Alert> alerts) {
        List<String> ids = new ArrayList<>();
        for (AlertsResponse.Alert alert : alerts) ids.add(alert.getId());
        return ids;
    }

    @Test
    public void turningTypeOffSavesSendsAndDropsItFromTheList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertsManager manager = AlertsManager.getInstance();
        // Alert 1008 is the one thunderstorm filtering must remove, as the later checks show; the
        // wait ends once loading is done and it is listed.
        waitFor(() -> !manager.isLoadingAlerts && ids(manager.getMyActiveAlerts()).contains("1008"));
        RecyclerView list = main.findViewById(R.id.active_recycler_view);
        // The row count before the change, compared after the switch is turned off.
        int rows = list.getAdapter().getItemCount();

        AlertFiltersActivity filters = Robolectric.buildActivity(AlertFiltersActivity.class).setup().get();
        LinearLayout container = filters.findViewById(R.id.alert_filters_list);
        // One child per filter type, plus one more.
        assertEquals(PrefsManager.getInstance().getAllFilterTypePreferences().size() + 1, container.getChildCount());
        // Each switch is tagged with its type code and shows that code as its text.
        Switch thunderstorm = container.findViewWithTag("thunderstorm");
        assertEquals("thunderstorm", thunderstorm.getText().toString());
        assertTrue(thunderstorm.isChecked());

        thunderstorm.performClick();
        shadowOf(getMainLooper()).idle();
        for (FilterPreference type : PrefsManager.getInstance().getAllFilterTypePreferences()) {
            // Only thunderstorm may be disabled; the code is the assert message, so a failure
            // names the type.
            assertEquals(type.code, !type.code.equals("thunderstorm"), type.enabled);
        }
        assertFalse(ids(manager.getMyActiveAlerts()).contains("1008"));
        // Exactly one row goes, since 1008 is the only listed alert hidden by this type.
        assertEquals(rows - 1, list.getAdapter().getItemCount());
        // The preference body marks thunderstorm with 1, the same value the fog prompt sends when
        // fog is turned off.
        waitFor(() -> received(server, "/pref/", "\"filter\":{\"thunderstorm\":1}"));
    }
}
