/*
 * Holds the app's in-memory alert state and turns the alert feed into what the screens show.
 * fetchAlerts stores the raw feed in allAlerts, then updateFilteredLists runs filterAlerts to keep
 * alerts matching the user's geocodes and filter preferences, and splits them into sorted admin,
 * active and inactive lists. preloadAlertCaps then calls getCap for each kept alert; each CAP
 * response is cached by its link and passed to processCapPolygons, which fills polygon, circle,
 * overlay and bounds maps keyed by getAreaKey, and alert centers keyed by alert identifier. The
 * shape getters return null until the CAP for that alert has arrived. getAlertLocationName builds
 * a display name from the cached CAP when it has one, or from the alert's own areas otherwise.
 */
package com.zalvovo.alertable.managers;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.AreaResponse;
import com.zalvovo.alertable.api.model.CapResponse;
import com.zalvovo.alertable.events.AlertsLoadedEvent;
import com.zalvovo.alertable.events.AlertsLoadingEvent;
import com.zalvovo.alertable.events.CapLoadedEvent;
import com.zalvovo.alertable.model.Location;
import com.zalvovo.alertable.model.LocationsDbAdapter;
import com.zalvovo.alertable.utils.RoamingHelper;
import com.zalvovo.alertable.utils.StringUtils;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.threeten.bp.Instant;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.ChronoUnit;
import org.threeten.bp.temporal.TemporalAccessor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlertsManager {

    private static final String TAG = StringUtils.getTAG(AlertsManager.class);

    private static AlertsManager instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares the lists and caches below.
     */
    public static AlertsManager getInstance() {
        if (instance == null)
            instance = new AlertsManager();
        return instance;
    }

    /**
     * Keys are two-character geocode prefixes and values are two-letter abbreviations. The
     * province of a longer geocode is read from its first two characters, e.g. "3506008" gives
     * "35" and then "ON". appendProvinceIfNeeded also uses the values to spot names that already
     * end in ", XX".
     */
    public static HashMap<String, String> provinceOrTerritoryCodes = new HashMap<>();

    static {
        provinceOrTerritoryCodes.put("59", "BC");
        provinceOrTerritoryCodes.put("48", "AB");
        provinceOrTerritoryCodes.put("46", "MB");
        provinceOrTerritoryCodes.put("13", "NB");
        provinceOrTerritoryCodes.put("10", "NL");
        provinceOrTerritoryCodes.put("61", "NT");
        provinceOrTerritoryCodes.put("12", "NS");
        provinceOrTerritoryCodes.put("62", "NU");
        provinceOrTerritoryCodes.put("35", "ON");
        provinceOrTerritoryCodes.put("11", "PE");
        provinceOrTerritoryCodes.put("47", "SK");
        provinceOrTerritoryCodes.put("24", "QC");
        provinceOrTerritoryCodes.put("60", "YT");
    }

    /**
     * Same keys as the abbreviation table, with English full names. It is used for English display
     * and by canonicalizeProvinceName and provinceNameForCode.
     */
    static HashMap<String, String> provinceOrTerritoryNames = new HashMap<>();

    static {
        provinceOrTerritoryNames.put("59", "British Columbia");
        provinceOrTerritoryNames.put("48", "Alberta");
        provinceOrTerritoryNames.put("46", "Manitoba");
        provinceOrTerritoryNames.put("13", "New Brunswick");
        provinceOrTerritoryNames.put("10", "Newfoundland and Labrador");
        provinceOrTerritoryNames.put("61", "Northwest Territories");
        provinceOrTerritoryNames.put("12", "Nova Scotia");
        provinceOrTerritoryNames.put("62", "Nunavut");
        provinceOrTerritoryNames.put("35", "Ontario");
        provinceOrTerritoryNames.put("11", "Prince Edward Island");
        provinceOrTerritoryNames.put("47", "Saskatchewan");
        provinceOrTerritoryNames.put("24", "Quebec");
        provinceOrTerritoryNames.put("60", "Yukon");
    }
    /**
     * French names keyed like the tables above. Some values carry their own article ("de
     * l'Alberta", "du Québec"), so when one follows another "de" the text holds "de de" or "de
     * du"; the name builders collapse those pairs.
     */
    static HashMap<String, String> provinceOrTerritoryNoms = new HashMap<>();

    static {
        provinceOrTerritoryNoms.put("59", "Colombie-Britannique");
        provinceOrTerritoryNoms.put("48", "de l'Alberta");
        provinceOrTerritoryNoms.put("46", "Manitoba");
        provinceOrTerritoryNoms.put("13", "Nouveau-Brunswick");
        provinceOrTerritoryNoms.put("10", "Terre-Neuve-et-Labrador");
        provinceOrTerritoryNoms.put("61", "Territoires du Nord-Ouest");
        provinceOrTerritoryNoms.put("12", "Nouvelle-Écosse");
        provinceOrTerritoryNoms.put("62", "Nunavut");
        provinceOrTerritoryNoms.put("35", "de l'Ontario");
        provinceOrTerritoryNoms.put("11", "Île-du-Prince-Édouard");
        provinceOrTerritoryNoms.put("47", "Saskatchewan");
        provinceOrTerritoryNoms.put("24", "du Québec");
        provinceOrTerritoryNoms.put("60", "Yukon");
    }

    /**
     * Set to true by the first fetchAlerts call; nothing in this class sets it back to false.
     */
    public boolean hasRequestedAlerts = false;

    /**
     * Raw feed entries, replaced as a whole on each successful response. The lookups by
     * identifier, id and incident id search this list, so they also find alerts the user's filters
     * dropped.
     */
    private List<AlertsResponse.Alert> allAlerts = new ArrayList<>();
    /**
     * The filtered, deduplicated subset of allAlerts. Because it is refilled from a HashSet, its
     * order does not follow the feed.
     */
    private List<AlertsResponse.Alert> myAlerts = new ArrayList<>();
    /**
     * This list and the next two partition myAlerts and are rebuilt as new lists on every update.
     * Each alert in myAlerts lands in exactly one of them.
     */
    private List<AlertsResponse.Alert> myAdminMessages = new ArrayList<>();
    private List<AlertsResponse.Alert> myActiveAlerts = new ArrayList<>();
    private List<AlertsResponse.Alert> myInactiveAlerts = new ArrayList<>();

    /**
     * CAP documents keyed by cap link. Entries are added by the getCap callback and by putCap, and
     * nothing here removes them.
     */
    private Map<String, CapResponse> caps = new HashMap<>();
    /**
     * Cache for getAreaLocations, keyed by geocode. It holds the last Location read for that
     * geocode, or null when the database returned no row; a null value is treated as a miss and
     * queried again.
     */
    private Map<String, Location> locationsMap = new HashMap<>();

    /**
     * The shape maps in this group are keyed by the sorted, space-joined geocode string from
     * getAreaKey. A later CAP whose area has the same geocode set overwrites the earlier entry.
     */
    private Map<String, PolygonOptions> polygonOptionsSet = new HashMap<>();
    private Map<String, CircleOptions> circleOptionsSet = new HashMap<>();
    private Map<String, GroundOverlayOptions> groundOverlayOptionsSet = new HashMap<>();
    private Map<String, LatLngBounds> boundsSet = new HashMap<>();
    /**
     * Keyed by alert identifier, not by area key. It holds the center of the combined bounds of
     * all shapes drawn for that alert.
     */
    private Map<String, LatLng> centersSet = new HashMap<>();
    private Map<String, String> alertLocationNameSet = new HashMap<>();

    /**
     * True from the start of fetchAlerts until either callback finishes. It is cleared only after
     * the loaded event has been posted.
     */
    public boolean isLoadingAlerts = false;

    public AlertsManager() {
    }

    /**
     * Announces loading first, then runs the request asynchronously. Results arrive only through
     * AlertsLoadedEvent, so this method returns before any list changes.
     */
    public void fetchAlerts() {
        isLoadingAlerts = true;
        hasRequestedAlerts = true;
        EventBus.getDefault().post(new AlertsLoadingEvent());
        final Call<AlertsResponse> alertsCall;
        // Roaming picks the roaming endpoint here. filterAlerts checks roaming again on its own
        // when it applies the type whitelist.
        if (RoamingHelper.userIsRoaming())
            alertsCall = ApiManager.getInstance().getService().getRoamingAlerts();
        else
            alertsCall = ApiManager.getInstance().getService().getAlerts();
        alertsCall.enqueue(new Callback<AlertsResponse>() {
            @Override
            public void onResponse(Call<AlertsResponse> call, Response<AlertsResponse> response) {
                if (response.isSuccessful()) {
                    try {
                        // The lists are filtered before the CAPs are preloaded, because
                        // preloadAlertCaps walks myAlerts. That way only alerts relevant to the
                        // user trigger CAP requests.
                        allAlerts = response.body().entries;
                        updateFilteredLists();
                        preloadAlertCaps();
                        // Posted after the lists are rebuilt so subscribers read fresh data. CAP
                        // requests started just before keep running and report through
                        // CapLoadedEvent.
                        EventBus.getDefault().post(new AlertsLoadedEvent(true));
                    } catch (ClassCastException e) {
                        EventBus.getDefault().post(new AlertsLoadedEvent(false));
                    }
                } else {
                    EventBus.getDefault().post(new AlertsLoadedEvent(false));
                }
                isLoadingAlerts = false;
            }

            @Override
            public void onFailure(Call<AlertsResponse> call, Throwable t) {
                // Network or conversion errors leave all lists untouched and report a failed load.
                EventBus.getDefault().post(new AlertsLoadedEvent(false));
                isLoadingAlerts = false;
            }
        });
    }

    /**
     * For each filtered alert, getCap returns the cached CAP or enqueues one request. Its return
     * value is ignored; the shapes and events come from the callback.
     */
    private void preloadAlertCaps() {
        for (final AlertsResponse.Alert alert : myAlerts) {
            getCap(alert);
        }
    }

    /**
     * Recomputes the four derived lists from allAlerts with the current preferences, without any
     * network call.
     */
    public void updateFilteredLists() {
        // filterAlerts adds an alert once for each user geocode it matches. For example, user
        // geocodes 35 and 3520 both match an area geocode 352005, so the alert comes back twice;
        // the set below removes such repeats.
        myAlerts = filterAlerts(allAlerts);

        // Removes duplicate alerts from myAlerts
        Set<AlertsResponse.Alert> set = new HashSet<>();
        // Deduplication relies on Alert's equals and hashCode.
        set.addAll(myAlerts);
        myAlerts.clear();
        myAlerts.addAll(set);

        myAdminMessages = new ArrayList<>();
        myActiveAlerts = new ArrayList<>();
        myInactiveAlerts = new ArrayList<>();
        for (AlertsResponse.Alert alert : myAlerts) {
            // Only active admin messages get their own list. An inactive admin message falls
            // through to the inactive list.
            if (alert.isAdminMessage() && alert.isActive()) {
                myAdminMessages.add(alert);
            } else {
                if (alert.isActive()) {
                    myActiveAlerts.add(alert);
                } else {
                    myInactiveAlerts.add(alert);
                }
            }
        }

        // Sort by critical, then by test, if applicable, then by time in reverse chronological order
        Collections.sort(myActiveAlerts, new Comparator<AlertsResponse.Alert>() {
            @Override
            public int compare(final AlertsResponse.Alert object1, final AlertsResponse.Alert object2) {
                if (object1.isCritical() && !object2.isCritical()) {
                    return -1;
                } else if (!object1.isCritical() && object2.isCritical()) {
                    return 1;
                } else if (!object1.getCode().equalsIgnoreCase("testmessage") && object2.getCode().equalsIgnoreCase("testmessage")) {
                    return -1;
                } else if (object1.getCode().equalsIgnoreCase("testmessage") && !object2.getCode().equalsIgnoreCase("testmessage")) {
                    return 1;
                } else {
                    if (object1.sent != null && object2.sent != null) {
                        // sent must parse as ISO zoned date-time text; this comparator does not
                        // catch a parse exception.
                        TemporalAccessor temporalAccessor = DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(object1.sent);
                        return Instant.from(DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(object2.sent)).compareTo(Instant.from(temporalAccessor));
                    } else
                        return 0;
                }
            }
        });

        // Sort by critical, then by test, if applicable, then by time in reverse chronological order
        Collections.sort(myInactiveAlerts, new Comparator<AlertsResponse.Alert>() {
            @Override
            public int compare(final AlertsResponse.Alert object1, final AlertsResponse.Alert object2) {
                if (object1.isCritical() && !object2.isCritical()) {
                    return -1;
                } else if (!object1.isCritical() && object2.isCritical()) {
                    return 1;
                } else if (!object1.getCode().equalsIgnoreCase("testmessage") && object2.getCode().equalsIgnoreCase("testmessage")) {
                    return -1;
                } else if (object1.getCode().equalsIgnoreCase("testmessage") && !object2.getCode().equalsIgnoreCase("testmessage")) {
                    return 1;
                } else {
                    if (object1.sent != null && object2.sent != null) {
                        TemporalAccessor temporalAccessor = DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(object1.sent);
                        return Instant.from(DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(object2.sent)).compareTo(Instant.from(temporalAccessor));
                    } else
                        return 0;
                }
            }
        });

        // Sort by time in reverse chronological order
        Collections.sort(myAdminMessages, new Comparator<AlertsResponse.Alert>() {
            @Override
            public int compare(final AlertsResponse.Alert object1, final AlertsResponse.Alert object2) {
                if (object1.sent != null && object2.sent != null) {
                    TemporalAccessor temporalAccessor = DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(object1.sent);
                    return Instant.from(DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(object2.sent)).compareTo(Instant.from(temporalAccessor));
                } else
                    return 0;
            }
        });

    }

    /**
     * Works in two stages: an optional roaming whitelist by alert code, then per-geocode matching
     * combined with the ended, advisory and category rules. The result can hold the same alert
     * several times.
     */
    private List<AlertsResponse.Alert> filterAlerts(List<AlertsResponse.Alert> alerts) {
        // FIRST... if the user is roaming, filter by whitelist of alert types...
        List<AlertsResponse.Alert> filteredAlerts = new ArrayList<>();
        // The whitelist applies only while roaming and only when it is non-empty. Otherwise the
        // input list itself is passed on to the second stage.
        if (RoamingHelper.userIsRoaming() && Globals.ALERT_TYPE_WHITELIST != null && Globals.ALERT_TYPE_WHITELIST.length > 0) {
            List<String> whitelist = Arrays.asList(Globals.ALERT_TYPE_WHITELIST);
            for (AlertsResponse.Alert alert : alerts) {
                // Exact, case-sensitive match of the alert code against the whitelist entries.
                if (whitelist.contains(alert.getCode()))
                    filteredAlerts.add(alert);
            }
        } else {
            filteredAlerts = alerts;
        }

        // then keep the alerts matching the user's geocodes and filter preferences
        List<AlertsResponse.Alert> filtered_alerts = new ArrayList<>();
        // Starts from the user's saved geocodes. When follow-me is on, the device-location
        // geocodes are appended.
        List<Integer> my_geocodes = PrefsManager.getInstance().getGeocodes();
        if (PrefsManager.getInstance().getFollowMe())
            my_geocodes.addAll(PrefsManager.getInstance().getLocationGeocodes());
        PrefsManager prefs = PrefsManager.getInstance();
        List<FilterPreference> adapterPrefs = prefs.getFilterCategoryPreferences();

        ReviewedAlertsManager.getInstance();

        // The outer loop runs over geocodes, so an alert matching k geocodes is appended k times;
        // updateFilteredLists removes the repeats.
        for (int geocode : my_geocodes) {
            for (AlertsResponse.Alert alert : filteredAlerts) {
                TemporalAccessor temporalAccessor;
                Instant sent;
                Instant twentyFourHoursBefore;
                Boolean skipBecauseEnded = false;
                // An alert with a null sent time is never skipped as ended.
                if (alert.sent != null) {
                    Boolean alertSentLastTwentyFourHours = false;
                    temporalAccessor = DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(alert.sent);
                    Instant now = Instant.now();
                    sent = Instant.from(temporalAccessor);
                    // An alert counts as recent when sent falls in [now minus 24 h, now). For
                    // example, an ended alert sent 2 hours ago is kept, while one sent 30 hours
                    // ago, or with a sent time in the future, is skipped.
                    twentyFourHoursBefore = now.minus(24, ChronoUnit.HOURS); // Filters out the past 24 hours

                    // Ensure that the sent time is before the current time
                    if (!sent.isBefore(twentyFourHoursBefore)
                            && sent.isBefore(now))
                        alertSentLastTwentyFourHours = true;

                    // Ignore ended more than 24 hours ago
                    skipBecauseEnded = alert.state.equalsIgnoreCase("ended") && !alertSentLastTwentyFourHours;
                }

                Boolean skipBecauseAdvisoriesAreOff = false;
                // Ignore "short-lived" advisories
                if (!prefs.getAdvisoriesPreference()) {
                    // Ignore short-lived advisory alerts
                    skipBecauseAdvisoriesAreOff = !alert.isFilteredCritical();
                }

                // Check adapter preferences
                Boolean skipBecauseCategoryIsOff = false;
                // The category preferences are checked only for non-critical alerts that passed
                // the advisory step. Filtered-critical alerts always bypass the category switches.
                if (!skipBecauseAdvisoriesAreOff && !alert.isFilteredCritical()) {
                    // The code is lowercased, so only lowercase entries in the code arrays below
                    // can match it.
                    String code = alert.getCode().toLowerCase();
                    // The label lets a match deep inside the type loops end every remaining
                    // category check at once.
                    categories:
                    for (FilterPreference categoryPref : adapterPrefs) {
                        // In an enabled category, only the type switches that are turned off
                        // exclude codes. Their codes come from filterTypes[category][type].
                        if (categoryPref.enabled) {
                            List<FilterPreference> typePrefs = prefs.getFilterTypePreferences(categoryPref.code);
                            for (FilterPreference typePref : typePrefs) {
                                if (!typePref.enabled) {
                                    List<String> codes = Arrays.asList(PrefsManager.filterTypes.get(categoryPref.code).get(typePref.code));
                                    // The flag is reassigned on every pass, so breaking as soon as
                                    // it turns true stops a later non-matching entry from
                                    // resetting it to false.
                                    skipBecauseCategoryIsOff = codes.contains(code);
                                    if (skipBecauseCategoryIsOff)
                                        break categories;
                                }
                            }
                        } else {
                            // A disabled category excludes all of its codes. When its category
                            // array is empty, the union of all its type arrays is used instead.
                            List<String> codes = null;
                            if (PrefsManager.filterCategories.get(categoryPref.code).length > 0) {
                                codes = Arrays.asList(PrefsManager.filterCategories.get(categoryPref.code));
                                skipBecauseCategoryIsOff = codes.contains(code);
                                if (skipBecauseCategoryIsOff)
                                    break;
                            } else {
                                for (String[] values : PrefsManager.filterTypes.get(categoryPref.code).values()) {
                                    List<String> typeCodes = Arrays.asList(values);
                                    skipBecauseCategoryIsOff = typeCodes.contains(code);
                                    if (skipBecauseCategoryIsOff)
                                        break categories;
                                }
                            }
                        }
                    }
                }

                // The skip flags do not depend on the geocode, but they are recomputed for every
                // geocode pass.
                if (geocodeMatches(alert, String.valueOf(geocode))
                        && !skipBecauseEnded
                        && !skipBecauseAdvisoriesAreOff
                        && !skipBecauseCategoryIsOff)
                    filtered_alerts.add(alert);
            }
        }

        return filtered_alerts;
    }

    /**
     * Matches when either geocode is a prefix of the other, or when an area code is the wildcard
     * "00". For example, user "35" and area "352005" match, user "3520005" and area "3520" match,
     * and "3520" and "3521" do not. With equal lengths this reduces to equality.
     */
    public boolean geocodeMatches(AlertsResponse.Alert alert, String geocode) {
        // An alert with no area list never matches any geocode.
        if (alert.area == null)
            return false;
        for (AlertsResponse.Area region :
                alert.area) {
            List<String> geocodes = region.getGeocodes();
            if (geocodes != null) {
                for (String code : geocodes) {
                    // Null and "none" entries are skipped rather than treated as matching
                    // everything.
                    if (code == null || code.equalsIgnoreCase("none"))
                        continue;

                    // "00" matches every geocode, otherwise the shorter geocode must prefix the longer one
                    if (code.equalsIgnoreCase("00"))
                        return true;
                    else if (geocode.length() > code.length()) {
                        if (geocode.startsWith(code))
                            return true;
                    } else {
                        if (code.startsWith(geocode))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This getter and the next four return the live field. Each update assigns new lists, so a
     * reference held from before keeps the old contents.
     */
    public List<AlertsResponse.Alert> getAllAlerts() {
        return allAlerts;
    }

    public List<AlertsResponse.Alert> getMyAlerts() {
        return myAlerts;
    }

    public List<AlertsResponse.Alert> getMyAdminMessages() {
        return myAdminMessages;
    }

    public List<AlertsResponse.Alert> getMyActiveAlerts() {
        return myActiveAlerts;
    }

    public List<AlertsResponse.Alert> getMyInactiveAlerts() {
        return myInactiveAlerts;
    }

    /**
     * Seeds the cache only. Unlike the getCap callback it does not run processCapPolygons, so no
     * shapes or center are built for a CAP added this way.
     */
    public void putCap(String capLink, CapResponse cap) {
        caps.put(capLink, cap);
    }

    /**
     * Returns the cached CAP, or null. On a cache miss it enqueues a fetch and returns null at
     * once; the result is cached later and announced by CapLoadedEvent. A null alert or capLink
     * returns null without a request.
     */
    public CapResponse getCap(final AlertsResponse.Alert alert) {
        if (alert != null && alert.capLink != null) {
            if (caps.containsKey(alert.capLink))
                return caps.get(alert.capLink);
            else {
                ApiManager.getInstance().getService().getCap(alert.capLink).enqueue(new Callback<CapResponse>() {
                    @Override
                    public void onResponse(Call<CapResponse> call, Response<CapResponse> response) {
                        if (response.isSuccessful()) {
                            try {
                                CapResponse capResponse = response.body();
                                if (capResponse != null) {
                                    // The CAP is cached before the shapes are built and before the
                                    // event is posted, so a subscriber calling getCap in response
                                    // gets the cached copy.
                                    caps.put(alert.capLink, capResponse);
                                    // Shapes and the alert center are derived from the CAP info
                                    // block that getInfo returns for this alert.
                                    processCapPolygons(capResponse.alert.getInfo(alert), alert.getIdentifier(), alert.isEarthquake());
                                }
                                // Posted even when the body was null, in which case the event
                                // carries null.
                                EventBus.getDefault().post(new CapLoadedEvent(response.body(), alert));
                            } catch (ClassCastException e) {
                                Log.d(TAG, "Unexpected response body " + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CapResponse> call, Throwable t) {
                        // Nothing is cached on failure, so the next getCap for this alert enqueues
                        // a new request.
                        Log.d(TAG, "Callback<CapResponse> onFailure: " + t.getMessage());
                    }
                });
            }
        }
        return null;
    }

    /**
     * Sorting makes the key independent of geocode order. For example, ["3520", "3510"] and
     * ["3510", "3520"] both give "3510 3520". A caller must build the same string to look up
     * shapes.
     */
    private static String getAreaKey(List<AreaResponse.Geocode> geocodes) {
        List<String> geocodesList = new ArrayList<>();
        String geocodesString;
        {
            for (AreaResponse.Geocode geocode :
                    geocodes) {
                geocodesList.add(geocode.value);
            }
            Collections.sort(geocodesList);
            geocodesString = TextUtils.join(" ", geocodesList);
        }
        return geocodesString;
    }

    /**
     * Turns the areas of one CAP info block into map shapes per area key, and accumulates every
     * shape's extent to store one center per alert identifier.
     */
    private void processCapPolygons(CapResponse.CapInfo info, String alertIdentifier, Boolean isEarthquake) {
        if (info != null && info.area != null) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            LatLngBounds bounds;

            // let's process the polygons and circles defined for each area...
            for (CapResponse.CapArea area :
                    info.area) {
                // But not for all geocodes... only the currently "active" region (e.g., ON, BC, etc.)
                if (Globals.locationPrefix() != null && !RoamingHelper.userIsRoaming()) {
                    if (area.getGeocodes() != null && !area.getGeocodes().isEmpty()) {
                        boolean proceed = false;
                        for (AreaResponse.Geocode geocode : area.getGeocodes()) {
                            if (geocode.value.startsWith(Globals.locationPrefix())) {
                                proceed = true;
                                break;
                            }
                        }
                        if (!proceed) continue;
                    } else {
                        continue;
                    }
                }
                // Areas without geocodes produce nothing, because the map key is built from them.
                if (area.getGeocodes() != null && !area.getGeocodes().isEmpty()) {
                    String areaIdentifier = getAreaKey(area.getGeocodes());
                    if (area.getPolygonArray() != null) {
                        for (String polygonText : area.getPolygonArray()) {
                            PolygonOptions options = new PolygonOptions();
                            // The polygon text is a space-separated list of "lat,lon" pairs,
                            // latitude first. For example, "45.0,-75.0 45.1,-75.0 45.1,-75.1"
                            // gives three vertices.
                            String[] vertices = polygonText.split(" ");
                            LatLng latLng;
                            String[] coordinates;
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (String vertex :
                                    vertices) {
                                coordinates = vertex.split(",");
                                latLng = new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                                options.add(latLng);
                                builder.include(latLng);
                            }
                            bounds = builder.build();


                            // For earthquakes the polygon itself is not stored. Instead an overlay
                            // is centered on the polygon's bounding-box center, with a width of
                            // twice info.getDistance() in meters.
                            if (isEarthquake) {
                                // it's an earthquake
                                double radius = info.getDistance();
                                LatLng center = bounds.getCenter();

                                GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                        .position(center, (float) radius * 2)
                                        .clickable(true);

                                LatLngBounds overlayBounds = getBounds(center, radius);

                                if (area.getGeocodes() != null && !area.getGeocodes().isEmpty()) {
                                    for (AreaResponse.Geocode geocode : area.getGeocodes()) {
                                        groundOverlayOptionsSet.put(areaIdentifier, groundOverlayOptions);
                                        boundsSet.put(areaIdentifier, overlayBounds);
                                    }
                                }

                                // Swapping in the overlay's box makes the combined bounds cover
                                // the drawn overlay rather than the source polygon.
                                bounds = overlayBounds;
                            } else {
                                // When one area holds several polygons, each one overwrites the
                                // previous under the same key, but every polygon's box still feeds
                                // the combined bounds.
                                polygonOptionsSet.put(areaIdentifier, options);
                                boundsSet.put(areaIdentifier, bounds);
                            }
                            // Including both corners extends the combined bounds by this shape's
                            // whole box.
                            boundsBuilder.include(bounds.northeast);
                            boundsBuilder.include(bounds.southwest);
                        }
                    } else {
                        if (area.circle != null) {
                            double radiusKm = 0;
                            // The circle text is "lat,lon radiusKm". For example, "45.0,-75.0 10"
                            // gives center 45.0,-75.0 and 10 km, which becomes 10000 m below.
                            String[] split = area.circle.split(" ");
                            String[] vertices = split[0].split(",");
                            LatLng center = new LatLng(Double.parseDouble(vertices[0]), Double.parseDouble(vertices[1]));
                            try {
                                // A non-numeric radius leaves 0, which sends the circle down the
                                // overlay branch below.
                                radiusKm = Double.parseDouble(split[1]);
                            } catch (NumberFormatException ignored) {
                            }
                            double radius = radiusKm * 1000;
                            // An earthquake, or a zero radius, is drawn as an overlay sized from
                            // info.getDistance() instead of a circle.
                            if (radius == 0 || isEarthquake) {
                                // an earthquake, or no radius given
                                radius = info.getDistance();
                                GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                        .position(center, (float) radius * 2)
                                        .clickable(true);

                                groundOverlayOptionsSet.put(areaIdentifier, groundOverlayOptions);
                            } else if (radiusKm != 0) {
                                CircleOptions circleOptions = new CircleOptions()
                                        .center(center)
                                        .radius(radius);
                                circleOptionsSet.put(areaIdentifier, circleOptions);
                            }
                            // The box uses the final radius, so in the overlay case it follows
                            // info.getDistance().
                            bounds = getBounds(center, radius);
                            boundsSet.put(areaIdentifier, bounds);
                            // Only the circle's center goes into the combined bounds, not its full
                            // extent.
                            boundsBuilder.include(center);
                        }
                    }
                }
            }

            // now let's build the bounds and store the LatLng of the center of the combined bounds
            try {
                // Building throws IllegalStateException when no point was included, for example
                // when every area was filtered out by region. The exception is recorded and no
                // center is stored.
                bounds = boundsBuilder.build();
                centersSet.put(alertIdentifier, bounds.getCenter());
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Offsets of r times √2 toward headings 45 and 225 (degrees clockwise from north) reach the
     * corners of the square around a circle of radius r. For example, r = 1000 m gives diagonal
     * offsets of about 1414 m and a box about 1000 m from the center on each side.
     */
    private LatLngBounds getBounds(LatLng center, double radiusMeters) {
        LatLng northeast = SphericalUtil.computeOffset(center, radiusMeters * Math.sqrt(2), 45);
        LatLng southwest = SphericalUtil.computeOffset(center, radiusMeters * Math.sqrt(2), 225);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(northeast);
        builder.include(southwest);
        return builder.build();
    }

    /**
     * This getter and the others below return null until the matching CAP has been fetched and
     * processed, or when no shape was built for that key.
     */
    public PolygonOptions getPolygonOptions(String areaKey) {
        return polygonOptionsSet.get(areaKey);
    }

    public LatLngBounds getBounds(String areaKey) {
        return boundsSet.get(areaKey);
    }

    public LatLng getAlertCenter(String alertIdentifier) {
        return centersSet.get(alertIdentifier);
    }

    public CircleOptions getCircleOptions(String areaKey) {
        return circleOptionsSet.get(areaKey);
    }

    public GroundOverlayOptions getGroundOverlayOptions(String areaKey) {
        return groundOverlayOptionsSet.get(areaKey);
    }

    /**
     * getCap may enqueue a request as a side effect. Until the CAP is cached, or when it has no
     * info block or its details carry no area list, the name comes from the alert's own areas.
     * Distance phrases are stripped and runs of newlines become ", ".
     */
    public String getAlertLocationName(AlertsResponse.Alert alert) {
        String name = "";
        // On the first call for an alert this usually returns null while the fetch runs, so the
        // name comes from the alert's own areas.
        CapResponse cap = getCap(alert);
        CapResponse.CapInfo info = cap != null ? cap.alert.getInfo(alert) : null;
        if (info == null || info.area == null) {
            // we have to parse for geocodes in areas
            name = findMatchingLocations(alert);

            // earthquake locations are prefixed with "Near" (or its French equivalent)
            if (alert.isEarthquake() && !name.startsWith("Near ")) {
                // Only the English "Near " prefix is checked before prefixing.
                name = nearPrefixed(name, alert.getAlertLanguage());
            }
        } else {
            name = findMatchingLocations(info);
            if (info.isEarthquake() && !name.startsWith("Near ")) {
                name = nearPrefixed(name, alert.getAlertLanguage());
            }
        }
        // Distance phrases are removed before newlines are joined, so each line's leading "N km
        // DIR of" can match.
        String locationName = removeDistanceDetails(name);
        // Any run of newlines becomes one separator. For example, "A\n\nB" becomes "A, B".
        locationName = locationName.replaceAll("\\n+", ", ");
        return locationName;
    }

    /**
     * Leaves the name alone when it already ends with ", usa" (any case), ", XX" for a known
     * abbreviation, or an English full name. Otherwise it appends the abbreviation from the
     * alert's areas, or from the CAP areas when no alert is given. For example, "Ottawa" with area
     * geocode "3506008" becomes "Ottawa, ON".
     */
    private String appendProvinceIfNeeded(String name, AlertsResponse.Alert alert, CapResponse.CapInfo info) {
        if (name == null) return name;
        if (name.toLowerCase().endsWith(", usa")) return name;
        // 2-letter codes
        for (String code : provinceOrTerritoryCodes.values()) {
            if (name.endsWith(", " + code)) {
                return name;
            }
        }
        // full names
        for (String fullName : provinceOrTerritoryNames.values()) {
            if (name.endsWith(fullName)) {
                return name;
            }
        }
        if (alert != null) {
            // When no geocode longer than two characters maps to a province, the abbreviation is
            // an empty string.
            String abbr = getProvinceAbbreviationFromAlertArea(alert.area);
            return name + ", " + abbr;
        }
        if (info != null) {
            String abbr = getProvinceAbbreviationFromCap(info.area);
            return name + ", " + abbr;
        }
        return name;
    }

    /**
     * Removes phrases such as "12 km NW of " so that "12 km NW of Smalltown" becomes "Smalltown".
     * Directions must be uppercase and "from"/"of" lowercase, and a space must follow "from"/"of"
     * for the phrase to match.
     */
    private String removeDistanceDetails(String string) {
        String KM = "(?:\\d+\\s*km?)";
        String DIRECTION = "(?:([NESW]{1,3}|NORTH|EAST|SOUTH|WEST))";
        String FROM_OF = "(?:(from|of))";
        string = string.replaceAll("(" + KM + ")\\s+("
                + DIRECTION + ")\\s+?("
                + FROM_OF + ")\\s+?", "");
        return string;
    }

    /**
     * Builds a name from CAP areas in this order: a database lookup when exactly one user geocode
     * matched, then a single short area description, then sorted province names matched to the
     * user's geocodes.
     */
    private String findMatchingLocations(CapResponse.CapInfo info) {
        // Device-location geocodes are always added here, whether or not follow-me is on, unlike
        // in filterAlerts.
        List<Integer> locationGeocodes = PrefsManager.getInstance().getGeocodes();
        locationGeocodes.addAll(PrefsManager.getInstance().getLocationGeocodes());
        List<CapResponse.CapArea> matchingAreas = new ArrayList<>();
        Set<String> matchingGeocodesSet = new HashSet<>();
        // let's grab the province code(s) from the matching geocodes...
        Set<String> matchingProvinceCodes = new HashSet<>();
        for (CapResponse.CapArea area :
                info.area) {
            List<AreaResponse.Geocode> geocodes = area.getGeocodes();
            // now we can parse through the geocodes for each area...
            for (AreaResponse.Geocode geocode :
                    geocodes) {
                if (geocode == null)
                    continue;
                // Applies the same region prefix rule as processCapPolygons.
                if (Globals.locationPrefix() == null || RoamingHelper.userIsRoaming())
                    ; // no region restriction
                else if (geocode.value.startsWith(Globals.locationPrefix()))
                    ; // OK!!!
                else
                    continue; // ignore geocodes outside the active region
                // A "none" area is recorded as matching but contributes no geocode, so it adds no
                // province name.
                if (geocode.value.equalsIgnoreCase("none"))
                    // we should probably treat this as a wildcard since no geocodes are given
                    matchingAreas.add(area);
                else {
                    for (int userGeocode :
                            locationGeocodes) {
                        // Uses the same two-way prefix test as geocodeMatches. For example, user
                        // 3520 and CAP 352005 match, so "3520" is recorded and its province code
                        // "35" is collected.
                        if (geocode.value.startsWith(String.valueOf(userGeocode)) || String.valueOf(userGeocode).startsWith(geocode.value)) {
                            if (!matchingAreas.contains(area))
                                matchingAreas.add(area);
                            // The user's geocode is recorded, not the CAP's, so the later database
                            // lookup uses the user's location.
                            String matchedGeocode = String.valueOf(userGeocode);
                            matchingGeocodesSet.add(matchedGeocode);
                            if (matchedGeocode.length() > 2) // e.g. "48" or "48xxxx", just the first two chars
                                matchingProvinceCodes.add(matchedGeocode.substring(0, 2));
                            if (matchedGeocode.length() == 2)
                                matchingProvinceCodes.add(matchedGeocode);
                        }
                    }
                }
            }
        }

        Set<String> areaNamesSet = new HashSet<>();

        // True when any CAP geocode, in any area and without the region filter, is longer than two
        // characters. The break leaves only the inner loop, which does not change the outcome.
        boolean hasAnyCAPSpecificGeocode = false;
        {
            for (final CapResponse.CapArea area :
                    info.area) {
                for (final AreaResponse.Geocode geocode : area.getGeocodes()) {
                    if (geocode.value.length() > 2) {
                        hasAnyCAPSpecificGeocode = true;
                        break;
                    }
                }
            }
        }

        // if we've only got one matching geocode, let's search by that
        if (matchingGeocodesSet.size() == 1) {
            String singleGeocode = matchingGeocodesSet.iterator().next();
            if (singleGeocode.length() > 2 && hasAnyCAPSpecificGeocode) {
                Location location = LocationsDbManager.getInstance().getLocationsByGeocode(singleGeocode);
                if (location != null) {
                    if (!location.getScale().equals("PT")) {
                        String subTitle = location.getSubTitle().replace(", Canada", "");
                        return location.getName() + ", " + subTitle;
                    }
                    return location.getName();
                }
            }
        }

        // a single, short enough area description is used as is
        if (info.area.size() == 1 && info.area.get(0).areaDesc.length() < 100) {
            if (hasAnyCAPSpecificGeocode) {
                return appendProvinceIfNeeded(info.area.get(0).areaDesc, null, info);
            }
            return info.area.get(0).areaDesc;
        }

        // add province/territory name to set
        for (String code :
                matchingProvinceCodes) {
            String provinceNomName;
            // French names are chosen only when the language is exactly "fr", ignoring case, while
            // nearPrefixed accepts any language starting with "fr".
            if (info.language.equalsIgnoreCase("fr"))
                provinceNomName = provinceOrTerritoryNoms.get(code);
            else
                provinceNomName = provinceOrTerritoryNames.get(code);
            if (provinceNomName != null) {
                areaNamesSet.add(provinceNomName);
            }
        }

        // then, create a sorted array of the unique values...
        List<String> areaNames = new ArrayList<>(areaNamesSet);

        // sort the list alphabetically
        Collections.sort(areaNames);

        // and finally... join the names into a single string
        String name;
        if (hasAnyCAPSpecificGeocode) {
            // The "parts of" pattern is taken in the CAP's language, but the joining word "and"
            // comes from the app's current resources.
            String partsOf = StringUtils.getLocalizedString(AlertableApp.getInstance().getApplicationContext(), info.language, R.string.parts_of);
            name = TextUtils.join(" " + AlertableApp.getInstance().getString(R.string.and) + " ", areaNames);
            name = String.format(partsOf, name);
        } else {
            name = TextUtils.join(" " + AlertableApp.getInstance().getString(R.string.and) + " ", areaNames);
        }

        // Collapses the "de de" and "de du" pairs that the French article-bearing names can
        // produce after another "de".
        name = StringUtils.capitalizeFirstLetter(name
                .replace("de de", "de")
                .replace("de du", "du"));

        return name;
    }

    /**
     * Mirrors the CAP variant above but reads the alert's own areas. It differs in three ways: the
     * database lookup does not require a specific geocode, the specific-geocode check for a single
     * area looks only at that area, and an empty province list falls back to the first area's
     * name.
     */
    private String findMatchingLocations(AlertsResponse.Alert alert) {
        List<Integer> locationGeocodes = PrefsManager.getInstance().getGeocodes();
        locationGeocodes.addAll(PrefsManager.getInstance().getLocationGeocodes());
        List<AlertsResponse.Area> matchingAreas = new ArrayList<>();
        Set<String> matchingGeocodesSet = new HashSet<>();
        // let's grab the province code(s) from the matching geocodes...
        Set<String> matchingProvinceCodes = new HashSet<>();
        for (AlertsResponse.Area area :
                alert.area) {
            List<String> geocodes = area.getGeocodes();
            // now we can parse through the geocodes for each area...
            for (String geocode :
                    geocodes) {
                if (geocode == null)
                    continue;
                if (Globals.locationPrefix() == null || RoamingHelper.userIsRoaming())
                    ; // no region restriction
                else if (geocode.startsWith(Globals.locationPrefix()))
                    ; // OK
                else
                    continue; // ignore geocodes outside the active region
                if (geocode.equalsIgnoreCase("none"))
                    // we should probably treat this as a wildcard since no geocodes are given
                    matchingAreas.add(area);
                else {
                    for (int userGeocode :
                            locationGeocodes) {
                        if (geocode.startsWith(String.valueOf(userGeocode)) || String.valueOf(userGeocode).startsWith(geocode)) {
                            if (!matchingAreas.contains(area))
                                matchingAreas.add(area);
                            String matchedGeocode = String.valueOf(userGeocode);
                            matchingGeocodesSet.add(matchedGeocode);
                            if (matchedGeocode.length() > 2) // e.g. "48" or "48xxxx", just the first two chars
                                matchingProvinceCodes.add(matchedGeocode.substring(0, 2));
                            if (matchedGeocode.length() == 2)
                                matchingProvinceCodes.add(matchedGeocode);
                        }
                    }
                }
            }
        }

        Set<String> areaNamesSet = new HashSet<>();

        // if we've only got one matching geocode, let's search by that
        if (matchingGeocodesSet.size() == 1) {
            String singleGeocode = matchingGeocodesSet.iterator().next();
            // Here a single matched geocode longer than two characters is enough to query the
            // database.
            if (singleGeocode.length() > 2) {
                Location location = LocationsDbManager.getInstance().getLocationsByGeocode(singleGeocode);
                if (location != null) {
                    if (!location.getScale().equals("PT")) {
                        String subTitle = location.getSubTitle().replace(", Canada", "");
                        return location.getName() + ", " + subTitle;
                    }
                    return location.getName();
                }
            }
        }

        // a single, short enough area name is used as is
        if (alert.area.size() == 1) {
            boolean hasCapSpecificGeocode = false;
            {
                for (final String geocode : alert.area.get(0).getGeocodes()) {
                    if (geocode.length() > 2) {
                        hasCapSpecificGeocode = true;
                        break;
                    }
                }
            }
            // Names of 100 characters or more fall through to the province-based name.
            if (alert.area.get(0).getName(alert.getAlertLanguage()).length() < 100) {
                if (hasCapSpecificGeocode) {
                    return appendProvinceIfNeeded(alert.area.get(0).getName(alert.getAlertLanguage()), alert, null);
                }
                return alert.area.get(0).getName(alert.getAlertLanguage());
            }
        }

        boolean hasAnyCapSpecificGeocode = false;
        {
            for (final AlertsResponse.Area area : alert.area) {
                for (final String geocode : area.getGeocodes()) {
                    if (geocode.length() > 2) {
                        hasAnyCapSpecificGeocode = true;
                        break;
                    }
                }
            }
        }

        // add province/territory name to set
        for (String code :
                matchingProvinceCodes) {
            String provinceNomName;
            if (alert.getAlertLanguage().equalsIgnoreCase("fr"))
                provinceNomName = provinceOrTerritoryNoms.get(code);
            else
                provinceNomName = provinceOrTerritoryNames.get(code);
            if (provinceNomName != null) {
                areaNamesSet.add(provinceNomName);
            }
        }
        // then, create a sorted array of the unique values...
        List<String> areaNames = new ArrayList<>(areaNamesSet);

        // sort the list alphabetically
        Collections.sort(areaNames);

        // and finally... join the names into a single string
        String name;
        if (areaNames.size() > 0) {
            if (hasAnyCapSpecificGeocode) {
                String partsOf = StringUtils.getLocalizedString(AlertableApp.getInstance().getApplicationContext(), alert.getAlertLanguage(), R.string.parts_of);
                name = TextUtils.join(" " + AlertableApp.getInstance().getString(R.string.and) + " ", areaNames);
                name = String.format(partsOf, name);
            } else {
                name = TextUtils.join(" " + AlertableApp.getInstance().getString(R.string.and) + " ", areaNames);
            }
        } else {
            // With no province names collected, for example when only "none" areas matched, the
            // first area's name is used.
            name = alert.area.get(0).getName(alert.getAlertLanguage());
        }

        name = StringUtils.capitalizeFirstLetter(name
                .replace("de de", "de")
                .replace("de du", "du"));

        return name;
    }

    /**
     * Precondition: in French the name must be non-empty, because its first character is read. The
     * article follows that character in lowercase: a listed vowel gives "d'", "y" or "q" gives
     * "du", anything else gives "de". For example, "Ottawa" gives "Prés d'Ottawa", "Québec" gives
     * "Prés du Québec" and "Montréal" gives "Prés de Montréal". Any other language gives "Near "
     * plus the name.
     */
    public static String nearPrefixed(final String name, final String alertLanguage) {

        if (alertLanguage.startsWith("fr")) {

            char first = name.charAt(0);
            first = Character.toLowerCase(first);

            String vowels = "aeiouéçâêîôûàèùëïü";
            String consonants = "yq";

            if (vowels.indexOf(first) != -1)
                return "Prés d\'" + name; // single quote instead of apostrophe

            if (consonants.indexOf(first) != -1)
                return "Prés du " + name;

            return "Prés de " + name;
        } else
            return "Near " + name;
    }

    @Deprecated
    static String formatLocationDescription(String locDesc, String provinceNomName) {
        String locName;
        String kmLine;
        // cut/remove unneeded information from locDesc...
        locDesc = locDesc.replaceAll("(?i)\\d+\\s?+[km]+\\s+[nsew|north|south|east|west]+\\s+[ofdeu'|from]+\\s+", "");

        if (provinceNomName.isEmpty())
            return StringUtils.capitalizeFirstLetter(locDesc);

        // now we will STRIP any occurrences of ", <province>"
        int indexOfProvinceName = locDesc.indexOf(", " + provinceNomName);
        if (indexOfProvinceName > -1) {
            // Whatever follows ", <province>" is kept as the tail and appended after the rebuilt
            // province.
            kmLine = locDesc.substring(indexOfProvinceName + 2 + provinceNomName.length());
            locName = locDesc.substring(0, indexOfProvinceName);
        } else {
            // let's search for " - offshore", " - sous la mer", and " - felt"/" - ressenti"
            kmLine = "";
            indexOfProvinceName = locDesc.toLowerCase().indexOf(" - offshore");
            if (indexOfProvinceName < 0)
                indexOfProvinceName = locDesc.toLowerCase().indexOf(" - sous la mer");
            if (indexOfProvinceName < 0)
                indexOfProvinceName = locDesc.toLowerCase().indexOf(" - felt");
            if (indexOfProvinceName < 0)
                indexOfProvinceName = locDesc.toLowerCase().indexOf(" - ressenti");
            if (indexOfProvinceName >= 0) {
                kmLine = locDesc.substring(indexOfProvinceName);
                kmLine = kmLine.toLowerCase();
                kmLine = StringUtils.capitalizeWords(kmLine);
                locName = locDesc.substring(0, indexOfProvinceName);
            } else
                locName = locDesc;
        }

        // Only names written entirely in capitals are re-cased word by word.
        if (locName.equals(locName.toUpperCase()))
            locName = StringUtils.capitalizeWords(locName.toLowerCase()).trim();

        locName = StringUtils.capitalizeFirstLetter(locName);

        locName = locName.trim();
        locName += ", " + provinceNomName;
        kmLine = StringUtils.capitalizeWords(kmLine.toLowerCase());
        locName = locName + kmLine;
        return locName;
    }

    /**
     * Returns the abbreviation for the first geocode longer than two characters whose first two
     * characters are a known key, or "" when none is found. Two-character geocodes are skipped.
     */
    private String getProvinceAbbreviationFromCap(List<CapResponse.CapArea> areas) {
        for (CapResponse.CapArea area :
                areas) {
            for (AreaResponse.Geocode geocode :
                    area.getGeocodes()) {
                if (geocode.value.length() > 2) {
                    String code = geocode.value.substring(0, 2);
                    String province = provinceOrTerritoryCodes.get(code);
                    if (province != null)
                        return province;
                }
            }
        }
        return "";
    }

    /**
     * Same search as above, over the alert's own area geocodes.
     */
    private String getProvinceAbbreviationFromAlertArea(List<AlertsResponse.Area> areas) {
        for (AlertsResponse.Area area :
                areas) {
            for (String geocode :
                    area.getGeocodes()) {
                if (geocode.length() > 2) {
                    String code = geocode.substring(0, 2);
                    String province = provinceOrTerritoryCodes.get(code);
                    if (province != null)
                        return province;
                }
            }
        }
        return "";
    }

    // if you pass it "BC", you'll get back "British Columbia", or "Colombie-Britannique" if fr
    public static String canonicalizeProvinceName(String provinceAbbr, Locale locale) {
        // The abbreviation matches without case. An abbreviation not in the table returns null.
        for (HashMap.Entry<String, String> m : provinceOrTerritoryCodes.entrySet()) {
            if (provinceAbbr.equalsIgnoreCase(m.getValue())) {
                // this is the property we want to return
                if (locale.getLanguage().equals(new Locale("fr").getLanguage())) {
                    return provinceOrTerritoryNoms.get(m.getKey());
                } else {
                    return provinceOrTerritoryNames.get(m.getKey());
                }
            }
        }
        return null;
    }

    /**
     * Only codes with more than two digits resolve, so 35 returns null while 3506 gives "35" and
     * then "Ontario" (or "de l'Ontario" for French).
     */
    public static String provinceNameForCode(int provinceCode, Locale locale) {
        String geocode = String.valueOf(provinceCode);
        if (geocode.length() > 2) {
            if (locale.getLanguage().equals(new Locale("fr").getLanguage())) {
                return provinceOrTerritoryNoms.get(geocode.substring(0, 2));
            } else {
                return provinceOrTerritoryNames.get(geocode.substring(0, 2));
            }
        }
        return null;
    }

    public static String provinceAbbreviationForCode(String geocode) {
        // A null argument becomes the text "null", whose prefix "nu" is not a key, so null is
        // returned. For example, "4806016" gives "AB".
        geocode = String.valueOf(geocode);
        if (geocode.length() > 2) {
            return provinceOrTerritoryCodes.get(geocode.substring(0, 2));
        }
        return null;
    }

    /**
     * Resolves each area geocode to Location rows, trying locationsMap first and otherwise
     * querying the database. The database is opened for the whole loop and closed once at the end.
     */
    private List<Location> getAreaLocations(AlertsResponse.Alert alert) {
        LocationsDbAdapter locationsDbAdapter = new LocationsDbAdapter(AlertableApp.getInstance());
        locationsDbAdapter.openDB();
        List<Location> locations = new ArrayList<>();
        for (AlertsResponse.Area area :
                alert.area) {
            for (String geocode : area.getGeocodes()) {
                // search in our HashMap first!
                if (locationsMap.get(geocode) != null)
                    locations.add(locationsMap.get(geocode));
                else {
                    // search in our locations database
                    Location loc = null;
                    Cursor cursor = locationsDbAdapter.searchLocationsByGeocode(geocode);
                    while (cursor.moveToNext()) {
                        // Columns 1 to 5 are read as name, subtitle, type, scale and geocode. The
                        // Location constructor takes geocode before scale.
                        String name = cursor.getString(1);
                        String subtitle = cursor.getString(2);
                        String locType = cursor.getString(3);
                        String locScale = cursor.getString(4);
                        String locGeocode = cursor.getString(5);
                        loc = new Location(name, subtitle, locType, locGeocode, locScale);
                        locations.add(loc);
                    }
                    cursor.close();
                    // The cache stores the last row built for the geocode, or null when the query
                    // returned no rows.
                    locationsMap.put(geocode, loc);
                }
            }
        }
        locationsDbAdapter.closeDB();
        return locations;
    }

    /**
     * Returns the first alert in the full feed whose identifier matches after trimming both sides,
     * ignoring case, or null when none does.
     */
    public AlertsResponse.Alert getAlertByIdentifier(String identifier) {
        AlertsResponse.Alert foundAlert = null;
        for (AlertsResponse.Alert alert :
                allAlerts) {
            if (alert.getIdentifier().trim().equalsIgnoreCase(identifier.trim())) {
                foundAlert = alert;
                break;
            }
        }
        return foundAlert;
    }

    /**
     * Same search by id: trimmed, case-insensitive and over the full feed.
     */
    public AlertsResponse.Alert getAlertById(String id) {
        AlertsResponse.Alert foundAlert = null;
        for (AlertsResponse.Alert alert :
                allAlerts) {
            if (alert.getId().trim().equalsIgnoreCase(id.trim())) {
                foundAlert = alert;
                break;
            }
        }
        return foundAlert;
    }

    /**
     * Same search by incident id over the full feed.
     */
    public AlertsResponse.Alert getAlertByIncidentsId(String incidentsId) {
        AlertsResponse.Alert foundAlert = null;
        for (AlertsResponse.Alert alert :
                allAlerts) {
            if (alert.getIncidentsId().trim().equalsIgnoreCase(incidentsId.trim())) {
                foundAlert = alert;
                break;
            }
        }
        return foundAlert;
    }

    /**
     * A null code becomes "other". "other" with detail fog or brouillard becomes "fog". "weather"
     * or "temperature" becomes "cold" for extreme cold or froid extrême, and "heat" for heat or
     * chaleur. For example, ("Weather", "Heat") gives "heat". Any other input is returned
     * unchanged, keeping its case.
     */
    public static String correctEventCode(String eventCode, String eventDetail) {
        if (eventCode != null) {
            if (eventDetail != null) {
                if (eventCode.equalsIgnoreCase("other")) {
                    if (eventDetail.equalsIgnoreCase("fog") || eventDetail.equalsIgnoreCase("brouillard")) {
                        eventCode = "fog";
                    }
                } else if (eventCode.equalsIgnoreCase("weather") || eventCode.equalsIgnoreCase("temperature")) {
                    if (eventDetail.equalsIgnoreCase("extreme cold") || eventDetail.equalsIgnoreCase("froid extrême")) {
                        eventCode = "cold";
                    } else if (eventDetail.equalsIgnoreCase("heat") || eventDetail.equalsIgnoreCase("chaleur")) {
                        eventCode = "heat";
                    }
                }
            }
        } else {
            eventCode = "other";
        }
        return eventCode;
    }
}
