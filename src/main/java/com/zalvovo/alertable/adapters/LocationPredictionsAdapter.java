/*
 * Holds the types behind the location search suggestion list. LocationPrediction is the common
 * shape, a primary and a secondary text, for two sources. CustomLocationPrediction is built from a
 * local place together with its geocodes. WrappedPlacesLocationPrediction copies the place id and
 * plain texts out of a Places AutocompletePrediction. PlacesAutocompletePredictionAdapter shows
 * any mix of the two, keeps the Places session token they arrived with, and passes the tapped one
 * to an OnLocationPredictionSelectedListener.
 */
package com.zalvovo.alertable.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvovo.alertable.R;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search suggestions of the location screens: places of the bundled database
 * (CustomLocationPrediction) or Places autocomplete results (WrappedPlacesLocationPrediction).
 */
public class LocationPredictionsAdapter {

    public interface OnLocationPredictionSelectedListener {
        void onLocationPredictionSelected(LocationPrediction prediction);
    }

    public interface LocationPrediction {
        String getPrimaryText();

        String getSecondaryText();
    }

    public static class CustomLocationPrediction implements LocationPrediction {
        private final String name;
        private final String subtitle;
        private final List<String> geocodes;

        public CustomLocationPrediction(String code, String name, String subtitle, List<String> geocodes) {
            this.name = name;
            this.subtitle = subtitle;
            this.geocodes = geocodes;
        }

        public List<String> getGeocodes() {
            return geocodes;
        }

        @Override
        public String getPrimaryText() {
            return name;
        }

        @Override
        public String getSecondaryText() {
            return subtitle;
        }
    }

    /**
     * List adapter of the search results; a tap on a row hands its prediction to the listener.
     */
    public static class PlacesAutocompletePredictionAdapter extends BaseAdapter {
        private final Context context;
        private final OnLocationPredictionSelectedListener listener;
        private final List<LocationPrediction> predictions = new ArrayList<>();
        /**
         * Session token of the rows now shown, readable through getToken; null when the rows are
         * local or cleared.
         */
        private AutocompleteSessionToken token;

        public PlacesAutocompletePredictionAdapter(Context context, OnLocationPredictionSelectedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** The token is the Places session the predictions came from, null for local ones. */
        public void setPredictions(AutocompleteSessionToken token, List<LocationPrediction> predictions) {
            // Token and rows are replaced together in this one method, so getToken always matches
            // the rows on screen.
            this.token = token;
            this.predictions.clear();
            // The rows are copied into the adapter's own list, so later changes to the passed list
            // do not show.
            this.predictions.addAll(predictions);
            notifyDataSetChanged();
        }

        public void clearPredictions() {
            // Clearing also drops the token, the same as setting local results.
            setPredictions(null, new ArrayList<>());
        }

        public AutocompleteSessionToken getToken() {
            return token;
        }

        @Override
        public int getCount() {
            return predictions.size();
        }

        @Override
        public LocationPrediction getItem(int position) {
            return predictions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are only positions, so they do not stay stable across a new result set.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so everything below, the click listener included, is
            // set again on every call and no reused row keeps its old prediction.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.row_location_prediction, parent, false);
            final LocationPrediction prediction = getItem(position);
            TextView secondary = view.findViewById(R.id.prediction_secondary);
            ((TextView) view.findViewById(R.id.prediction_primary)).setText(prediction.getPrimaryText());
            secondary.setText(prediction.getSecondaryText());
            // A row without secondary text collapses that line instead of leaving a blank gap.
            secondary.setVisibility(prediction.getSecondaryText() == null ? View.GONE : View.VISIBLE);
            // The listener gets the prediction object itself, captured when this row was bound.
            view.setOnClickListener(v -> listener.onLocationPredictionSelected(prediction));
            return view;
        }

        /**
         * Keeps only the place id, for getId, and plain Strings for the two texts instead of the
         * Places object.
         */
        public static class WrappedPlacesLocationPrediction implements LocationPrediction {
            private final String id;
            private final String primaryText;
            private final String secondaryText;

            public WrappedPlacesLocationPrediction(AutocompletePrediction prediction, Locale locale) {
                this.id = prediction.getPlaceId();
                // Passing null as the style asks Places for the text without style spans; asString
                // turns it into a plain String or keeps null.
                this.primaryText = asString(prediction.getPrimaryText(null));
                this.secondaryText = asString(prediction.getSecondaryText(null));
            }

            private static String asString(SpannableString text) {
                return text == null ? null : text.toString();
            }

            public String getId() {
                return id;
            }

            @Override
            public String getPrimaryText() {
                return primaryText;
            }

            @Override
            public String getSecondaryText() {
                return secondaryText;
            }
        }
    }
}
