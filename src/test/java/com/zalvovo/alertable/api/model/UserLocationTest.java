/*
 * Tests two UserLocation rules: polygon annotations depend on the location's types, whatever their
 * case, and equality and hash codes use only the name and the geocode list. withTypes builds an
 * Ottawa location with geocode 3506008 and replaces its types.
 */
package com.zalvovo.alertable.api.model;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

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
        // Upper-case type names still count, so the type check ignores case.
        assertTrue(withTypes("POLITICAL", "LOCALITY").showPolygonAnnotations());
        // Point and street-address types give false, so only area-like types turn polygons on.
        assertFalse(withTypes("pointLocation").showPolygonAnnotations());
        assertFalse(withTypes("STREET_ADDRESS").showPolygonAnnotations());
    }

    @Test
    public void equalByNameAndGeocodes() {
        UserLocation a = withTypes("locality");
        UserLocation b = withTypes("pointLocation");
        // Title and types both differ from a, yet the two are equal with equal hashes, so neither
        // field takes part.
        b.title = "Location in Ottawa";
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Same name with a different geocode list is unequal, so geocodes do take part.
        assertNotEquals(a, new UserLocation("Ottawa", Collections.singletonList("35")));
    }
}
