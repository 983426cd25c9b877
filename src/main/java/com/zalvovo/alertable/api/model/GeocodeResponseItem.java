package com.zalvovo.alertable.api.model;

import java.util.List;

/**
 * One item of the geocode_lookup/ reply: a place name, its geocodes and its polygons (each a
 * string of space-separated "lat,lng" points).
 */
public class GeocodeResponseItem {
    public String name;
    public List<String> geocodes;
    public List<String> polygons;
    public double confidence;

    @Override
    public String toString() {
        return "GeocodeResponseItem{name=" + name + ", geocodes=" + geocodes
                + ", polygons=" + (polygons == null ? 0 : polygons.size()) + ", confidence=" + confidence + "}";
    }
}
