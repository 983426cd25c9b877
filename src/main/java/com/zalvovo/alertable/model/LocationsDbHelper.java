/*
 * Opens the bundled locations.sqlite database through SQLiteAssetHelper at version 5, and exposes
 * the location reference table and its column names as package-level constants so other classes in
 * this package can build queries against it.
 */
package com.zalvovo.alertable.model;

import android.content.Context;

import com.zalvovo.sqliteasset.SQLiteAssetHelper;

public class LocationsDbHelper extends SQLiteAssetHelper {

    static final String TABLE_NAME = "ZLOCATIONREFERENCE";
    static final String ROW_ID_COLUMN = "Z_PK";
    static final String CODE_COULMN = "ZCODE";
    static final String NAME_COLUMN = "ZNAME";
    static final String NOM_COLUMN = "ZNOM";
    static final String NAME_ASCII_COLUMN = "ZNAMEASCII";
    static final String NOM_ASCII_COLUMN = "ZNOMASCII";
    static final String SCALE_COLUMN = "ZSCALE";
    static final String SUBTITLE_COLUMN = "ZSUBTITLE";

    private static final String DATABASE_NAME = "locations.sqlite";
    private static final int DATABASE_VERSION = 5;

    public LocationsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Passing DATABASE_VERSION here keeps the forced-upgrade threshold in step with the
        // declared version, so raising that one constant moves both.
        setForcedUpgrade(DATABASE_VERSION);
    }
}
