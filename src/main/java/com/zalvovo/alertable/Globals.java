/*
 * Fixed settings of the national build, exposed as static fields and getters: filter setup,
 * location search bounds, label texts and help addresses. FILTER_CONFIG maps each category to its
 * filter types and each type to a list of codes. FILTER_LABEL_CONFIG gives each type a label per
 * language. getPreferredLanguage picks which labels and which help pages are used.
 */
package com.zalvovo.alertable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.Locale;

/**
 * Build configuration of the national app. The filter types must stay those of PrefsInitializer.
 */
public class Globals {

    public static final double MIN_PAYLOAD_VERSION = 2.0;

    public static final String[] ALERT_TYPE_WHITELIST = new String[0];

    public static final String[] LOCATIONS_MUST_CONTAIN = new String[0];

    /**
     * The search bounds are the rectangle running from the southwest corner given first to the
     * northeast corner given second.
     */
    public static final RectangularBounds LOCATION_SEARCH_BOUNDS = RectangularBounds.newInstance(
            new LatLng(41.6, -141.1), new LatLng(83.2, -52.6));

    /**
     * The nesting is category, then type, then codes. For example, "fog" sits under "weather" with
     * the single code "fog", while "other_weather" gathers many codes under one type.
     */
    private static final String FILTER_CONFIG = "{"
            + "\"health\":{\"airquality\":[\"airquality\"],\"drinkingwate\":[\"drinkingwate\"]},"
            + "\"natural\":{\"earthquake\":[\"earthquake\"]},"
            + "\"weather\":{\"fog\":[\"fog\"],\"frost\":[\"frost\"],\"heat\":[\"heat\"],\"rainfall\":[\"rainfall\"],"
            + "\"thunderstorm\":[\"thunderstorm\"],\"wind\":[\"wind\"],"
            + "\"other_weather\":[\"ice\",\"icepressure\",\"rpdcloselead\",\"spclice\",\"freezngspray\",\"blizzard\","
            + "\"blowingsnow\",\"freezedrzl\",\"freezerain\",\"snowfall\",\"snowsquall\",\"winterstorm\",\"arcticout\","
            + "\"coldwave\",\"cold\",\"flashfreeze\",\"windchill\",\"duststorm\",\"hurricane\",\"tropstorm\",\"heatwave\","
            + "\"heathumidity\",\"storm\",\"stormsurge\",\"galewind\",\"hurricfrcwnd\",\"squall\",\"stormfrcwnd\","
            + "\"strongwind\",\"weather\"]}}";

    /**
     * The keys under each language are the type codes of FILTER_CONFIG. AlertFiltersActivity shows
     * a type that has no label here by its raw code.
     */
    private static final String FILTER_LABEL_CONFIG = "{"
            + "\"en\":{\"airquality\":\"air quality\",\"drinkingwate\":\"drinking water\",\"earthquake\":\"earthquake\","
            + "\"fog\":\"fog\",\"frost\":\"frost\",\"heat\":\"heat\",\"rainfall\":\"rainfall\",\"thunderstorm\":\"thunderstorm\","
            + "\"wind\":\"wind\",\"other_weather\":\"other weather\"},"
            + "\"fr\":{\"airquality\":\"qualit\u00e9 de l'air\",\"drinkingwate\":\"eau potable\",\"earthquake\":\"tremblement de terre\","
            + "\"fog\":\"brouillard\",\"frost\":\"gel\",\"heat\":\"chaleur\",\"rainfall\":\"pluie\",\"thunderstorm\":\"orages\","
            + "\"wind\":\"vent\",\"other_weather\":\"autres ph\u00e9nom\u00e8nes m\u00e9t\u00e9o\"}}";

    /**
     * Any default language other than French falls back to English. For example, fr_CA and fr_FR
     * both give "fr", and de_DE gives "en".
     */
    public static String getPreferredLanguage() {
        return "fr".equals(Locale.getDefault().getLanguage()) ? "fr" : "en";
    }

    public static String getFilterConfig() {
        return FILTER_CONFIG;
    }

    public static String getFilterLabelConfig() {
        return FILTER_LABEL_CONFIG;
    }

    /**
     * null: the national app draws and names areas of every province and territory.
     */
    public static String locationPrefix() {
        return null;
    }

    public static String getFaqUrl() {
        // The FAQ and privacy pages both take the chosen language as a path segment.
        return "https://www.warnhub.example/" + getPreferredLanguage() + "/faq/";
    }

    public static String getPrivacyPolicyUrl() {
        return "https://www.warnhub.example/" + getPreferredLanguage() + "/privacy/";
    }

    public static String getMissingAlertEmail() {
        return "support@warnhub.example";
    }

    public static String getAlertableLogosUrlPath() {
        return "/alertable-logos/";
    }

    /**
     * This is an empty JSON object, so there are no custom suggestions.
     */
    public static String getCustomLocationSuggestions() {
        return "{}";
    }
}
