/*
 * Brings stored alert-filter preferences up to date. When "filter_categories" is absent,
 * initializePreferences first migrates the older category string into per-type enabled flags. It
 * then seeds "all_filter_types" from the three type maps if that key is missing, and reconciles
 * the stored type list and the raw "filter_type_preferences" string against the current type
 * preferences. Last, it marks every filter category enabled. The get*Types methods build fresh
 * maps from a group key to the codes it covers; only their keys are used here.
 */
package com.zalvovo.alertable.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.google.android.gms.common.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PrefsInitializer {

    public static void initializePreferences() {
        PrefsManager prefsManager = PrefsManager.getInstance();
        // Several keys below are read and written directly in this file.
        SharedPreferences sharedPreferences = AlertableApp.getInstance().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);


        // Migrate old category preferences to type preferences
        if (!sharedPreferences.contains("filter_categories")) {
            // Comma-separated old categories, or null when never saved, which sends every category
            // to the else branch.
            String oldPrefs = sharedPreferences.getString("filter_category_preferences", null);
            List<FilterPreference> categories = prefsManager.getAllFilterTypePreferences();
            HashMap<String, String[]> weatherTypes = getWeatherTypes();
            Set<String> weatherKeys = weatherTypes.keySet();
            for (int i = 0; i < categories.size(); i++) {
                FilterPreference category = categories.get(i);
                if (oldPrefs != null) {
                    List<String> oldPrefList = Arrays.asList(oldPrefs.split(","));
                    if (oldPrefList.size() > 0) {
                        // Example: an old list "earthquake,airquality" lacks "weather", so a
                        // category keyed "fog" is disabled, "airquality" enabled and
                        // "drinkingwate" disabled.
                        if (!oldPrefList.contains("weather") && weatherKeys.contains(category.code)) {
                            // Weather types stay enabled only if weather was enabled
                            category.enabled = false;
                        }
                        if (category.code.equals("drinkingwate")) {
                            category.enabled = oldPrefList.contains("drinkingwate");
                        }
                        if (category.code.equals("airquality")) {
                            category.enabled = oldPrefList.contains("airquality");
                        }
                    }
                } else {
                    // If category is a weather category or air quality, follow the weather filter;
                    // otherwise enable it
                    category.enabled = !weatherKeys.contains(category.code) && !category.code.equals("airquality") || prefsManager.getWeatherFilter();
                }
                categories.set(i, category);
            }
            prefsManager.saveFilterTypePreferences(categories);
        }



        // Fill in missing all_filter_types
        if (!sharedPreferences.contains("all_filter_types")) {
            List<String> alertTypes = new ArrayList<>();
            // HashMap key order is unspecified, so the stored order varies; weather contributes
            // group keys such as "other_weather", not the codes inside them.
            alertTypes.addAll(getHealthTypes().keySet());
            alertTypes.addAll(getNaturalTypes().keySet());
            alertTypes.addAll(getWeatherTypes().keySet());
            prefsManager.saveAllFilterTypes(alertTypes.toArray(new String[alertTypes.size()]));
        }


        // Sync stored filter types with the current type preferences
        List<FilterPreference> types = prefsManager.getAllFilterTypePreferences();
        String[] allTypes = prefsManager.getAllFilterTypes();

        List<String> newAllTypes = new ArrayList<>(Arrays.asList(allTypes));
        String prefString = sharedPreferences.getString("filter_type_preferences", null);
        // "" + prefString turns null into the text "null", so an unset preference string yields
        // the list ["null"].
        List<String> newPrefs = new ArrayList<>(Arrays.asList((("" + prefString).split(","))));
        // If a preference type is missing from the stored types, add it
        for (FilterPreference type : types) {
            // A current type missing from the stored list is appended to both the preference list
            // and the full type list.
            if (!ArrayUtils.contains(allTypes, type.code)) {
                newPrefs.add(type.code);
                newAllTypes.add(type.code);
            }
        }

        // If a stored type is no longer in the preferences, remove it
        for (String oldType : allTypes) {
            boolean contains = false;
            for (FilterPreference type : types) {
                if (type.code.equals(oldType)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                newPrefs.remove(oldType);
                newAllTypes.remove(oldType);
            }
        }

        // Joined back as text, e.g. ["fog", "wind"] becomes "fog,wind".
        String result = TextUtils.join(",", newPrefs);
        sharedPreferences.edit().putString("filter_type_preferences", result).apply();
        prefsManager.saveAllFilterTypes(newAllTypes.toArray(new String[newAllTypes.size()]));


        // Enable all filter categories
        List<FilterPreference> typeCategories = prefsManager.getFilterCategoryPreferences();
        for (FilterPreference category : typeCategories) {
            category.enabled = true;
        }
        prefsManager.saveFilterCategoryPreferences(typeCategories);
    }

    public static HashMap<String, String[]> getHealthTypes() {
        String[] airquality = new String[]{"airquality"};
        String[] drinkingwater = new String[]{"drinkingwate"};
        HashMap<String, String[]> healthTypes = new HashMap<>();
        healthTypes.put("airquality", airquality);
        healthTypes.put("drinkingwate", drinkingwater);
        return healthTypes;
    }

    public static HashMap<String, String[]> getNaturalTypes() {
        String[] earthquake = new String[]{"earthquake"};
        HashMap<String, String[]> naturalTypes = new HashMap<>();
        naturalTypes.put("earthquake", earthquake);
        return naturalTypes;
    }

    /**
     * "other_weather" groups many codes under one key, including "weather"; lookups in this file
     * check keys only, so those inner codes never match.
     */
    public static HashMap<String, String[]> getWeatherTypes() {
        String[] fog = new String[]{"fog"};
        String[] frost = new String[]{"frost"};
        String[] heat = new String[]{"heat"};
        String[] rainfall = new String[]{"rainfall"};
        String[] thunderstorm = new String[]{"thunderstorm"};
        String[] wind = new String[]{"wind"};
        String[] otherWeatherAlerts = new String[]{"ice", "icepressure", "rpdcloselead", "spclice"
                , "freezngspray", "blizzard", "blowingsnow", "freezedrzl"
                , "freezerain", "snowfall", "snowsquall", "winterstorm", "arcticout"
                , "coldwave", "cold", "flashfreeze", "windchill", "duststorm", "hurricane"
                , "tropstorm", "heatwave", "heathumidity", "storm", "stormsurge", "galewind"
                , "hurricfrcwnd", "squall", "stormfrcwnd", "strongwind", "weather"};
        HashMap<String, String[]> weatherTypes = new HashMap<>();
        weatherTypes.put("fog", fog);
        weatherTypes.put("frost", frost);
        weatherTypes.put("heat", heat);
        weatherTypes.put("rainfall", rainfall);
        weatherTypes.put("thunderstorm", thunderstorm);
        weatherTypes.put("wind", wind);
        weatherTypes.put("other_weather", otherWeatherAlerts);
        return weatherTypes;
    }

}
