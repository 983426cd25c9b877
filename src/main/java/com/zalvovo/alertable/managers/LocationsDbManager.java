package com.zalvovo.alertable.managers;

import android.database.Cursor;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.model.Location;
import com.zalvovo.alertable.model.LocationsDbAdapter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks places up in the bundled locations database, by geocode or by name.
 */
public class LocationsDbManager {

    private static final int SEARCH_LIMIT = 20;

    private static LocationsDbManager instance;

    public static LocationsDbManager getInstance() {
        if (instance == null)
            instance = new LocationsDbManager();
        return instance;
    }

    /**
     * The first place whose code list holds geocode, or null.
     */
    public Location getLocationsByGeocode(String geocode) {
        LocationsDbAdapter adapter = new LocationsDbAdapter(AlertableApp.getInstance());
        adapter.openDB();
        Cursor cursor = adapter.searchLocationsByGeocode(geocode);
        Location location = cursor.moveToFirst() ? fromCursor(cursor) : null;
        cursor.close();
        adapter.closeDB();
        return location;
    }

    /**
     * Places whose English or French name contains filter, accents and case ignored, e.g.
     * "montre" finds Montréal.
     */
    public List<Location> getLocations(String filter) {
        String ascii = Normalizer.normalize(filter.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        List<Location> locations = new ArrayList<>();
        LocationsDbAdapter adapter = new LocationsDbAdapter(AlertableApp.getInstance());
        adapter.openDB();
        Cursor cursor = adapter.searchLocationsByName(ascii, SEARCH_LIMIT);
        while (cursor.moveToNext()) {
            locations.add(fromCursor(cursor));
        }
        cursor.close();
        adapter.closeDB();
        return locations;
    }

    private static Location fromCursor(Cursor cursor) {
        return new Location(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(5), cursor.getString(4));
    }
}
