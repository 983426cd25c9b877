/*
 * Tests AlertsManager's filtering, naming, geocode matching and event-code correction, using
 * alerts built from JSON text. setUp resets PrefsManager so saved geocodes and filters start fresh
 * for each test. The helpers write alert and area JSON and parse it with Moshi, with send times
 * relative to now. The list test injects alerts through the private allAlerts field and calls
 * updateFilteredLists before reading the three lists, so sorting and filtering run without a
 * server.
 */
package com.zalvovo.alertable.managers;

import com.squareup.moshi.Moshi;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.model.AlertsResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlertsManagerTest {

    private PrefsManager prefs;
    /**
     * JUnit creates a new test instance for each test, so each test gets its own manager.
     */
    private final AlertsManager manager = new AlertsManager();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        prefs = PrefsManager.getInstance();
    }

    public static AlertsResponse.Alert parse(String json) throws IOException {
        return new Moshi.Builder().build().adapter(AlertsResponse.Alert.class).fromJson(json);
    }

    /**
     * type_en is "ended" for ended alerts and "alert" otherwise. sent is now minus minutesAgo; for
     * example, 60 gives an ISO-8601 time one hour back.
     */
    private static AlertsResponse.Alert alert(String id, String code, String event, String level, String state, long minutesAgo, String areas) throws IOException {
        return parse("{\"id\":\"" + id + "\",\"code\":\"" + code + "\",\"event_en\":\"" + event + "\",\"level\":\"" + level
                + "\",\"state\":\"" + state + "\",\"type_en\":\"" + (state.equals("ended") ? "ended" : "alert")
                + "\",\"sent\":\"" + Instant.now().minusSeconds(minutesAgo * 60) + "\",\"area\":" + areas + "}");
    }

    /**
     * area("Ottawa", "3506008") gives [{"name_en":"Ottawa","geocode":["3506008"]}]: one area whose
     * geocode list holds every code passed.
     */
    private static String area(String name, String... geocodes) {
        return "[{\"name_en\":\"" + name + "\",\"geocode\":[\"" + String.join("\",\"", geocodes) + "\"]}]";
    }

    private static List<String> ids(List<AlertsResponse.Alert> alerts) {
        List<String> ids = new ArrayList<>();
        for (AlertsResponse.Alert alert : alerts) ids.add(alert.getId());
        return ids;
    }

    @Test
    public void keepsTheUsersAlertsInThreeSortedLists() throws IOException {
        prefs.saveGeocodes(Arrays.asList(3506008));
        List<FilterPreference> types = prefs.getAllFilterTypePreferences();
        // Every type is enabled except fog, so the fog alert below (code other, event Fog) is
        // expected to be dropped once its code is corrected to fog.
        for (FilterPreference type : types) type.enabled = !type.code.equals("fog");
        prefs.saveFilterTypePreferences(types);
        // Injected by reflection so updateFilteredLists works on a fixed list. Here sys sits in
        // area 00, away is in a non-matching area, and stale ended thirty hours ago.
        ReflectionHelpers.setField(manager, "allAlerts", Arrays.asList(
                alert("old", "tornado", "Tornado", "critical", "active", 60, area("Ontario", "35")),
                alert("adv", "rainfall", "Rainfall", "advisory", "active", 1, area("Ottawa", "3506008")),
                alert("new", "tornado", "Tornado", "critical", "active", 5, area("Ottawa", "3506008")),
                alert("test", "testmessage", "Test", "advisory", "ended", 1, area("Ottawa", "3506008")),
                alert("endedAdv", "wind", "Wind", "advisory", "ended", 120, area("Ottawa", "3506008")),
                alert("stale", "fire", "Fire", "critical", "ended", 30 * 60, area("Ottawa", "3506008")),
                alert("away", "flood", "Flood", "critical", "active", 5, area("Vancouver", "5915022")),
                alert("fog", "other", "Fog", "advisory", "active", 5, area("Ottawa", "3506008")),
                alert("sys", "admin", "System", "information", "active", 30, area("Canada", "00"))));

        manager.updateFilteredLists();
        assertEquals(Arrays.asList("sys"), ids(manager.getMyAdminMessages()));
        // Expected order puts critical before advisory and, among critical alerts, newer first:
        // new at 5 min, then old at 60 min. old matches because its area 35 is a prefix of the
        // saved geocode. away, fog and stale are absent.
        assertEquals(Arrays.asList("new", "old", "adv"), ids(manager.getMyActiveAlerts()));
        // Only the two recently ended alerts are expected in the inactive list; stale is not.
        assertEquals(Arrays.asList("endedAdv", "test"), ids(manager.getMyInactiveAlerts()));

        // With advisories off, the information-level system message and both ended advisories are
        // expected to disappear as well, leaving the two critical alerts.
        prefs.saveAdvisoriesFilter(false);
        manager.updateFilteredLists();
        assertEquals(Collections.emptyList(), ids(manager.getMyAdminMessages()));
        assertEquals(Arrays.asList("new", "old"), ids(manager.getMyActiveAlerts()));
        assertEquals(Collections.emptyList(), ids(manager.getMyInactiveAlerts()));
    }

    @Test
    public void namesTheAlertAfterTheUsersPlaces() throws IOException {
        prefs.saveGeocodes(Arrays.asList(3506008));
        // With one matching area, the name comes from the user's place, "Ottawa, Ontario", not
        // from the alert's area name.
        assertEquals("Ottawa, Ontario", manager.getAlertLocationName(alert("a", "tornado", "Tornado", "critical", "active", 1, area("City of Ottawa", "3506008"))));

        prefs.saveGeocodes(Arrays.asList(3506008, 3520005));
        String twoAreas = "[{\"name_en\":\"Ottawa\",\"name_fr\":\"Ottawa\",\"geocode\":[\"3506008\"]},{\"name_en\":\"Toronto\",\"name_fr\":\"Toronto\",\"geocode\":[\"3520005\"]}]";
        // Two areas that match two saved places produce province-wide wording.
        assertEquals("Parts of Ontario", manager.getAlertLocationName(alert("b", "wind", "Wind", "advisory", "active", 1, twoAreas)));
        // An alert with only French event text is expected to get the French wording.
        assertEquals("Certaines parties de l'Ontario", manager.getAlertLocationName(parse("{\"code\":\"wind\",\"event_fr\":\"Vent\",\"area\":" + twoAreas + "}")));

        prefs.saveGeocodes(Arrays.asList(3506008, 2481017));
        // Here a single area holds both saved geocodes and its name reads "15 km NW of Ottawa";
        // the expected result is "Near Ottawa, ON".
        assertEquals("Near Ottawa, ON", manager.getAlertLocationName(alert("c", "earthquake", "Earthquake", "advisory", "active", 1,
                area("15 km NW of Ottawa", "3506008", "2481017"))));
    }

    @Test
    public void geocodesMatchByPrefixEitherWay() throws IOException {
        // A match needs one code to be a prefix of the other: area 35 matches 3506008, and 3506008
        // matches user 35. The "none" entry doesn't stop the match, and 00 matches any geocode.
        assertTrue(manager.geocodeMatches(alert("a", "fire", "Fire", "advisory", "active", 1, area("x", "none", "35")), "3506008"));
        assertTrue(manager.geocodeMatches(alert("b", "fire", "Fire", "advisory", "active", 1, area("x", "3506008")), "35"));
        assertTrue(manager.geocodeMatches(alert("c", "fire", "Fire", "advisory", "active", 1, area("x", "00")), "5915022"));
        // 3520005 and 3506008 share 35, but neither is a prefix of the other, so there is no
        // match. An alert with no area never matches.
        assertFalse(manager.geocodeMatches(alert("d", "fire", "Fire", "advisory", "active", 1, area("x", "3520005", "none")), "3506008"));
        assertFalse(manager.geocodeMatches(parse("{\"code\":\"fire\"}"), "3506008"));
    }

    @Test
    public void correctsGenericEventCodes() {
        // The generic codes other, weather and temperature are replaced using the event text in
        // English or French, and the code is compared ignoring case.
        assertEquals("fog", AlertsManager.correctEventCode("other", "Fog"));
        assertEquals("fog", AlertsManager.correctEventCode("OTHER", "brouillard"));
        assertEquals("cold", AlertsManager.correctEventCode("weather", "Extreme Cold"));
        assertEquals("heat", AlertsManager.correctEventCode("temperature", "chaleur"));
        // Unrecognised text or a null event keeps the given code; a null code becomes other.
        assertEquals("weather", AlertsManager.correctEventCode("weather", "Rain"));
        assertEquals("other", AlertsManager.correctEventCode("other", "Smoke"));
        assertEquals("fire", AlertsManager.correctEventCode("fire", null));
        assertEquals("other", AlertsManager.correctEventCode(null, "Fog"));
    }
}
