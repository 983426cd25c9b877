/*
 * Looks up places in LocationsDbManager by exact geocode and by name search. Geocode lookup
 * returns name, subtitle, scale and code, or null when the code is only a prefix of a stored one.
 * Name search ignores case and accents and covers French names.
 */
package com.zalvovo.alertable.managers;

import com.zalvovo.alertable.model.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LocationsDbManagerTest {

    @Test
    public void findsPlacesByGeocodeAndByAccentFoldedName() {
        Location ottawa = LocationsDbManager.getInstance().getLocationsByGeocode("3506008");
        assertEquals("Ottawa Ontario, Canada CSD 3506008", ottawa.getName() + " " + ottawa.getSubTitle() + " " + ottawa.getScale() + " " + ottawa.getCode());
        assertEquals("PT", LocationsDbManager.getInstance().getLocationsByGeocode("24").getScale());
        // 350600 is a prefix of 3506008 yet finds nothing, so lookup is exact.
        assertNull(LocationsDbManager.getInstance().getLocationsByGeocode("350600"));

        // The uppercase, accented query still puts 2466023 first.
        List<Location> found = LocationsDbManager.getInstance().getLocations("MONTRÉ");
        assertEquals("2466023", found.get(0).getCode());
        // French names count too: "Nouvelle-Écosse" is Nova Scotia.
        assertEquals("12", LocationsDbManager.getInstance().getLocations("ecosse").get(0).getCode());
    }
}
