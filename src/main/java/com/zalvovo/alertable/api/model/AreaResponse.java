package com.zalvovo.alertable.api.model;

import java.util.List;

/**
 * An area's outline from the areas feed: one "lat,lon lat,lon ..." string per polygon.
 */
public class AreaResponse {

    public List<String> polygon;

    /**
     * A CAP geocode entry, e.g. {"valueName": "profile:CAP-CP:Location:0.3", "value": "3506008"}.
     */
    public static class Geocode {

        public String valueName;

        public String value;
    }
}
