// Stand-in for the Places SDK for Android (com.google.android.libraries.places), a Google web service not reachable here.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.List;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final List<Place.Type> placeTypes;

    private AutocompletePrediction(Builder b) {
        placeId = b.placeId;
        primaryText = b.primaryText;
        secondaryText = b.secondaryText;
        placeTypes = b.placeTypes;
    }

    public static Builder builder(String placeId) {
        return new Builder(placeId);
    }

    public String getPlaceId() {
        return placeId;
    }

    public List<Place.Type> getPlaceTypes() {
        return placeTypes;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondaryText, matchStyle);
    }

    /** Primary and secondary text joined with ", " as the service gives it. */
    public SpannableString getFullText(CharacterStyle matchStyle) {
        // Here the full text is built from the two parts, so primary Paris with secondary France
        // gives Paris, France, and an empty secondary gives Paris alone; the real class returns
        // the service's own full text, set by a builder method this one lacks.
        return styled(secondaryText.isEmpty() ? primaryText : primaryText + ", " + secondaryText, matchStyle);
    }

    // The service's match offsets are not known here, so no match style is applied.
    private static SpannableString styled(String text, CharacterStyle matchStyle) {
        return new SpannableString(text);
    }

    public static final class Builder {
        private final String placeId;
        private String primaryText = "";
        private String secondaryText = "";
        private List<Place.Type> placeTypes = new ArrayList<>();

        private Builder(String placeId) {
            this.placeId = placeId;
        }

        public Builder setPrimaryText(String primaryText) {
            this.primaryText = primaryText;
            return this;
        }

        public Builder setSecondaryText(String secondaryText) {
            this.secondaryText = secondaryText;
            return this;
        }

        public Builder setPlaceTypes(List<Place.Type> placeTypes) {
            this.placeTypes = placeTypes;
            return this;
        }

        public AutocompletePrediction build() {
            return new AutocompletePrediction(this);
        }
    }
}
