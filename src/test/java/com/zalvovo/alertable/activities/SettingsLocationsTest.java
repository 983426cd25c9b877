/*
 * Tests the locations screen opened from settings. It covers adding a place by search, removing
 * one, adding one by long press on the map through the device geocoder, and labelling a location.
 * It also covers cases where the server knows no area, or fails after the screen is gone. setUp
 * marks onboarding complete and saves one Ottawa location built from the local locations database,
 * so every test opens with one row. GeocoderAt replaces the platform Geocoder with a canned
 * address set by each test and records whether any lookup ran on the main thread.
 */
package com.zalvovo.alertable.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.fragments.LocationsFragment;
import com.zalvovo.alertable.managers.LocationsDbManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.stubserver.AlertServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.zalvovo.alertable.fragments.LocationScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsLocationsTest {

    private AlertServer server;

    @Before
    public void setUp() {
        server = startServer();
        PrefsManager.getInstance().saveOnboardingComplete(true);
        PrefsManager.getInstance().setUserLocations(Collections.singletonList(UserLocation.fromLocation(
                LocationsDbManager.getInstance().getLocationsByGeocode("3506008"), Locale.ENGLISH)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static LocationsFragment open() {
        // Waiting for the map before returning means rows and markers are ready when the test
        // reads them.
        LocationsFragment fragment = fragment(Robolectric.buildActivity(SettingsLocationsActivity.class).setup().get());
        map(fragment);
        return fragment;
    }

    private static String title(LocationsFragment fragment, int position) {
        return ((TextView) row(fragment, position).itemView.findViewById(R.id.user_location_title)).getText().toString();
    }

    private static List<String> savedNames() {
        List<String> names = new ArrayList<>();
        for (UserLocation l : PrefsManager.getInstance().getUserLocations(Locale.ENGLISH)) names.add(l.getName());
        // Sorting makes the comparison independent of the order in which preferences store the
        // locations.
        Collections.sort(names);
        return names;
    }

    /** The device geocoder, answering with one address wherever it is asked. */
    @Implements(Geocoder.class)
    public static class GeocoderAt {
        /**
         * Static, so a test can set the answer before the long press. Every call returns this one
         * address, whatever coordinates are asked for.
         */
        static Address address;
        static boolean askedOnTheUiThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The OR-assignment keeps the flag true once any lookup has run on the main thread.
            askedOnTheUiThread |= Looper.myLooper() == Looper.getMainLooper();
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderAt.class)
    public void addRemoveLongPressAreSavedSentAndShownAfterRestart() {
        LocationsFragment fragment = open();
        assertEquals("Ottawa", title(fragment, 0));

        ListView list = search(fragment, "toronto");
        choose(list, 0);
        // Choosing the first Toronto suggestion sends its area 3520005 and saves it next to
        // Ottawa.
        waitFor(() -> received(server, "/device_areas/", "3520005"));
        assertEquals("[Ottawa, Toronto]", savedNames().toString());

        // Removing row 0, which is Ottawa, leaves only Toronto in preferences.
        row(fragment, 0).itemView.findViewById(R.id.user_location_remove).performClick();
        waitFor(() -> savedNames().toString().equals("[Toronto]"));

        Address address = new Address(Locale.CANADA);
        address.setLocality("Gatineau");
        address.setAdminArea("Quebec");
        address.setCountryCode("CA");
        GeocoderAt.address = address;
        // The long press at 45.60, -75.70 gets Gatineau from the geocoder. It then sends a geocode
        // lookup with that centre and saves area 2481017, which the marker tag carries as
        // "Gatineau|geocodes:2481017".
        map(fragment).performMapLongClick(new LatLng(45.60, -75.70));
        waitFor(() -> received(server, "/device_areas/", "2481017"));
        assertTrue(received(server, "/geocode_lookup/", "center=45.6"));
        assertEquals("[Gatineau, Toronto]", savedNames().toString());
        assertTrue(map(fragment).getMarkers().stream().anyMatch(m -> "Gatineau|geocodes:2481017".equals(m.getTag())));
        // The geocoder lookup must run off the main thread.
        assertFalse(GeocoderAt.askedOnTheUiThread);

        // A new screen reads the saved list. The long-press place is titled "Location in Gatineau"
        // and is listed before Toronto.
        LocationsFragment restarted = open();
        assertEquals(2, rowCount(restarted));
        assertEquals("Location in Gatineau", title(restarted, 0));
        assertEquals("Toronto", title(restarted, 1));
    }

    @Test
    @Config(shadows = GeocoderAt.class)
    public void placesWithoutAreasAndEventsBeforeOrAfterTheScreenDoNotCrash() throws Exception {
        // A point location with a centre but no bounds, which the screen must still show as a
        // single marker.
        UserLocation pinned = new UserLocation("Pinned", Collections.singletonList("3506008"));
        pinned.title = "Pinned";
        pinned.center = "45.40,-75.70";
        pinned.types = Collections.singletonList("pointLocation");
        PrefsManager.getInstance().setUserLocations(Collections.singletonList(pinned));
        // A centre-only location without bounds, and the connection coming back before the map is ready.
        ActivityController<SettingsLocationsActivity> controller = Robolectric.buildActivity(SettingsLocationsActivity.class).create().start();
        LocationsFragment fragment = fragment(controller.get());
        // The connection event arrives before the activity resumes and before the map exists.
        fragment.onConnectionChangedEvent(new ConnectionChangedEvent());
        controller.resume().visible();
        GoogleMap map = map(fragment);
        waitFor(() -> map.getMarkers().size() == 1);

        // The server knows no area at this point.
        Address address = new Address(Locale.CANADA);
        // The server has no area for this place, so a dialog is shown and the saved list stays at
        // one location.
        address.setLocality("Hudson Bay");
        address.setCountryCode("CA");
        GeocoderAt.address = address;
        map.performMapLongClick(new LatLng(58.0, -86.0));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, PrefsManager.getInstance().getUserLocations(Locale.ENGLISH).size());

        // The request fails after the user left the screen.
        ShadowDialog.reset();
        // The socket is bound to a free port, and the app is pointed at it. The connection is only
        // accepted and closed after the activity is destroyed, so the failure arrives once the
        // screen is gone. Try-with-resources then closes the listening socket.
        try (ServerSocket closing = new ServerSocket(0)) {
            System.setProperty("alertable.server", "http://127.0.0.1:" + closing.getLocalPort());
            map.performMapLongClick(new LatLng(45.60, -75.70));
            waitFor(() -> map.getMarkers().size() == 2);
            controller.pause().stop().destroy();
            closing.accept().close();
        }
        // After the failure, the temporary marker is removed and no error dialog is shown.
        waitFor(() -> map.getMarkers().size() == 1);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unknownNameShowsNoResultsAndNoError() {
        LocationsFragment fragment = open();
        ListView list = search(fragment, "Qwxyzville");
        waitFor(() -> fragment.requireView().findViewById(R.id.empty_locations).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void labelHomeIsSavedAndShown() {
        SettingsLocationsActivity activity = Robolectric.buildActivity(SettingsLocationsActivity.class).setup().get();
        LocationsFragment fragment = fragment(activity);
        map(fragment);
        // Clicking a row starts the label screen. Robolectric does not link the two activities, so
        // the label screen's result intent is handed back to the locations screen by hand.
        row(fragment, 0).itemView.performClick();
        Intent labelIntent = shadowOf(activity).getNextStartedActivity();

        UserLocationActivity labelScreen = Robolectric.buildActivity(UserLocationActivity.class, labelIntent).setup().get();
        ((EditText) labelScreen.findViewById(R.id.label_input)).setText("Home");
        labelScreen.findViewById(R.id.save_button).performClick();
        shadowOf(activity).receiveResult(labelIntent, Activity.RESULT_OK, shadowOf(labelScreen).getResultIntent());

        // Saving the label sends the location's area again. The label is then stored in
        // preferences and shown, visible, on the row.
        waitFor(() -> received(server, "/device_areas/", "3506008"));
        assertEquals("Home", PrefsManager.getInstance().getUserLocations(Locale.ENGLISH).get(0).label);
        TextView label = row(fragment, 0).itemView.findViewById(R.id.user_location_label);
        assertEquals("Home", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
    }
}
