/*
 * Runs queries over the locations table through LocationsDbHelper and returns raw cursors. openDB
 * must run before any search, since both searches use the database it opens. Both searches extend
 * one shared SELECT, so their cursors always have the same columns.
 */
package com.zalvovo.alertable.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvovo.alertable.Globals;

/**
 * Queries locations.sqlite. Every cursor has the columns 0 row id, 1 name in the preferred
 * language, 2 subtitle, 3 type ("locality"), 4 scale, 5 code.
 */
public class LocationsDbAdapter {

    private final LocationsDbHelper helper;
    /**
     * Null until openDB has run.
     */
    private SQLiteDatabase db;

    public LocationsDbAdapter(Context context) {
        helper = new LocationsDbHelper(context);
    }

    public void openDB() {
        db = helper.getReadableDatabase();
    }

    public void closeDB() {
        helper.close();
    }

    private static String select() {
        // For French the French name is used, and COALESCE falls back to the English one where it
        // is NULL; every other language gets the English name.
        String name = Globals.getPreferredLanguage().equals("fr")
                ? "COALESCE(" + LocationsDbHelper.NOM_COLUMN + ", " + LocationsDbHelper.NAME_COLUMN + ")"
                : LocationsDbHelper.NAME_COLUMN;
        return "SELECT " + LocationsDbHelper.ROW_ID_COLUMN + ", " + name + ", " + LocationsDbHelper.SUBTITLE_COLUMN
                + ", 'locality', " + LocationsDbHelper.SCALE_COLUMN + ", " + LocationsDbHelper.CODE_COULMN
                + " FROM " + LocationsDbHelper.TABLE_NAME;
    }

    /**
     * Rows whose space-separated code list holds geocode.
     */
    public Cursor searchLocationsByGeocode(String geocode) {
        // Padding the stored list with a space on each side lets one LIKE match whole codes only:
        // the list "3506 3507" becomes " 3506 3507 ", which matches "% 3506 %" but not "% 350 %".
        return db.rawQuery(select() + " WHERE ' ' || " + LocationsDbHelper.CODE_COULMN + " || ' ' LIKE ?",
                new String[]{"% " + geocode + " %"});
    }

    /**
     * Rows whose accent-folded English or French name contains asciiFilter (case-insensitive),
     * names starting with it first.
     */
    public Cursor searchLocationsByName(String asciiFilter, int limit) {
        String contains = "%" + asciiFilter + "%";
        String prefix = asciiFilter + "%";
        // The ORDER BY expression is 1 for prefix matches and 0 for the rest, so DESC puts prefix
        // matches first; within each group rows sort by result column 2, the displayed name.
        return db.rawQuery(select() + " WHERE " + LocationsDbHelper.NAME_ASCII_COLUMN + " LIKE ? OR "
                        + LocationsDbHelper.NOM_ASCII_COLUMN + " LIKE ? ORDER BY ("
                        + LocationsDbHelper.NAME_ASCII_COLUMN + " LIKE ? OR " + LocationsDbHelper.NOM_ASCII_COLUMN
                        + " LIKE ?) DESC, 2 LIMIT " + limit,
                new String[]{contains, contains, prefix, prefix});
    }
}
