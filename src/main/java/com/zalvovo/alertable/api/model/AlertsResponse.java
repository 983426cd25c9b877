/*
 * Mirrors the JSON alert feed for Moshi: entries holds Alert objects, each with bilingual fields
 * and a list of Area objects. Most accessors pick the French or English variant through
 * getAlertLanguage. That method honours the user's preferred language only when both event names
 * are present and more specific than the generic Alert or Alerte labels. Status helpers compare
 * the raw state, level, type and flag strings case-insensitively. getCode hands the raw code to
 * AlertsManager for correction.
 */
package com.zalvovo.alertable.api.model;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.managers.AlertsManager;
import com.squareup.moshi.Json;

import java.util.List;

public class AlertsResponse {

    public List<Alert> entries;

    public static class Alert {

        private static final String ENGLISH = "en";
        private static final String FRENCH = "fr";

        @Json(name="event_en")
        private String eventEn;

        @Json(name="event_fr")
        private String eventFr;

        @Json(name="type_fr")
        private String typeFr;

        @Json(name="type_en")
        public String typeEn;

        public String level;

        public String sent;

        public String updated;

        public String event;

        @Json(name="html_link")
        public String htmlLink;

        public String sender;

        public String state;

        private String code;

        @Json(name="cap_link")
        public String capLink;

        @Json(name = "author_en")
        private String authorEn;

        @Json(name = "author_fr")
        private String authorFr;

        @Json(name = "broadcast_immediate")
        private String broadcastImmediate;

        /**
         * The JSON key wireless_immediate fills the field wireless, which isWireless reads.
         */
        @Json(name = "wireless_immediate")
        private String wireless;

        /**
         * A missing key leaves false, the Java default.
         */
        @Json(name = "feedback_request")
        public boolean feedbackRequest;

        @Json(name = "receipt_request")
        public boolean receiptRequest;

        private String identifier;

        /**
         * E.g. eventFr Feu with eventEn Fire follows the preferred language, while eventFr Feu
         * with eventEn Alert always returns Feu.
         */
        public String getEvent() {
            String userLang = getAlertLanguage();
            return userLang.equalsIgnoreCase(FRENCH) ? eventFr : eventEn;
        }

        /**
         * Passes eventEn along with the raw code so AlertsManager can correct it; isEarthquake
         * uses this corrected value, while isAdminMessage reads the raw field.
         */
        public String getCode() {
            return AlertsManager.correctEventCode(code, eventEn);
        }

        public String getType() {
            String userLang = getAlertLanguage();
            return userLang.equalsIgnoreCase(FRENCH) ? typeFr : typeEn;
        }

        public String getAuthor() {
            String userLang = getAlertLanguage();
            return userLang.equalsIgnoreCase(FRENCH) ? authorFr : authorEn;
        }

        /**
         * An alert is active unless state is present and not active, or typeEn is ended or
         * cancelled, so missing state and type mean active; e.g. Active with Update is active,
         * Active with Ended is not.
         */
        public boolean isActive() {
            if (state != null) {
                if (!state.equalsIgnoreCase("active")) {
                    return false;
                }
            }

            if (typeEn != null) {
                if (typeEn.equalsIgnoreCase("ended") || typeEn.equalsIgnoreCase("cancelled")) {
                    return false;
                }
            }

            return true;
        }

        public boolean isCritical() {
            return level != null && level.equalsIgnoreCase("critical");
        }

        /**
         * Widens isCritical: a non-critical level still qualifies when broadcast_immediate is yes.
         */
        public boolean isFilteredCritical() {
             return (level != null && level.equalsIgnoreCase("critical")) ||
                     broadcastImmediate != null && broadcastImmediate.equalsIgnoreCase("yes");
        }

        public boolean isWireless() {
            return wireless != null && wireless.equalsIgnoreCase("yes");
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getId() {
            return id;
        }

        private String id;

        public String incidents;

        public String getIncidentsId() {
            return incidents;
        }

        public String getHtmlLink() {
            return htmlLink;
        }

        /**
         * A missing, empty or Alerte French name gives English even for French users; a specific
         * French name with a missing, empty or Alert English name gives French; only when both
         * names are specific does the preferred language decide.
         */
        public String getAlertLanguage() {
            if (eventFr != null && !eventFr.isEmpty() && !eventFr.equalsIgnoreCase("Alerte")) {
                if (eventEn != null && !eventEn.isEmpty() && !eventEn.equalsIgnoreCase("Alert")) {
                    return Globals.getPreferredLanguage().equalsIgnoreCase(FRENCH) ? FRENCH : ENGLISH;
                } else {
                    return FRENCH;
                }
            }
            return ENGLISH;
        }

        public boolean isEarthquake() {
            String code = getCode();
            return code != null && code.equalsIgnoreCase("earthquake");
        }

        /**
         * Matches admin or testmessage against the raw code field, not getCode's corrected value.
         */
        public boolean isAdminMessage(){
            return code.equalsIgnoreCase("admin") || code.equalsIgnoreCase("testmessage");
        }

        @Json(name="coverage_en")
        private String coverageEn;

        @Json(name="coverage_fr")
        private String coverageFr;

        /**
         * Takes the language from the caller; anything other than fr, in any case, gives the
         * English coverage.
         */
        public String getAlertCoverage(String lang) {
            return lang.equalsIgnoreCase(FRENCH) ? coverageFr : coverageEn;
        }

        public String point;

        public List<Area> area;
    }

    /**
     * Holds area names in both languages plus the geocode strings.
     */
    public static class Area {

        @Json(name="name_en")
        public String nameEn;

        @Json(name="name_fr")
        public String nameFr;

        private List<String> geocode;

        public List<String> getGeocodes() {
            return geocode;
        }

        /**
         * Follows the app's preferred language, not the alert's getAlertLanguage, so an area name
         * can differ in language from its alert's text.
         */
        public String getName() {
            String userLang = Globals.getPreferredLanguage();
            return userLang.equalsIgnoreCase("fr") ? nameFr : nameEn;
        }

        public String getName(String lang) {
            return lang.equalsIgnoreCase("fr") ? nameFr : nameEn;
        }
    }

}
