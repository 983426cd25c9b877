package com.zalvovo.alertable.api.model;

import java.util.List;

/**
 * An area's outline from the areas feed: one "lat,lon lat,lon ..." string per polygon.
 */
public class AreaResponse {

    public List<String> polygon;

    /**
     * A CAP geocode entry; only its value (e.g. "3506008") is read.
     */
    public static class Geocode {

        public String value;
    }
}
