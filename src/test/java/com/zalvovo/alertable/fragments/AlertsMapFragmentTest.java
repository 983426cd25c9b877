/*
 * Runs MainActivity against the stub server with five user locations, opens the map tab and waits
 * until each kept alert's CAP is cached and markers are drawn, then checks markers, area colours,
 * taps, a cluster tap, the radar toggle and alerts with separate areas. setUp clears both
 * singletons and rebuilds preferences before saving the locations, and openMapTab can be called
 * again mid-test to build a new activity and refetch the map. tap clicks a point and returns the
 * alertId of the activity it started, or null when none started, and chooser reads the titles
 * listed in the bottom sheet and dismisses it. polygon finds a drawn polygon by its tag, a set of
 * geocodes.
 */
package com.zalvovo.alertable.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.maps.android.SphericalUtil;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.MainActivity;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.managers.PrefsInitializer;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.utils.ColorUtils;
import com.zalvovo.alertable.utils.ImageMapper;
import com.zalvovo.stubserver.AlertServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alerts map on the sample feed: markers, area colours, taps on areas and on a cluster. */
@RunWith(RobolectricTestRunner.class)
public class AlertsMapFragmentTest {

    private AlertServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private AlertsMapFragment fragment;
    private AlertsManager manager;
    /**
     * Set only through getMapAsync in openMapTab and cleared there first, so it always refers to
     * the current activity's map.
     */
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AlertsManager.class, "instance", null);
        // The application was created with the previous test's PrefsManager.
        PrefsInitializer.initializePreferences();
        server = AlertServer.start(0, new File("stubs/server/data"));
        System.setProperty("alertable.server", server.url());
        List<UserLocation> locations = new ArrayList<>();
        // Each location is named by its own geocode.
        for (String code : new String[]{"3506008", "2481017", "3520005", "5915022", "1209034"}) {
            locations.add(new UserLocation(code, Collections.singletonList(code)));
        }
        PrefsManager.getInstance().setUserLocations(locations);
        PrefsManager.getInstance().saveOnboardingComplete(true);
        openMapTab();
    }

    private void openMapTab() throws InterruptedException {
        // The earlier activity is destroyed here because tearDown only stops the server.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        manager = AlertsManager.getInstance();
        // Reads the private caps map, keyed by CAP link, to wait until every kept alert's CAP has
        // been cached.
        Map<String, ?> caps = ReflectionHelpers.getField(manager, "caps");
        waitFor(() -> {
            for (AlertsResponse.Alert alert : manager.getMyAlerts()) if (!caps.containsKey(alert.capLink)) return false;
            return !manager.getMyAlerts().isEmpty();
        });
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertsMapFragment) fragment = (AlertsMapFragment) f;
        }
        // Cleared so the wait below is satisfied only by the new fragment's map.
        map = null;
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        waitFor(() -> map != null && !map.getMarkers().isEmpty());
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Tries up to 400 rounds of 20 ms sleeps and looper idles, then asserts, so a condition that
     * never holds fails rather than hanging.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private AlertsResponse.Alert alert(String name) {
        return manager.getAlertByIdentifier("urn:oid:warnhub:" + name);
    }

    private String tap(LatLng point) throws InterruptedException {
        map.performMapClick(point);
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Null when no activity started, as when a tap opens the chooser sheet or hits nothing.
        return next == null ? null : next.getStringExtra("alertId");
    }

    private MapBottomSheetDialogFragment sheet() {
        for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
            if (f instanceof MapBottomSheetDialogFragment) return (MapBottomSheetDialogFragment) f;
        }
        return null;
    }

    /** The alert ids the chooser lists, by their titles; the chooser is then closed. */
    private Set<String> chooser() throws InterruptedException {
        ViewGroup list = sheet().getView().findViewById(R.id.map_alerts_list);
        Set<String> titles = new TreeSet<>();
        // The loop starts at the second child, so the first child is never read as an alert row;
        // titles go into a sorted set so they compare with titles().
        for (int i = 1; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.map_alert_title)).getText().toString());
        }
        sheet().dismiss();
        idle();
        return titles;
    }

    private Set<String> titles(String... ids) {
        Set<String> titles = new TreeSet<>();
        // Builds the same sorted title set from short alert ids, for comparing with what chooser
        // returns.
        for (String id : ids) titles.add(manager.getAlertById(id).getEvent());
        return titles;
    }

    private Polygon polygon(String... geocodes) {
        for (Polygon polygon : map.getPolygons()) {
            // Tags are compared as sets, so the geocode order given here does not matter.
            if (polygon.getTag().equals(new HashSet<>(Arrays.asList(geocodes)))) return polygon;
        }
        return null;
    }

    @Test
    public void marksDrawsAndOpensAlerts() throws Exception {
        // Alerts with no centre are skipped, and alerts sharing a centre add up, because each
        // marker's title is the count of alerts at its position.
        Map<LatLng, Integer> centres = new HashMap<>();
        for (AlertsResponse.Alert alert : manager.getMyAlerts()) {
            LatLng centre = manager.getAlertCenter(alert.getIdentifier());
            if (centre != null) centres.merge(centre, 1, Integer::sum);
        }
        Map<LatLng, Integer> markers = new HashMap<>();
        for (Marker marker : map.getMarkers()) markers.put(marker.getPosition(), Integer.valueOf(marker.getTitle()));
        assertEquals(centres, markers);

        // The flood's outline uses its image background colour and its fill the same colour at 0.3
        // alpha.
        int flood = ImageMapper.getAlertImageBackgroundColor(main, alert("vancouver-flood"));
        assertEquals(flood, polygon("5915022").getStrokeColor());
        assertEquals(ColorUtils.setColorAlpha(flood, 0.3f), polygon("5915022").getFillColor());
        // The Toronto polygon is outlined in the shared map-areas colour rather than any one
        // alert's colour.
        assertEquals(ContextCompat.getColor(main, R.color.alertMapAreasColor), polygon("3520005").getStrokeColor());
        Circle circle = map.getCircles().get(0);
        assertEquals(ImageMapper.getAlertImageBackgroundColor(main, alert("halifax-drinking-water")), circle.getStrokeColor());

        // A point inside one alert's area opens that alert directly, with no chooser.
        assertEquals("1004", tap(new LatLng(49.25, -123.15)));
        assertNull(sheet());

        // Heat covers all of Toronto, rainfall and wind parts of it; the last CAP loaded gives the
        // shared area's shape, so the point lies in all three.
        assertNull(tap(new LatLng(43.72, -79.40)));
        assertEquals(titles("1003", "1010", "1011"), chooser());

        // A first tap on the earthquake's cluster fits the areas of the alerts sharing its geocodes,
        // including the earthquake's own area keyed by both geocodes.
        LatLng epicentre = manager.getAlertCenter(alert("ottawa-earthquake").getIdentifier());
        // Expected view: the epicentre plus the bounds of Ottawa, Gatineau and the earthquake area
        // keyed by both geocodes joined by a space, fitted by a probe map at 1000 by 1000 with no
        // padding.
        LatLngBounds.Builder areas = LatLngBounds.builder().include(epicentre);
        for (String key : new String[]{"3506008", "2481017", "2481017 3506008"}) {
            areas.include(manager.getBounds(key).southwest).include(manager.getBounds(key).northeast);
        }
        GoogleMap probe = new GoogleMap(main.getWindow().getDecorView());
        probe.moveCamera(CameraUpdateFactory.newLatLngBounds(areas.build(), 1000, 1000, 0));
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(epicentre)) map.performMarkerClick(marker);
        }
        idle();
        // The map's target must match the probe's within 1e-6 degrees, and no activity or sheet
        // may open, so the first tap only moves the camera.
        assertEquals(probe.getCameraPosition().target.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(probe.getCameraPosition().target.longitude, map.getCameraPosition().target.longitude, 1e-6);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(sheet());
    }

    @Test
    public void hitsShapesByTheirBoundingBoxes() throws Exception {
        // Outside the flood polygon's outline, inside its bounding box.
        assertEquals("1004", tap(new LatLng(49.305, -123.03)));

        // 6000 m at 45 degrees lies about 4243 m north and 4243 m east, inside the circle's
        // bounding box, while 6000 m due north and 8000 m at 45 degrees both fall outside it.
        LatLng centre = map.getCircles().get(0).getCenter();
        assertEquals("1014", tap(centre));
        assertEquals("1014", tap(SphericalUtil.computeOffset(centre, 6000, 45)));
        assertNull(tap(SphericalUtil.computeOffset(centre, 8000, 45)));
        assertNull(tap(SphericalUtil.computeOffset(centre, 6000, 0)));
        assertNull(sheet());

        // North of every Ottawa and Gatineau polygon, inside the earthquake's epicentre image.
        assertNull(tap(new LatLng(45.9, -75.9)));
        assertEquals(titles("1001", "1002", "1005", "1008", "1009"), chooser());
    }

    /**
     * Sets the active network to connected or disconnected Wi-Fi and broadcasts the change so the
     * app reacts as it would on the device.
     */
    private void setConnected(boolean connected) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void radarChoiceComesBackWithTheScreenAndOutlastsARedraw() throws Exception {
        ((CompoundButton) fragment.getView().findViewById(R.id.radar_toggle)).performClick();
        // Turning the toggle on adds exactly one tile overlay.
        assertEquals(1, map.getTileOverlays().size());

        // A new activity comes back with the toggle checked and one overlay, so the radar choice
        // is kept between screens.
        openMapTab();
        CompoundButton toggle = fragment.getView().findViewById(R.id.radar_toggle);
        assertTrue(toggle.isChecked());
        assertEquals(1, map.getTileOverlays().size());
        // A disconnect and reconnect reload the alerts and redraw the map, and the overlay must
        // still be one and visible, not doubled.
        setConnected(false);
        setConnected(true);
        waitFor(() -> !manager.isLoadingAlerts && !map.getMarkers().isEmpty());
        idle();
        assertEquals(1, map.getTileOverlays().size());
        assertTrue(map.getTileOverlays().get(0).isVisible());

        // Turning it off hides the overlay, and the next screen starts unchecked with no overlay
        // at all.
        toggle.performClick();
        assertFalse(map.getTileOverlays().get(0).isVisible());
        openMapTab();
        assertFalse(((CompoundButton) fragment.getView().findViewById(R.id.radar_toggle)).isChecked());
        assertTrue(map.getTileOverlays().isEmpty());
    }

    @Test
    public void everyPieceOfAnAlertsSeparateAreasIsDrawnAndOpensIt() throws Exception {
        // The sample data, with the thunderstorm over Montreal too, apart from Ottawa and Gatineau.
        Path data = Files.createTempDirectory("data");
        Path sample = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(sample.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to);
            }
        }
        Path feed = data.resolve("mobile/v2/feed.json");
        JsonObject root = new JsonParser().parse(new String(Files.readAllBytes(feed), StandardCharsets.UTF_8)).getAsJsonObject();
        // Feed entry 1008 gets a third area with geocode 2466023.
        for (JsonElement entry : root.getAsJsonArray("entries")) {
            if (entry.getAsJsonObject().get("id").getAsString().equals("1008")) {
                entry.getAsJsonObject().getAsJsonArray("area").add(new JsonParser().parse("{\"geocode\":[\"2466023\"]}"));
            }
        }
        Files.write(feed, root.toString().getBytes(StandardCharsets.UTF_8));
        Path cap = data.resolve("caps/ottawa-gatineau-thunderstorm.json");
        root = new JsonParser().parse(new String(Files.readAllBytes(cap), StandardCharsets.UTF_8)).getAsJsonObject();
        // Each info block of the thunderstorm CAP gets a Montreal polygon with that geocode.
        for (JsonElement info : root.getAsJsonObject("alert").getAsJsonArray("info")) {
            info.getAsJsonObject().getAsJsonArray("area").add(new JsonParser().parse("{\"areaDesc\":\"Montreal\",\"polygon\":"
                    + "\"45.41,-73.96 45.51,-73.97 45.70,-73.62 45.70,-73.47 45.60,-73.49 45.47,-73.55 45.42,-73.65 45.41,-73.96\","
                    + "\"geocode\":[{\"value\":\"2466023\"}]}"));
        }
        Files.write(cap, root.toString().getBytes(StandardCharsets.UTF_8));
        // The server is restarted on the edited copy and AlertsManager is cleared so the next
        // openMapTab fetches the edited feed.
        server.stop();
        server = AlertServer.start(0, data.toFile());
        System.setProperty("alertable.server", server.url());
        ReflectionHelpers.setStaticField(AlertsManager.class, "instance", null);
        openMapTab();

        Set<String> areas = new HashSet<>(Arrays.asList("3506008", "2481017", "2466023"));
        // Two drawn polygons carry the full three-geocode tag, so separate pieces of one alert are
        // each drawn under the same key.
        assertEquals(2, map.getPolygons().stream().filter(p -> p.getTag().equals(areas)).count());
        // A point inside the Montreal piece opens alert 1008 directly.
        assertEquals("1008", tap(new LatLng(45.55, -73.70)));
    }
}
