// Stand-in for the maker's own SQLiteAssetHelper library (com.zalvovo.sqliteasset), which is not served; the served com.readystatesoftware.sqliteasset 2.0.1 does the work.
package com.zalvovo.sqliteasset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** Opens a database copied from assets/databases/{name} (or a .zip/.gz of it), upgrading by version. */
public class SQLiteAssetHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {
    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
