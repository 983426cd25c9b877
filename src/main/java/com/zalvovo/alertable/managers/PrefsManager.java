/*
 * Keeps the app's settings in the private "my_preferences" SharedPreferences store as typed
 * save/get pairs, and every write goes through apply(). Lists are stored as comma-joined strings,
 * user locations and advisory responses as JSON. The constructor also parses the filter config and
 * filter label JSON from Globals into the static maps filterCategories, filterTypes and
 * filterLabels. The filter preference getters walk those maps and mark each code enabled or not
 * from a stored comma-joined list, treating an absent list as first run with everything on.
 * Because the maps are static, any instance's constructor refills the same maps for all callers.
 */
package com.zalvovo.alertable.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.model.Location;
import com.zalvovo.alertable.utils.RoamingHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefsManager {
    // Filter preference options
    public static final String PREF_ALL_FILTER_TYPES = "all_filter_types";
    public static final String PREF_FILTER_CATEGORY_PREFERNCES = "filter_category_preferences";
    /**
     * Holds one flat comma-joined list of enabled filter type codes shared by every category,
     * written by saveFilterTypePreferences and read by both type preference getters.
     */
    public static final String PREF_FILTER_TYPE_PREFERNCES = "filter_type_preferences";
    /**
     * Holds the comma-joined list of enabled category codes; its absence, not its emptiness, is
     * what marks a first run.
     */
    public static final String PREF_FILTER_CATEGORIES = "filter_categories";
    private static final String PREF_EXPANDED_CATEGORY = "expanded_category";

    // Preferences
    private static final String PREF_USER_LOCATIONS = "user_locations";

    /**
     * Comma-joined integer geocodes, written by saveGeocodes (also via setUserLocations) and used
     * by getUserLocations to rebuild locations when no JSON is stored.
     */
    private static final String PREF_GEOCODES = "geocodes";
    /**
     * Separate comma-joined geocode list written only by saveLocationGeocodes, where an empty
     * string stands for no geocodes.
     */
    private static final String PREF_LOCATION_GEOCODES = "location_geocodes"; // location geocodes
    private static final String PREF_ADVISORIES = "advisories";
    private static final String PREF_WEATHER_FILTER = "weather_filter";

    private static final String PREF_FOLLOW_ME = "follow_me";
    private static final String PREF_STAY_CONNECTED = "stay_connected";

    private static final String PREF_SAVE_PENDING = "save_pending";
    private static final String PREF_CLEAR_FOLLOW_ME_PENDING = "clear_follow_me_pending";

    private static final String PREF_PRIORITY_SOUND = "priority_sound";

    private static final String PREF_SEEN_BACKGROUND_PROMPT = "has_seen_background_prompt";

    private static final String PREF_ONBOARDING_COMPLETE = "onboarding_complete";
    private static final String PREF_IS_REGISTERED = "is_registered";
    private static final String LAST_BACKGROUND_SYNC_INTERVAL = "last_background_sync_interval";

    private static final String PREF_BACKGROUND_DATA_ENABLED = "background_data_enabled";
    private static final String PREF_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String PREF_SEEN_NOTIFICATION_PROMPT = "has_seen_notification_prompt";

    private static final String COUNT_SIGNIFICANT_INTERACTIONS = "significant_interaction";
    private static final String COUNT_REVIEW_PROMPTS = "count_review_prompts";

    private static final String WPA_ALERT = "wpa_alert";

    private static final String LAST_RECORDED_LOCATION_LAT = "last_recorded_location_lat";
    private static final String LAST_RECORDED_LOCATION_LNG = "last_recorded_location_lng";

    private static final String LAST_SAVED_LOCATION_LAT = "last_saved_location_lat";
    private static final String LAST_SAVED_LOCATION_LNG = "last_saved_location_lng";

    private static final String PREF_ADVISORY_SOUND = "advisory_sound";
    private static final String PREF_DETAILS_RADAR_VISIBLE = "details_radar_visible";
    private static final String PREF_RADAR_VISIBLE = "radar_visible";

    private static final String PREF_ROAMING_NOTIFICATION_SHOWN = "roaming_notification_shown";
    private static final String PREF_LAST_LOCATION_DATA_UPDATE_NUMBER = "last_location_data_update_number";
    private static final String PREF_ALERT_NOTIFICATION_INDEX = "alert_notification_index";

    // Tracks advisory setting responses
    private static final String ADVISORY_SETTING_RESPONSES = "advisory_setting_responses";

    /**
     * Category names from the filter config; every value is an empty array, so only the key set is
     * read.
     */
    public static Map<String, String[]> filterCategories = new HashMap<>();
    /**
     * Category to filter type to the event codes that filter type covers, as listed in the filter
     * config.
     */
    public static Map<String, Map<String, String[]>> filterTypes = new HashMap<>();
    /**
     * Language key to a map of filter type to display label, from the filter label config.
     */
    public static Map<String, Map<String, String>> filterLabels = new HashMap<>();

    SharedPreferences preferences;
    private static PrefsManager instance;

    /**
     * Builds the shared instance on first call, which reads the app context and parses the filter
     * configs, so AlertableApp must already be set up by then.
     */
    public static PrefsManager getInstance() {
        if (instance == null) instance = new PrefsManager();
        return instance;
    }

    public static Map<String, Boolean> advisorySettingResponses = new HashMap<>();

    /**
     * Construction parses the filter JSON, so each new instance puts its parsed entries into the
     * static maps again.
     */
    public PrefsManager() {
        preferences = AlertableApp.getInstance().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        setupFilterOptions();
    }

    /**
     * Expects the filter config as an object keyed by category, each holding an object keyed by
     * filter type whose values are arrays of event code strings. For example {"a":{"t":["x","y"]}}
     * yields filterCategories {"a":[]} and filterTypes {"a":{"t":["x","y"]}}. A JSONException
     * stops parsing where it occurs, leaving the maps filled only up to that point, and the label
     * config is parsed only if the first config parses fully.
     */
    private void setupFilterOptions() {
        try {
            // Setup filter categories to filter type map
            JSONObject json = new JSONObject(Globals.getFilterConfig());
            // Loop through categories
            JSONArray filterCategoriesJSONArray = json.names();
            for (int i=0; i<filterCategoriesJSONArray.length(); i++) {
                String category = filterCategoriesJSONArray.getString(i);
                // An empty array marks the category as present; the filter types of the category
                // are kept in filterTypes, not here.
                filterCategories.put(category, new String[0]);
                JSONObject filterCategory = json.getJSONObject(category);
                JSONArray filterTypesJSONArray = filterCategory.names();
                Map<String, String[]> filterTypesMap = new HashMap<>();
                for (int j=0; j<filterTypesJSONArray.length(); j++) {
                    String filterType = filterTypesJSONArray.getString(j);
                    JSONArray filterCodesJSONArray = filterCategory.getJSONArray(filterType);
                    List<String> filterCodeList = new ArrayList<>();
                    for (int k=0; k<filterCodesJSONArray.length(); k++) {
                        filterCodeList.add(filterCodesJSONArray.getString(k));
                    }
                    // Stores the codes as an array in config order, which
                    // getFilterTypeForEventCode wraps in a list for the contains check.
                    filterTypesMap.put(filterType, filterCodeList.toArray(new String[0]));
                }
                filterTypes.put(category, filterTypesMap);
            }

            // Setup filter labels
            json = new JSONObject(Globals.getFilterLabelConfig());
            // Loop through languages
            JSONArray languages = json.names();
            for (int i=0; i<languages.length(); i++) {
                String language = languages.getString(i);
                JSONObject languageFilterLabels = json.getJSONObject(language);
                Map<String, String> filterTypeLabelMap = new HashMap<>();
                // This local list of label keys hides the static filterTypes field for the rest of
                // the loop body.
                JSONArray filterTypes = languageFilterLabels.names();
                for (int j=0; j<filterTypes.length(); j++) {
                    String filterType = filterTypes.getString(j);
                    filterTypeLabelMap.put(filterType, languageFilterLabels.getString(filterType));
                }
                filterLabels.put(language, filterTypeLabelMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the "en" entry for languages not in the label config, and returns null if "en"
     * is missing as well.
     */
    public static Map<String, String> getFilterLabels(String language) {
        if (!filterLabels.containsKey(language)) language = "en"; // default to English for unsupported languages
        return filterLabels.get(language);
    }

    public void saveHasSeenNotificationPermissionPrompt(boolean hasSeenPermissionPrompt) {
        preferences.edit().putBoolean(PREF_SEEN_NOTIFICATION_PROMPT, hasSeenPermissionPrompt).apply();
    }

    public boolean getHasSeenNotificationPermissionPrompt() {
        return preferences.getBoolean(PREF_SEEN_NOTIFICATION_PROMPT, false);
    }

    public void saveNotificationsEnabled(boolean notificationsEnabled) {
        preferences.edit().putBoolean(PREF_NOTIFICATIONS_ENABLED, notificationsEnabled).apply();
    }

    public boolean getNotificationsEnabled() {
        return preferences.getBoolean(PREF_NOTIFICATIONS_ENABLED, true);
    }

    public void saveBackgroundDataEnabled(boolean backgroundDataEnabled) {
        preferences.edit().putBoolean(PREF_BACKGROUND_DATA_ENABLED, backgroundDataEnabled).apply();
    }

    public boolean getBackgroundDataEnabled() {
        return preferences.getBoolean(PREF_BACKGROUND_DATA_ENABLED, true);
    }

    public void saveHasSeenBackgroundRestrictionPrompt(boolean hasSeenPermissionPrompt) {
        preferences.edit().putBoolean(PREF_SEEN_BACKGROUND_PROMPT, hasSeenPermissionPrompt).apply();
    }

    public boolean getHasSeenBackgroundRestrictionPrompt() {
        return preferences.getBoolean(PREF_SEEN_BACKGROUND_PROMPT, false);
    }

    public void saveOnboardingComplete(boolean complete) {
        preferences.edit().putBoolean(PREF_ONBOARDING_COMPLETE, complete).apply();
    }

    public boolean getOnboardingComplete() {
        return preferences.getBoolean(PREF_ONBOARDING_COMPLETE, false);
    }

    public void saveIsRegistered(boolean isRegistered) {
        preferences.edit().putBoolean(PREF_IS_REGISTERED, isRegistered).apply();
    }

    public boolean getIsRegistered() {
        return preferences.getBoolean(PREF_IS_REGISTERED, false);
    }

    public void saveLastBackgroundSyncInterval(int interval) {
        preferences.edit().putInt(LAST_BACKGROUND_SYNC_INTERVAL, interval).apply();
    }

    public int getLastBackgroundSyncInterval() {
        return preferences.getInt(LAST_BACKGROUND_SYNC_INTERVAL, 86400);
    }

    /**
     * An unset value is read as "", and "".split(",") gives a one-element array holding an empty
     * string, not an empty array.
     */
    public String[] getAllFilterTypes() {
        return preferences.getString(PREF_ALL_FILTER_TYPES, "").split(",");
    }

    public void saveAllFilterTypes(String[] filterTypes) {
        // Joined with commas, so a type code containing a comma would come back split into two.
        preferences.edit().putString(PREF_ALL_FILTER_TYPES, TextUtils.join(",", filterTypes)).apply();
    }

    /**
     * TextUtils.join writes each Integer's toString, so [12, 345] is stored as "12,345".
     */
    public void saveGeocodes(List<Integer> geocodes) {
        preferences.edit().putString(PREF_GEOCODES, TextUtils.join(",", geocodes)).apply();
    }

    /**
     * Reverses saveGeocodes by splitting on commas; an absent or empty value gives an empty list,
     * and a non-numeric piece throws NumberFormatException from Integer.valueOf.
     */
    public List<Integer> getGeocodes() {
        List<Integer> geocodes = new ArrayList<>();
        String geocodeString = preferences.getString(PREF_GEOCODES, null);
        if (geocodeString != null && !geocodeString.isEmpty()) {
            String[] codeStrings = geocodeString.split(",");
            for (String codeString : codeStrings) {
                geocodes.add(Integer.valueOf(codeString));
            }
        }
        return geocodes;
    }

    /**
     * Gathers the geocodes of every location into a HashSet, which drops duplicates and silently
     * skips non-numeric codes. For example, locations with ["10","20"] and ["20","x"] store {10,
     * 20], in HashSet order. The geocode list and the location JSON are written by two separate
     * apply calls.
     */
    public void setUserLocations(List<UserLocation> userLocations) {
        Set<Integer> geocodes = new HashSet<>();
        for (UserLocation userLocation : userLocations) {
            for (String geocode : userLocation.getGeocodes()) {
                try {
                    geocodes.add(Integer.parseInt(geocode));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        saveGeocodes(new ArrayList<>(geocodes));
        preferences.edit().putString(PREF_USER_LOCATIONS, UserLocation.asJson(userLocations)).apply();
    }

    /**
     * Returns the stored location JSON when it is non-empty; with the "[]" default it rebuilds
     * locations from the saved geocodes through LocationsDbManager. Geocodes with no matching row
     * are skipped, and the rebuilt list is returned without being stored.
     */
    public List<UserLocation> getUserLocations(Locale locale) {
        List<UserLocation> userLocations = UserLocation.fromJson(preferences.getString(PREF_USER_LOCATIONS, "[]"));
        if (!userLocations.isEmpty()) return userLocations;
        List<Integer> geocodes = getGeocodes();
        LocationsDbManager locationsDbManager = LocationsDbManager.getInstance();
        List<UserLocation> userLocationList = new ArrayList<>();
        for (Integer geocode : geocodes) {
            Location location = locationsDbManager.getLocationsByGeocode(String.valueOf(geocode));
            if (location == null) continue;
            userLocationList.add(UserLocation.fromLocation(location, locale));
        }
        return userLocationList;
    }

    /**
     * Returns a fresh map each call; with no stored JSON the map is empty, otherwise Gson fills a
     * HashMap of geocode to Boolean.
     */
    public Map<String, Boolean> getAdvisorySettingResponses() {
        Map<String, Boolean> responses = new HashMap<>();
        String json = preferences.getString(ADVISORY_SETTING_RESPONSES, null);
        if (json != null && !json.isEmpty()) {
            Type type = new TypeToken<HashMap<String, Boolean>>(){}.getType();
            responses = new Gson().fromJson(json, type);
        }
        return responses;
    }

    /**
     * Read-modify-write of the whole JSON map: loads it, sets this geocode to true and writes it
     * all back, so entries only ever hold true here.
     */
    public void saveAdvisorySettingResponse(String geocode) {
        Map<String, Boolean> responses = getAdvisorySettingResponses();
        responses.put(geocode, true);
        String json = new Gson().toJson(responses);
        preferences.edit().putString(ADVISORY_SETTING_RESPONSES, json).apply();
    }

    /**
     * If the category list was never saved, every category comes back enabled. Once saved, only
     * listed codes are enabled; saving none stores "", which splits to [""] and so leaves all
     * categories disabled. The order follows HashMap key order, not the config order.
     */
    public List<FilterPreference> getFilterCategoryPreferences() {
        List<FilterPreference> FilterPreferenceList = new ArrayList<>();
        String enabledCategoriesString = preferences.getString(PREF_FILTER_CATEGORIES, null);
        List<String> enabledCategories = new ArrayList<>();
        if (enabledCategoriesString != null) {
            enabledCategories = Arrays.asList(enabledCategoriesString.split(","));
        }
        for (String category : filterCategories.keySet()) {
            if (enabledCategoriesString != null) {
                FilterPreferenceList.add(new FilterPreference(category, enabledCategories.contains(category)));
            } else {
                // On first run, all are on by default
                FilterPreferenceList.add(new FilterPreference(category, true));
            }
        }
        return FilterPreferenceList;
    }

    /**
     * Only enabled codes are kept, so a category absent from the list reads back as disabled
     * later.
     */
    public void saveFilterCategoryPreferences(List<FilterPreference> categoryPreferences) {
        List<String> enabledCategories = new ArrayList<>();
        for (FilterPreference preference: categoryPreferences) {
            if (preference.enabled) enabledCategories.add(preference.code);
        }
        preferences.edit().putString(PREF_FILTER_CATEGORIES, TextUtils.join(",", enabledCategories)).apply();
    }

    /**
     * Uses the same flat enabled list for every category, picking only the types of the given
     * category; an unknown category gives an empty list.
     */
    public List<FilterPreference> getFilterTypePreferences(String filterCategory) {
        List<FilterPreference> FilterPreferenceList = new ArrayList<>();
        String enabledFilterTypesString = preferences.getString(PREF_FILTER_TYPE_PREFERNCES, null);
        List<String> enabledFilterTypes = new ArrayList<>();
        if (enabledFilterTypesString != null) {
            enabledFilterTypes = Arrays.asList(enabledFilterTypesString.split(","));
        }
        if (filterTypes.containsKey(filterCategory)) {
            for (String filterType : filterTypes.get(filterCategory).keySet()) {
                if (enabledFilterTypesString != null) {
                    FilterPreferenceList.add(new FilterPreference(filterType, enabledFilterTypes.contains(filterType)));
                } else {
                    // this is the first time, defaults should be all on
                    FilterPreferenceList.add(new FilterPreference(filterType, true));
                }
            }
        }
        return FilterPreferenceList;
    }

    /**
     * Walks every category in turn, so a filter type name that appears under two categories is
     * listed twice.
     */
    public List<FilterPreference> getAllFilterTypePreferences() {
        List<FilterPreference> FilterPreferenceList = new ArrayList<>();
        String enabledFilterTypesString = preferences.getString(PREF_FILTER_TYPE_PREFERNCES, null);
        List<String> enabledFilterTypes = new ArrayList<>();
        if (enabledFilterTypesString != null) {
            enabledFilterTypes = Arrays.asList(enabledFilterTypesString.split(","));
        }
        for (String category : filterTypes.keySet()) {
            for (String filterType : filterTypes.get(category).keySet()) {
                if (enabledFilterTypesString != null) {
                    FilterPreferenceList.add(new FilterPreference(filterType, enabledFilterTypes.contains(filterType)));
                } else {
                    // this is the first time, defaults should be all on
                    FilterPreferenceList.add(new FilterPreference(filterType, true));
                }
            }
        }
        return FilterPreferenceList;
    }

    /**
     * Lowercases the event code before matching, so config codes match only if they are lowercase.
     * It returns the first filter type whose codes contain it, in HashMap iteration order, or null
     * if no type contains it.
     */
    public static String getFilterTypeForEventCode(String eventCode) {
        for (String category : filterTypes.keySet()) {
            for (String filterType : filterTypes.get(category).keySet()) {
                if (Arrays.asList(filterTypes.get(category).get(filterType)).contains(eventCode.toLowerCase())) return filterType;
            }
        }
        return null;
    }

    /**
     * With no matching filter type the lookup key is null, and the label result is then null.
     */
    public static String getFilterLabelForEventCode(String eventCode, String language) {
        return PrefsManager.getFilterLabels(language).get(getFilterTypeForEventCode(eventCode));
    }

    // Filter Type
    public void saveFilterTypePreferences(List<FilterPreference> typePreferences) {
        List<String> enabledTypes = new ArrayList<>();
        for (FilterPreference preference: typePreferences) {
            if (preference.enabled) enabledTypes.add(preference.code);
        }
        preferences.edit().putString(PREF_FILTER_TYPE_PREFERNCES, TextUtils.join(",", enabledTypes)).apply();
    }

    /**
     * Null and empty both store "", which getLocationGeocodes reads back as an empty list.
     */
    public void saveLocationGeocodes(List<String> geocodes) {
        if (geocodes != null && !geocodes.isEmpty()) {
            preferences.edit().putString(PREF_LOCATION_GEOCODES, TextUtils.join(",", geocodes)).apply();
        } else {
            // Save empty string for empty state
            preferences.edit().putString(PREF_LOCATION_GEOCODES, "").apply();
        }
    }

    /**
     * Same comma parsing as getGeocodes; a non-numeric piece throws NumberFormatException.
     */
    public List<Integer> getLocationGeocodes() {
        List<Integer> geocodes = new ArrayList<>();
        String geocodeString = preferences.getString(PREF_LOCATION_GEOCODES, null);
        if (geocodeString != null && !geocodeString.isEmpty()) {
            String[] codeStrings = geocodeString.split(",");
            for (String codeString : codeStrings) {
                geocodes.add(Integer.valueOf(codeString));
            }
        }
        return geocodes;
    }

    public void saveExpandedCategory(boolean expanded) {
        preferences.edit().putBoolean(PREF_EXPANDED_CATEGORY, expanded).apply();
    }

    public boolean getExpandedCategory() {
        return preferences.getBoolean(PREF_EXPANDED_CATEGORY, false);
    }

    /**
     * apply() updates the in-memory preferences at once, so updateRoamingStatus already sees the
     * new follow-me value when it runs after the write.
     */
    public void saveFollowMe(boolean followMe) {
        preferences.edit().putBoolean(PREF_FOLLOW_ME, followMe).apply();
        RoamingHelper.updateRoamingStatus();
    }

    public boolean getFollowMe() {
        return preferences.getBoolean(PREF_FOLLOW_ME, false);
    }

    public void saveAdvisoriesFilter(boolean advisoriesEnabled) {
        preferences.edit().putBoolean(PREF_ADVISORIES, advisoriesEnabled).apply();
    }

    public boolean getAdvisoriesPreference() {
        // default to true
        return preferences.getBoolean(PREF_ADVISORIES, true);
    }

    public void saveWeatherFilter(boolean weatherFilter) {
        preferences.edit().putBoolean(PREF_WEATHER_FILTER, weatherFilter).apply();
    }

    public boolean getWeatherFilter() {
        return preferences.getBoolean(PREF_WEATHER_FILTER, true);
    }

    public void savePendingSave(boolean pending) {
        preferences.edit().putBoolean(PREF_SAVE_PENDING, pending).apply();
    }

    public boolean isSavePending() {
        return preferences.getBoolean(PREF_SAVE_PENDING, false);
    }

    public void savePendingClearFollowMeLocation(boolean pending) {
        preferences.edit().putBoolean(PREF_CLEAR_FOLLOW_ME_PENDING, pending).apply();
    }

    public boolean isPendingClearFollowMeLocation() {
        return preferences.getBoolean(PREF_CLEAR_FOLLOW_ME_PENDING, false);
    }

    public void savePrioritySound(boolean enabled) {
        preferences.edit().putBoolean(PREF_PRIORITY_SOUND, enabled).apply();
    }

    public boolean getPrioritySound() {
        return preferences.getBoolean(PREF_PRIORITY_SOUND, false);
    }

    public void saveStayConnected(boolean stayConnected) {
        preferences.edit().putBoolean(PREF_STAY_CONNECTED, stayConnected).apply();
    }

    public boolean getStayConnected() {
        return preferences.getBoolean(PREF_STAY_CONNECTED, true);
    }

    public void setCountSignificantInteractions(int count) {
        preferences.edit().putInt(COUNT_SIGNIFICANT_INTERACTIONS, count).apply();
    }

    public int getCountSignificantInteractions() {
        return preferences.getInt(COUNT_SIGNIFICANT_INTERACTIONS, 0);
    }

    /**
     * Adds to the stored total, e.g. a stored 3 plus a count of 2 stores 5; the read and the write
     * are two separate steps.
     */
    public void incrementCountSignificantInteractionsByCount(int count) {
        setCountSignificantInteractions(getCountSignificantInteractions() + count);
    }

    public void setCountReviewPrompts(int count) {
        preferences.edit().putInt(COUNT_REVIEW_PROMPTS, count).apply();
    }

    public int getCountReviewPrompts() {
        return preferences.getInt(COUNT_REVIEW_PROMPTS, 0);
    }

    public String getWpaAlert() {
        return preferences.getString(WPA_ALERT, "");
    }

    public void setWpaAlert(String alert) {
        preferences.edit().putString(WPA_ALERT, alert).apply();
    }

    /**
     * An unsaved coordinate reads as 0, the same as a saved 0, and is returned boxed as a Float.
     */
    public Float getLastRecordedLocationLatitude() {
        return preferences.getFloat(LAST_RECORDED_LOCATION_LAT, 0);
    }

    /**
     * The Float is unboxed for putFloat, so the value must not be null.
     */
    public void saveLastRecordedLocationLatitude(Float lastRecordedLocationLatitude) {
        preferences.edit().putFloat(LAST_RECORDED_LOCATION_LAT, lastRecordedLocationLatitude).apply();
    }

    public Float getLastRecordedLocationLongitude() {
        return preferences.getFloat(LAST_RECORDED_LOCATION_LNG, 0);
    }

    public void saveLastRecordedLocationLongitude(Float lastRecordedLocationLongitude) {
        preferences.edit().putFloat(LAST_RECORDED_LOCATION_LNG, lastRecordedLocationLongitude).apply();
    }

    public Float getLastSavedLocationLatitude() {
        return preferences.getFloat(LAST_SAVED_LOCATION_LAT, 0);
    }

    public void saveLastSavedLocationLatitude(Float lastSavedLocationLatitude) {
        preferences.edit().putFloat(LAST_SAVED_LOCATION_LAT, lastSavedLocationLatitude).apply();
    }

    public Float getLastSavedLocationLongitude() {
        return preferences.getFloat(LAST_SAVED_LOCATION_LNG, 0);
    }

    public void saveLastSavedLocationLongitude(Float lastSavedLocationLongitude) {
        preferences.edit().putFloat(LAST_SAVED_LOCATION_LNG, lastSavedLocationLongitude).apply();
    }

    public void saveAdvisorySoundPreference(boolean advisorySound) {
        preferences.edit().putBoolean(PREF_ADVISORY_SOUND, advisorySound).apply();
    }

    public boolean getAdvisorySoundPreference() {
        return preferences.getBoolean(PREF_ADVISORY_SOUND, false);
    }

    public boolean getDetailsRadarVisible() {
        return preferences.getBoolean(PREF_DETAILS_RADAR_VISIBLE, false);
    }

    public void saveDetailsRadarVisible(boolean radarVisible) {
        preferences.edit().putBoolean(PREF_DETAILS_RADAR_VISIBLE, radarVisible).apply();
    }

    public void saveRadarVisible(boolean radarVisible) {
        preferences.edit().putBoolean(PREF_RADAR_VISIBLE, radarVisible).apply();
    }

    public boolean getRadarVisible() {
        return preferences.getBoolean(PREF_RADAR_VISIBLE, false);
    }

    public void saveRoamingNotificationShown(boolean roamingNotificationShown) {
        preferences.edit().putBoolean(PREF_ROAMING_NOTIFICATION_SHOWN, roamingNotificationShown).apply();
    }

    public boolean getRoamingNotificationShown() {
        return preferences.getBoolean(PREF_ROAMING_NOTIFICATION_SHOWN, false);
    }

    /**
     * Starts from the -1 default, so the first call stores and returns 0, then 1, 2 and so on.
     */
    public int incrementAlertNotificationIndex() {
        int index = getAlertNotificationIndex() + 1;
        preferences.edit().putInt(PREF_ALERT_NOTIFICATION_INDEX, index).apply();
        return index;
    }

    /**
     * Removing the key brings back the -1 default, so the next increment returns 0 again.
     */
    public void clearAlertNotificationIndex() {
        preferences.edit().remove(PREF_ALERT_NOTIFICATION_INDEX).apply();
    }

    public int getAlertNotificationIndex() {
        return preferences.getInt(PREF_ALERT_NOTIFICATION_INDEX, -1);
    }

    /**
     * -1 means no update number has been saved yet.
     */
    public int getLastLocationDataUpdateNumber() {
        return preferences.getInt(PREF_LAST_LOCATION_DATA_UPDATE_NUMBER, -1);
    }

    public void saveLastLocationDataUpdateNumnber(int lastLocationDataUpdateNumber) {
        preferences.edit().putInt(PREF_LAST_LOCATION_DATA_UPDATE_NUMBER, lastLocationDataUpdateNumber).apply();
    }

}
