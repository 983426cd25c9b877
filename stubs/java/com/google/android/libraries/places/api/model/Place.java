// Stand-in for the Places SDK for Android (com.google.android.libraries.places), a Google web service not reachable here.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public final class Place {
    private final String name;
    private final LatLng latLng;
    private final LatLngBounds viewport;
    private final List<Type> types;

    private Place(Builder b) {
        name = b.name;
        latLng = b.latLng;
        viewport = b.viewport;
        types = b.types;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public LatLngBounds getViewport() {
        return viewport;
    }

    public List<Type> getTypes() {
        return types;
    }

    public enum Field {
        ADDRESS_COMPONENTS, ID, LAT_LNG, NAME, TYPES, VIEWPORT
    }

    /**
     * Only a few of the real enum's many values are listed here, as with Field above.
     */
    public enum Type {
        ADMINISTRATIVE_AREA_LEVEL_1, ADMINISTRATIVE_AREA_LEVEL_2, ADMINISTRATIVE_AREA_LEVEL_3,
        GEOCODE, LOCALITY, OTHER, POLITICAL, ROUTE, SUBLOCALITY
    }

    public static final class Builder {
        private String name;
        private LatLng latLng;
        private LatLngBounds viewport;
        private List<Type> types;

        /** The id is not read back here. */
        public Builder setId(String id) {
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Builder setViewport(LatLngBounds viewport) {
            this.viewport = viewport;
            return this;
        }

        public Builder setTypes(List<Type> types) {
            this.types = types;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
