package com.zalvovo.alertable.api.model;

import com.zalvovo.alertable.model.Location;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A place the user receives alerts for, stored in preferences as Gson JSON. Two locations are
 * equal when their names and geocodes are, which is what the map annotation ids are built from.
 */
public class UserLocation {
    /** Place types drawn as areas; a point location (long-press) or an address shows its centre. */
    private static final List<String> AREA_TYPES = Arrays.asList("locality", "political",
            "sublocality", "administrative_area_level_1", "administrative_area_level_2",
            "administrative_area_level_3", "colloquial_area");

    private String name;
    private List<String> geocodes;
    private List<String> polygons = new ArrayList<>();

    public String title;
    public String subTitle;
    /** "lat,lng" */
    public String center;
    /** "swLat,swLng neLat,neLng" */
    public String bounds;
    public List<String> types;
    public String label;
    /** Key of a LabelProvider template, "NONE" for none. */
    public String templateLabel = "NONE";

    private UserLocation() {
    }

    public UserLocation(String name, List<String> geocodes) {
        this.name = name;
        this.geocodes = geocodes;
        this.title = name;
    }

    public static List<UserLocation> fromJson(String json) {
        Type type = new TypeToken<ArrayList<UserLocation>>() {
        }.getType();
        List<UserLocation> userLocations = new Gson().fromJson(json, type);
        return userLocations != null ? userLocations : new ArrayList<>();
    }

    public static String asJson(List<UserLocation> userLocations) {
        return new Gson().toJson(userLocations);
    }

    /** A location of the bundled database: its code holds the space-separated geocodes. */
    public static UserLocation fromLocation(Location location, Locale locale) {
        UserLocation userLocation = new UserLocation(location.getName(),
                Arrays.asList(location.getCode().split(" ")));
        userLocation.subTitle = location.getSubTitle();
        userLocation.types = Collections.singletonList(location.getType());
        return userLocation;
    }

    public String getName() {
        return name;
    }

    public List<String> getGeocodes() {
        return geocodes;
    }

    public String getCenter() {
        return center;
    }

    public List<String> getPolygons() {
        return polygons;
    }

    public void setPolygons(List<String> polygons) {
        this.polygons = polygons;
    }

    /** Types come as "locality", "pointLocation" or Place type names such as LOCALITY. */
    public boolean showPolygonAnnotations() {
        if (types == null) {
            return true;
        }
        for (String type : types) {
            for (String areaType : AREA_TYPES) {
                if (areaType.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserLocation)) return false;
        UserLocation that = (UserLocation) o;
        return Objects.equals(name, that.name) && Objects.equals(geocodes, that.geocodes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, geocodes);
    }
}
