/*
 * Checks that RemotePrefsManager.getFilterParams follows the type and category preferences saved
 * through PrefsManager. All enabled gives an empty map. Disabled types add their codes, and a
 * disabled category adds its own codes on top.
 */
package com.zalvovo.alertable.managers;

import com.zalvovo.alertable.adapters.FilterPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The filter map sent with the preferences lists the codes of every blocked type or category. */
@RunWith(RobolectricTestRunner.class)
public class RemotePrefsManagerTest {

    @Test
    public void filterParamsHoldCodesOfDisabledTypesAndCategories() {
        // Clearing the static instance keeps a PrefsManager left from an earlier test from being
        // reused here.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        PrefsManager prefs = PrefsManager.getInstance();
        RemotePrefsManager remote = RemotePrefsManager.getInstance();
        List<FilterPreference> categories = prefs.getFilterCategoryPreferences();
        // Everything is enabled and saved first, so the baseline is a filter map with no keys.
        for (FilterPreference category : categories) category.enabled = true;
        prefs.saveFilterCategoryPreferences(categories);
        List<FilterPreference> types = prefs.getAllFilterTypePreferences();
        for (FilterPreference type : types) type.enabled = true;
        prefs.saveFilterTypePreferences(types);
        assertTrue(remote.getFilterParams().isEmpty());

        // Fog adds one key with value 1. Other_weather adds as many keys as its entry under
        // weather in filterTypes lists, windchill and blizzard among them, so the size is 1 plus
        // that length.
        for (FilterPreference type : types) type.enabled = !type.code.equals("fog") && !type.code.equals("other_weather");
        prefs.saveFilterTypePreferences(types);
        Map<String, Integer> filter = remote.getFilterParams();
        assertEquals(Integer.valueOf(1), filter.get("fog"));
        assertTrue(filter.containsKey("windchill") && filter.containsKey("blizzard"));
        assertEquals(1 + PrefsManager.filterTypes.get("weather").get("other_weather").length, filter.size());

        // The types stay saved with fog and other_weather off. Turning health off adds its two
        // codes, so the count becomes 3 plus the other_weather length.
        for (FilterPreference category : categories) category.enabled = !category.code.equals("health");
        prefs.saveFilterCategoryPreferences(categories);
        filter = remote.getFilterParams();
        assertTrue(filter.containsKey("airquality") && filter.containsKey("drinkingwate") && filter.containsKey("fog"));
        assertEquals(3 + PrefsManager.filterTypes.get("weather").get("other_weather").length, filter.size());
    }
}
