package com.zalvovo.alertable.api.model;

import com.zalvovo.alertable.model.Location;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class UserLocationTest {

    private static UserLocation withTypes(String... types) {
        UserLocation location = new UserLocation("Ottawa", Collections.singletonList("3506008"));
        location.types = Arrays.asList(types);
        return location;
    }

    @Test
    public void polygonsForAreaTypesInAnyCaseNotForPoints() {
        assertTrue(withTypes("locality").showPolygonAnnotations());
        assertTrue(withTypes("POLITICAL", "LOCALITY").showPolygonAnnotations());
        assertFalse(withTypes("pointLocation").showPolygonAnnotations());
        assertFalse(withTypes("STREET_ADDRESS").showPolygonAnnotations());
    }

    @Test
    public void equalByNameAndGeocodes() {
        UserLocation a = withTypes("locality");
        UserLocation b = withTypes("pointLocation");
        b.title = "Location in Ottawa";
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new UserLocation("Ottawa", Collections.singletonList("35")));
    }

    @Test
    public void jsonKeepsEveryField() {
        UserLocation location = UserLocation.fromLocation(
                new Location("Ottawa", "Ontario, Canada", "locality", "3506008 35", "CSD"), Locale.ENGLISH);
        location.label = "Home";
        location.setPolygons(Collections.singletonList("45.0,-75.0 45.5,-75.0 45.5,-75.5"));
        List<UserLocation> read = UserLocation.fromJson(UserLocation.asJson(Collections.singletonList(location)));
        UserLocation copy = read.get(0);
        assertEquals(location, copy);
        assertEquals("Ottawa", copy.title);
        assertEquals("Ontario, Canada", copy.subTitle);
        assertEquals("Home", copy.label);
        assertEquals("NONE", copy.templateLabel);
        assertEquals(Arrays.asList("3506008", "35"), copy.getGeocodes());
        assertEquals(1, copy.getPolygons().size());
        assertTrue(UserLocation.fromJson("[]").isEmpty());
    }
}
