/*
 * Tests how CapResponse JSON is read and how a CAP picks the info block an alert should show.
 * Moshi is built with the same two adapter factories for every parse, so CapArea can read polygons
 * and geocodes in either shape. setUp resets the PrefsManager singleton and saves geocode 3506008
 * as the user's, and block choice depends on that saved value. info writes one block's JSON, and
 * choose wraps the blocks into a CAP, parses an alert that has only a state, and returns what
 * getInfo picks for it.
 */
package com.zalvovo.alertable.api.model;

import com.squareup.moshi.Moshi;
import com.zalvovo.alertable.api.PolygonStringArrayFactory;
import com.zalvovo.alertable.api.SingleToArray;
import com.zalvovo.alertable.managers.PrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CapResponseTest {

    /**
     * Without these factories, a polygon written as one string or a geocode written as one object
     * would not parse into the lists that the second test reads.
     */
    private final Moshi moshi = new Moshi.Builder().add(new PolygonStringArrayFactory()).add(SingleToArray.Adapter.FACTORY).build();

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new one, so the geocode saved
        // next is the only one this test relies on.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        PrefsManager.getInstance().saveGeocodes(Arrays.asList(3506008));
    }

    /**
     * The geocode doubles as areaDesc so the chosen block can be identified, and expiry is now
     * plus the given hours, so 0 gives a block that expires at once.
     */
    private static String info(String language, String geocode, long expiresInHours) {
        return "{\"language\":\"" + language + "\",\"expires\":\"" + Instant.now().plusSeconds(expiresInHours * 3600)
                + "\",\"area\":[{\"areaDesc\":\"" + geocode + "\",\"geocode\":[{\"value\":\"" + geocode + "\"}]}]}";
    }

    private CapResponse.CapInfo choose(String state, String... infos) throws IOException {
        // The alert JSON holds only a state, so getInfo can choose only from the state and from
        // each block's area, language and expiry.
        CapResponse cap = moshi.adapter(CapResponse.class).fromJson("{\"alert\":{\"info\":[" + String.join(",", infos) + "]}}");
        AlertsResponse.Alert alert = moshi.adapter(AlertsResponse.Alert.class).fromJson("{\"state\":\"" + state + "\"}");
        return cap.alert.getInfo(alert);
    }

    @Test
    public void picksTheBlockForTheUsersAreaAndLanguage() throws IOException {
        // Traced cases: a lone block is returned even outside the user's area; geocode 35, which
        // begins the saved 3506008, beats 5915022; for the same area en-CA beats fr-CA; with
        // neither language es, the first block listed, is kept; with no matching area the first
        // block, fr-CA, is kept.
        assertEquals("5915022", choose("active", info("fr-CA", "5915022", 6)).area.get(0).areaDesc);
        assertEquals("35", choose("active", info("en-CA", "5915022", 6), info("en-CA", "35", 6)).area.get(0).areaDesc);
        assertEquals("en-CA", choose("active", info("fr-CA", "3506008", 6), info("en-CA", "3506008", 6)).language);
        assertEquals("es", choose("active", info("es", "3506008", 6), info("de", "3506008", 6)).language);
        assertEquals("fr-CA", choose("active", info("fr-CA", "5915022", 6), info("en-CA", "4806016", 6)).language);
        // An ended alert skips a block that still runs for hours.
        assertEquals("fr-CA", choose("ended", info("en-CA", "3506008", 6), info("fr-CA", "3506008", 0)).language);
    }

    @Test
    public void readsPolygonArraysAndSingleObjectsWithoutTouchingOtherFields() throws IOException {
        CapResponse.CapArea area = moshi.adapter(CapResponse.CapArea.class).fromJson(
                "{\"areaDesc\":\"Ottawa\",\"polygon\":[\"45,-75 46,-75 46,-76\",\"44,-75 45,-76 44,-76\"],\"geocode\":{\"value\":\"3506008\"}}");
        assertEquals(Arrays.asList("45,-75 46,-75 46,-76", "44,-75 45,-76 44,-76"), area.getPolygonArray());
        assertEquals("3506008", area.getGeocodes().get(0).value);
        assertEquals("Ottawa", area.areaDesc);

        // One string holding two shapes joined by '#' gives two polygons, and a geocode array
        // gives one entry per object.
        area = moshi.adapter(CapResponse.CapArea.class).fromJson("{\"polygon\":\"45,-75 46,-75#1,1 2,2\",\"geocode\":[{\"value\":\"35\"},{\"value\":\"24\"}]}");
        assertEquals(2, area.getPolygonArray().size());
        assertEquals(2, area.getGeocodes().size());
    }

    @Test
    public void aCapWithoutInfoAndAHeadlineEndingInTheMagnitude() throws IOException {
        CapResponse cap = moshi.adapter(CapResponse.class).fromJson("{\"alert\":{}}");
        // With no info array, getInfo returns null and does not throw, even for an alert with no
        // fields.
        assertNull(cap.alert.getInfo(moshi.adapter(AlertsResponse.Alert.class).fromJson("{}")));

        CapResponse.CapInfo quake = moshi.adapter(CapResponse.CapInfo.class).fromJson("{\"headline\":\"Earthquake near Ottawa M=4.5\"}");
        // The headline ends in M=4.5, and getDistance reads it as exactly 100000; the delta of 0
        // allows no rounding.
        assertEquals(100000, quake.getDistance(), 0);
    }
}
