/*
 * Checks how PrefsInitializer turns old preference values into per-type filter choices. setUp
 * resets the PrefsManager singleton and clears the preferences file. Each test then writes old
 * values, runs initializePreferences and reads back the sorted codes of disabled types. The same
 * eight types are expected to be disabled whether they come from an old category string or from
 * the weather filter being off.
 */
package com.zalvovo.alertable.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovo.alertable.adapters.FilterPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrefsInitializerTest {

    private SharedPreferences stored;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        stored = RuntimeEnvironment.getApplication().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the cleared state is in place before initialization
        // reads it.
        stored.edit().clear().commit();
    }

    private static List<String> disabledTypes() {
        List<String> disabled = new ArrayList<>();
        for (FilterPreference type : PrefsManager.getInstance().getAllFilterTypePreferences()) {
            if (!type.enabled) disabled.add(type.code);
        }
        // Sorted so the assertions don't depend on the order in which types are stored.
        Collections.sort(disabled);
        return disabled;
    }

    @Test
    public void oldCategoryChoicesBecomeTypeChoices() {
        // Weather off, drinking water on, air quality off.
        stored.edit().putString("filter_category_preferences", "drinkingwate").commit();
        PrefsInitializer.initializePreferences();
        assertEquals(Arrays.asList("airquality", "fog", "frost", "heat", "other_weather", "rainfall", "thunderstorm", "wind"), disabledTypes());

        // Later runs keep the migrated choices.
        PrefsInitializer.initializePreferences();
        // A second run with the old value still stored leaves the same eight types disabled, so
        // the migration doesn't compound.
        assertEquals(8, disabledTypes().size());
    }

    @Test
    public void withoutOldChoicesTheWeatherFilterDecides() {
        // Without an old category string, turning the weather switch off is expected to disable
        // the weather-related types.
        PrefsManager.getInstance().saveWeatherFilter(false);
        PrefsInitializer.initializePreferences();
        assertEquals(Arrays.asList("airquality", "fog", "frost", "heat", "other_weather", "rainfall", "thunderstorm", "wind"), disabledTypes());

        stored.edit().clear().commit();
        PrefsInitializer.initializePreferences();
        // Once every stored value is cleared, no type is expected to be disabled.
        assertEquals(Collections.emptyList(), disabledTypes());
    }
}
