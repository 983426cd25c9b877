/*
 * Models a CAP alert document for Moshi and picks the info block that applies to this device.
 * CapAlert.getInfo filters the info list by expiry and by geocode overlap with the user's saved
 * areas, plus location areas when follow-me is on. It then prefers the user's language, then
 * English, then the first match, then the first block. CapInfo exposes typed views of CAP
 * parameters, found by case-insensitive substring match on valueName. These decode Base64 rich
 * text, parse link and poll JSON with Gson, and map an earthquake headline's magnitude to a
 * distance. getInfo reads PrefsManager, so that manager must be ready before it is called.
 */
package com.zalvovo.alertable.api.model;

import android.util.Base64;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.Instant;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.ChronoUnit;
import org.threeten.bp.temporal.TemporalAccessor;

public class CapResponse {

    public CapAlert alert;

    public String cap;

    public static class CapAlert {

        private List<CapInfo> info;

        /**
         * A single block is returned without any filtering; a null info list returns null, and an
         * empty one falls through every step to null as well.
         */
        public CapInfo getInfo(AlertsResponse.Alert alert) {

            if (info == null) return null;
            if (info.size() == 1) return info.get(0);

            List<CapInfo> candidates = new ArrayList<>();

            List<Integer> userGeocodes = PrefsManager.getInstance().getGeocodes();

            // With follow-me on, the geocodes of the tracked location also count as the user's
            // areas.
            if (PrefsManager.getInstance().getFollowMe()) {
                userGeocodes.addAll(PrefsManager.getInstance().getLocationGeocodes());
            }
            // Find all applicable info blocks
            for (CapInfo capInfo : info) {

                boolean skip = false;

                // For an ended alert, a block whose expiry is more than one hour after now is
                // skipped; expires must parse as an ISO zoned date-time, or DateTimeParseException
                // propagates.
                if (alert.state != null && alert.state.equalsIgnoreCase("ended")) {
                    if (capInfo.expires != null && !capInfo.expires.isEmpty()) {

                        DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
                        TemporalAccessor accessor = formatter.parse(capInfo.expires);
                        Instant expires = Instant.from(accessor);

                        Instant tomorrow = Instant.now().plus(1, ChronoUnit.HOURS);

                        if (expires.isAfter(tomorrow)) {
                            skip = true;
                        }
                    }
                }

                if (skip) {
                    continue;
                }

                if (capInfo.area != null) {
                    checkArea:
                    for (CapArea capArea : capInfo.area) {
                        for (Integer userGeocode : userGeocodes) {
                            int userCode = userGeocode;
                            List<AreaResponse.Geocode> capGeocodes = capArea.getGeocodes();
                            for (AreaResponse.Geocode geocode : capGeocodes) {
                                String userCodeText = String.valueOf(userCode);
                                // User codes longer than four digits match when they begin with
                                // the CAP code, so 35201 matches 352; shorter ones match when the
                                // CAP code begins with them, so 35 matches 3520; the labeled break
                                // adds each block at most once.
                                if (userCodeText.length() > 4) {
                                    if (userCodeText.startsWith(geocode.value)) {
                                        candidates.add(capInfo);
                                        break checkArea;
                                    }
                                } else {
                                    if (geocode.value.startsWith(userCodeText)) {
                                        candidates.add(capInfo);
                                        break checkArea;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // One matching block wins outright, whatever its language.
            if (candidates.size() == 1) {
                return candidates.get(0);
            }

            // Find the one matching user's language setting
            CapInfo enInfo = null;
            // Languages are compared by substring after lowercasing, so fr-CA contains fr; the
            // first block with the preferred language returns at once, while the last English one
            // seen is kept as a fallback.
            for (CapInfo capInfo : candidates) {
                if (capInfo.language.toLowerCase().contains(Globals.getPreferredLanguage())) {
                    return capInfo;
                } else if (capInfo.language.toLowerCase().contains("en")) {
                    enInfo = capInfo;
                }
            }

            if (enInfo != null) {
                return enInfo;
            }

            // Reached when matches exist but none is in the preferred language or English, so the
            // first match is taken.
            if (candidates.size() > 0) {
                return candidates.get(0);
            }


            // No matching info block; fall back to the first one.
            if (info != null && info.size() > 0) {
                return info.get(0);
            }

            return null;
        }
    }

    /**
     * Each helper below scans parameter for the first entry whose lowercased valueName contains
     * its key, so a name such as layer:WirelessImmediate:1.0 matches wirelessimmediate; later
     * entries with the same key are never read.
     */
    public static class CapInfo {
        public String language;

        public String description;

        public String instruction;

        public String headline;

        public String expires;

        public String web;

        public List<CapParameter> parameter;

        public List<EventCode> eventCode;

        public List<CapResource> resource;

        public List<CapArea> area;

        public String richDescription() {
            return getRichContentForParameter("alternatedescription");
        }

        public String richInstructions() {
            return getRichContentForParameter("alternateinstruction");
        }

        /**
         * Decodes the first matching value from Base64 as UTF-8, then strips <p></p> and
         * <p><br></p> as prefixes and then as suffixes through StringUtils; an undecodable value
         * is printed and yields null, and an empty decoded string is returned unchanged.
         */
        private String getRichContentForParameter(String param) {
            String content = null;

            if (parameter != null && param != null) {
                for (CapParameter capParameter : parameter) {
                    if (capParameter.valueName != null && capParameter.valueName.toLowerCase().contains(param.toLowerCase())) {
                        String decodedString = null;
                        String value = capParameter.value;
                        if (value != null && !value.isEmpty()) {
                            try {
                                byte[] data = Base64.decode(value, Base64.DEFAULT);
                                decodedString = new String(data, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (decodedString != null && !decodedString.isEmpty()) {
                            decodedString = StringUtils.removeSuffix(StringUtils.removeSuffix(StringUtils.removePrefix(StringUtils.removePrefix(decodedString, "<p></p>"), "<p><br></p>"), "<p></p>"), "<p><br></p>");
                        }
                        content = decodedString;
                        break;
                    }
                }
            }

            return content;
        }

        /**
         * The first matching value must equal yes in any case; a null value gives false.
         */
        public boolean isWireless() {
            boolean result = false;
            if (parameter != null) {
                for (CapParameter capParameter : parameter) {
                    if (capParameter.valueName != null && capParameter.valueName.toLowerCase().contains("wirelessimmediate")) {
                        result = capParameter.value != null && capParameter.value.equalsIgnoreCase("yes");
                        break;
                    }
                }
            }

            return result;
        }

        public String getReceiptURL() {
            String result = null;
            if (parameter != null) {
                for (CapParameter capParameter : parameter) {
                    if (capParameter.valueName != null && capParameter.valueName.toLowerCase().contains("receiptrequest")) {
                        result = capParameter.value;
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * The value must be a JSON object, and its link key is returned; malformed JSON reaches
         * the caller as Gson's JsonSyntaxException.
         */
        public String getFeedbackLinkURL() {
            String result = null;
            if (parameter != null) {
                for (CapParameter capParameter : parameter) {
                    if (capParameter.valueName != null && capParameter.valueName.toLowerCase().contains("linkrequest")) {
                        String json = capParameter.value;
                        Gson gson = new Gson();
                        Type stringStringMap = new TypeToken<HashMap<String, String>>(){}.getType();
                        Map<String, String> map = gson.fromJson(json, stringStringMap);
                        // A missing or empty value parses to null, which leaves no link.
                        result = map != null ? map.get("link") : null;
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Gson maps the value onto PollRequest by field name, namely title, options with id and
         * title, choice and link; unknown keys are ignored.
         */
        public PollRequest getPollRequest() {
            PollRequest result = null;
            if (parameter != null) {
                for (CapParameter capParameter : parameter) {
                    if (capParameter.valueName != null && capParameter.valueName.toLowerCase().contains("pollrequest")) {
                        String json = capParameter.value;
                        Gson gson = new Gson();
                        result = gson.fromJson(json, PollRequest.class);
                        break;
                    }
                }
            }

            return result;
        }

        public boolean isEarthquake() {
            boolean result = false;
            if (eventCode != null) {
                for (EventCode code : eventCode) {
                    if (code.value != null && code.value.toLowerCase().contains("earthquake")) {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }

        // Parse headline for distance indicator for earthquake alerts.
        public float getDistance() {
            // 25000 is the result when there is no headline or no m= marker.
            float distance =  25000.0f;

            if (headline != null) {
                String lowcase = headline.toLowerCase();
                int m = lowcase.indexOf("m=");
                if (m > -1) {
                    float mLevel = 2;
                    // The value ends at the next space, or at the end of a headline that ends with it.
                    int end = lowcase.indexOf(" ", m + 2);
                    // Takes the text after m= up to the next space, e.g. headline M=4.1 near town
                    // lowercases to m=4.1 and yields 4.1.
                    String magnitudeText = lowcase.substring(m + 2, end > -1 ? end : lowcase.length()); // for example: 4.1

                    // Text that is empty or fails to parse keeps the starting level 2, which falls
                    // in the lowest tier.
                    try {
                        if (!magnitudeText.isEmpty()) {
                            mLevel = Float.parseFloat(magnitudeText);
                        }
                    } catch (Exception e) {
                    }

                    // Magnitude tiers: under 3 gives 25000, under 4 gives 50000, under 5 gives
                    // 100000 and anything higher 150000, so 4.1 gives 100000.
                    if (mLevel < 3.0f) {
                        distance = 25000;
                    } else if (mLevel < 4.0f) {
                        distance = 50000;
                    } else if (mLevel < 5.0f) {
                        distance = 100000;
                    } else {
                        distance = 150000;
                    }

                }
            }

            return distance;
        }

        public String getBroadcastText() {
            String text = null;

            if (parameter != null) {
                for (CapParameter capParameter : parameter) {
                    if (capParameter.valueName != null && capParameter.valueName.toLowerCase().contains("broadcasttext")) {
                        text = capParameter.value;
                        break;
                    }
                }
            }

            return text;
        }

        /**
         * Unlike the other parameter keys, this one contains an underscore, alert_coverage.
         */
        public String getAlertCoverage() {
            String text = null;

            if (parameter != null) {
                for (CapParameter capParameter : parameter) {
                    if (capParameter.valueName != null && capParameter.valueName.toLowerCase().contains("alert_coverage")) {
                        text = capParameter.value;
                        break;
                    }
                }
            }

            return text;
        }
    }

    public static class CapParameter {
        public String valueName;

        public String value;
    }

    public static class CapResource {
        public String resourceDesc;

        public String mimeType;

        public String size;

        public String uri;
    }

    public static class EventCode {
        public String valueName;

        public String value;
    }

    /**
     * getInfo matches the geocode values here against the user's areas by prefix.
     */
    public static class CapArea {

        public String areaDesc;

        private List<AreaResponse.Geocode> geocode;

        public String circle;

        private String polygon;
        public List<AreaResponse.Geocode> getGeocodes() {
            return geocode;
        }

        private String polygonArray;

        /**
         * Splits polygon on #, e.g. a#b gives [a, b]; Arrays.asList returns a fixed-size list, and
         * a null polygon gives null.
         */
        public List<String> getPolygonArray() {
            if (polygon != null) {
                return Arrays.asList(polygon.split("#"));
            }

            return null;
        }
    }

    /**
     * Filled by Gson from a pollrequest parameter value, not by Moshi.
     */
    public static class PollRequest {
        public String title;
        public List<PollOption> options;
        public String choice;
        public String link;
    }

    public static class PollOption {
        public int id;
        public String title;
    }
}
