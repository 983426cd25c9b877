/*
 * Runs MainActivity against a stub AlertServer that serves the sample data, and checks the alerts
 * list's sections, rows, order and taps, and the no-connection message as connectivity broadcasts
 * arrive. setUp clears both singletons, points the app at the server through the alertable.server
 * property, saves three locations and turns off the fog filter type. idle alternates real sleeps
 * with main-looper time so background loading and main-thread posts both move forward, and
 * openMain waits until AlertsManager has alerts and is no longer loading. The controller is kept
 * so tearDown can destroy the activity.
 */
package com.zalvovo.alertable.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.AlertDetailsActivity;
import com.zalvovo.alertable.activities.MainActivity;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.utils.StringUtils;
import com.zalvovo.stubserver.AlertServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list shows what AlertsManager keeps from the sample feed, named and tappable.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsListFragmentTest {

    private AlertServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Both singletons are cleared so new instances use this test's server, locations and
        // filters rather than those an earlier test built.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AlertsManager.class, "instance", null);
        server = AlertServer.start(0, new File("stubs/server/data"));
        System.setProperty("alertable.server", server.url());
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.setUserLocations(Arrays.asList(new UserLocation("Ottawa", Arrays.asList("3506008")),
                new UserLocation("Gatineau", Arrays.asList("2481017")), new UserLocation("Toronto", Arrays.asList("3520005"))));
        List<FilterPreference> types = prefs.getAllFilterTypePreferences();
        // Every filter type is enabled except fog, which keeps fog alerts out of the list.
        for (FilterPreference type : types) type.enabled = !type.code.equals("fog");
        prefs.saveFilterTypePreferences(types);
        prefs.saveOnboardingComplete(true);
    }

    @After
    public void tearDown() {
        // Its fragments leave the event bus, which outlives the test.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Each round sleeps 20 ms of real time for worker threads, then advances the main looper 50 ms
     * so their posted results run.
     */
    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Collects text depth-first in child order, so a row's first entry is its title and its second
     * the area line.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The main screen once the feed has loaded. */
    private MainActivity openMain() throws InterruptedException {
        MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        AlertsManager manager = AlertsManager.getInstance();
        // Polls up to 200 rounds while loading or empty; if the feed never loads the loop just
        // ends and the assertions below fail.
        for (int i = 0; i < 200 && (manager.isLoadingAlerts || manager.getMyAlerts().isEmpty()); i++) idle(1);
        idle(10);
        return main;
    }

    @Test
    public void showsTheKeptAlertsInSectionsAndOpensDetails() throws Exception {
        MainActivity main = openMain();
        AlertsManager manager = AlertsManager.getInstance();

        RecyclerView list = main.findViewById(R.id.active_recycler_view);
        // A RecyclerView creates child views only for rows that fit, so a 20000 px tall layout
        // makes every row a child to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);

        List<String> expected = new ArrayList<>();
        List<String> identifiers = new ArrayList<>();
        // Expected rows are each section title followed by that section's capitalized event names,
        // in AlertsManager's order, with ids gathered in the same order.
        int[] titles = {R.string.section_system_messages, R.string.section_active_alerts, R.string.section_ended_alerts};
        List<List<AlertsResponse.Alert>> sections = Arrays.asList(manager.getMyAdminMessages(), manager.getMyActiveAlerts(), manager.getMyInactiveAlerts());
        for (int s = 0; s < 3; s++) {
            expected.add(main.getString(titles[s]));
            for (AlertsResponse.Alert alert : sections.get(s)) {
                expected.add(StringUtils.capitalizeWords(alert.getEvent()));
                identifiers.add(alert.getId());
            }
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) shown.add(texts(list.getChildAt(i), new ArrayList<>()).get(0));
        assertEquals(expected, shown);
        // Fog is a filtered type, Vancouver is not the user's, the fire ended 30 hours ago.
        assertEquals(Arrays.asList("1007", "1001"), identifiers.subList(0, 2));
        // The sorted comparison checks which ids were kept regardless of order, while the other
        // two asserts fix the first two and the last.
        assertEquals(Arrays.asList("1001", "1003", "1005", "1007", "1008", "1009", "1010", "1011"), sorted(identifiers));
        assertEquals("1005", identifiers.get(identifiers.size() - 1));

        // The fourth child is the row for alert 1001, as the click below shows, and its second
        // text is the area.
        assertEquals("Ottawa, Ontario", texts(list.getChildAt(3), new ArrayList<>()).get(1));
        // The map tab leaves each alert's geocodes in their order, so a row drawn before its CAP
        // arrives names the same province: Ottawa's before Gatineau's.
        AlertsResponse.Alert quake = manager.getMyActiveAlerts().stream().filter(a -> a.getId().equals("1009")).findFirst().get();
        assertEquals(Arrays.asList("3506008", "2481017"), quake.area.get(0).getGeocodes());
        String all = texts(list, new ArrayList<>()).toString();
        assertTrue(all, all.contains("Toronto, Ontario") && all.contains("Parts of Ontario and Quebec") && all.contains("Near Ottawa, ON"));

        list.getChildAt(3).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1001", details.getStringExtra("alertId"));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network plus a CONNECTIVITY_ACTION broadcast must bring up the
        // no-connection message.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertTrue(texts(main.getWindow().getDecorView(), new ArrayList<>()).contains(main.getString(R.string.no_connection_message)));

        // Cleared before reconnecting so feedRequested sees only a fetch caused by the reconnect.
        server.clearRequests();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polls up to 100 rounds for the feed fetch, then asserts it once more so a timeout fails.
        for (int i = 0; i < 100 && !feedRequested(); i++) idle(1);
        assertTrue(feedRequested());
    }

    @Test
    public void startedOfflineShowsNoConnectionThenLoadsWhenBack() throws Exception {
        // Points the app at an address the stub server does not serve and removes the active
        // network, so the first load cannot reach data.
        System.setProperty("alertable.server", "http://127.0.0.1:9");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        AlertsManager manager = AlertsManager.getInstance();
        for (int i = 0; i < 200 && manager.isLoadingAlerts; i++) idle(1);
        idle(10);
        assertTrue(texts(main.getWindow().getDecorView(), new ArrayList<>()).contains(main.getString(R.string.no_connection_message)));

        // The property is restored before the connect broadcast so the reload it triggers reaches
        // the stub server.
        System.setProperty("alertable.server", server.url());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 200 && (manager.isLoadingAlerts || manager.getMyAlerts().isEmpty()); i++) idle(1);
        idle(10);
        assertFalse(texts(main.getWindow().getDecorView(), new ArrayList<>()).contains(main.getString(R.string.no_connection_message)));
        // More than 3 items means at least one alert row beyond the three section headers.
        assertTrue(((RecyclerView) main.findViewById(R.id.active_recycler_view)).getAdapter().getItemCount() > 3);
    }

    @Test
    public void aViewMadeAgainForTheKeptFragmentShowsTheList() throws Exception {
        MainActivity main = openMain();
        AlertsManager manager = AlertsManager.getInstance();
        Fragment list = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AlertsListFragment).findFirst().get();
        // Detach and attach destroy and recreate the fragment's view while the fragment object
        // stays, so the new view must be filled from alerts already loaded.
        main.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        idle(5);
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list.requireView().findViewById(R.id.active_recycler_view)).getAdapter();
        // One header per section, 3 in all, plus one row per alert in each section.
        assertEquals(3 + manager.getMyAdminMessages().size() + manager.getMyActiveAlerts().size()
                + manager.getMyInactiveAlerts().size(), adapter.getItemCount());
    }

    /**
     * True if any recorded request asked for the feed path.
     */
    private boolean feedRequested() {
        for (AlertServer.Request request : server.requests()) {
            if (request.path.equals("/mobile/v2/feed.json")) return true;
        }
        return false;
    }

    private static List<String> sorted(List<String> values) {
        // Sorts a copy so the caller's list keeps its display order.
        List<String> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy;
    }
}
