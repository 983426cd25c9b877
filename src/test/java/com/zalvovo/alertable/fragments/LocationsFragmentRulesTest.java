/*
 * Checks two rules of the locations screen against the stub server. Stored polygons must be drawn
 * on the map with the location's tag, and Places autocomplete results must be filtered,
 * deduplicated and turned into a saved location. setUp starts a fresh server and marks onboarding
 * done. Each test then opens SettingsLocationsActivity and finds its LocationsFragment through the
 * LocationScreens helpers. The second test swaps in a fake PlacesClient whose tasks are already
 * complete, so only looper work and server calls need waiting for.
 */
package com.zalvovo.alertable.fragments;

import android.widget.ListView;

import com.zalvovo.alertable.activities.SettingsLocationsActivity;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.stubserver.AlertServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.zalvovo.alertable.fragments.LocationScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationsFragmentRulesTest {

    private AlertServer server;

    @Before
    public void setUp() {
        server = startServer();
        // The flag is saved in the new PrefsManager created by startServer, before any activity
        // opens.
        PrefsManager.getInstance().saveOnboardingComplete(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a Places prediction with only id, texts and place types set, the fields the filtering
     * test varies.
     */
    private static AutocompletePrediction prediction(String id, String primary, String secondary, Place.Type... types) {
        return AutocompletePrediction.builder(id).setPrimaryText(primary).setSecondaryText(secondary)
                .setPlaceTypes(Arrays.asList(types)).build();
    }

    private static LocationsFragment open() {
        return fragment(Robolectric.buildActivity(SettingsLocationsActivity.class).setup().get());
    }

    @Test
    public void storedPolygonsAreDrawnUnderTheLocationsAnnotationId() {
        UserLocation foo = new UserLocation("Foo", Arrays.asList("12", "345"));
        // The first polygon has an out-of-range latitude of 95.0 and the second has a non-numeric
        // latitude "x"; the assertions expect one drawn polygon whose third point is held at 89.0.
        foo.setPolygons(Arrays.asList("45.0,-75.0 46.0,-75.0 95.0,-74.0", "45.0,-75.0 x,-74.0"));
        PrefsManager.getInstance().setUserLocations(Collections.singletonList(foo));

        GoogleMap map = map(open());
        // Polygons appear only after the map is ready, so the test waits instead of reading them
        // at once.
        waitFor(() -> !map.getPolygons().isEmpty());
        List<Polygon> polygons = map.getPolygons();
        assertEquals(1, polygons.size());
        // The tag is the title, a bar, and the geocodes joined without a separator: "12" and "345"
        // give "Foo|geocodes:12345". The marker carries the same tag.
        assertEquals("Foo|geocodes:12345", polygons.get(0).getTag());
        assertEquals(89.0, polygons.get(0).getPoints().get(2).latitude, 0);
        assertEquals("Foo|geocodes:12345", map.getMarkers().get(0).getTag());
    }

    @Test
    public void placesPredictionsAreFilteredDeduplicatedAndResolvedByTheServer() {
        // The fetched place is named Ottawa, unlike the prediction text, so the assertions can
        // tell which source each saved field came from.
        Place place = Place.builder().setId("p1").setName("Ottawa").setLatLng(new LatLng(45.42, -75.69))
                .setViewport(new LatLngBounds(new LatLng(45.3, -75.9), new LatLng(45.5, -75.5)))
                .setTypes(Arrays.asList(Place.Type.LOCALITY, Place.Type.POLITICAL)).build();
        LocationsFragment fragment = open();
        // Waiting for the map first means the screen has finished setting up before its Places
        // client is replaced.
        map(fragment);
        fragment.setPlacesClient(new PlacesClient() {
            @Override
            public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
                // p2 matches p1 apart from letter case, p3 is a route, p4 has only OTHER, and p5
                // differs from p1 in its secondary text. The assertion expects only p1 and p5 to
                // remain, in that order. Tasks.forResult makes the tasks complete at once.
                return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(Arrays.asList(
                        prediction("p1", "Bytown", "ON, Canada", Place.Type.LOCALITY, Place.Type.POLITICAL),
                        prediction("p2", "bytown", "on, canada", Place.Type.GEOCODE),
                        prediction("p3", "Bytown Rd", "ON, Canada", Place.Type.ROUTE, Place.Type.GEOCODE),
                        prediction("p4", "Bytown Mall", "ON, Canada", Place.Type.OTHER),
                        prediction("p5", "Bytown", "MB, Canada", Place.Type.POLITICAL))));
            }

            @Override
            public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
                // Every fetch returns the same place, whatever id is requested.
                return Tasks.forResult(FetchPlaceResponse.newInstance(place));
            }
        });

        ListView list = search(fragment, "Bytown");
        // Suggestions reach the list asynchronously after typing, so the test waits until the list
        // has rows.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("[Bytown / ON, Canada, Bytown / MB, Canada]", suggestions(list).toString());

        choose(list, 0);
        // Choosing row 0 fetches the place. The test waits for a request ending /device_areas/
        // that carries 3506008, then checks that a geocode lookup used the fetched place's name.
        waitFor(() -> received(server, "/device_areas/", "3506008"));
        assertTrue(received(server, "/geocode_lookup/", "name=Ottawa"));
        UserLocation added = fragment.mUserLocations.get(0);
        // The title comes from the prediction's primary text, the geocodes from the server's
        // answer, and the center from the fetched place's LatLng, written as "lat,lng".
        assertEquals("Bytown", added.title);
        assertEquals("[3506008]", added.getGeocodes().toString());
        assertEquals("45.42,-75.69", added.getCenter());
    }
}
