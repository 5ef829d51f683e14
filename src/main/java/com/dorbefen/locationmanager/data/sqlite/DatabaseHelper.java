/*
 * Opens the library's SQLite file and creates its two tables on first open. The store classes
 * reach it through getInstance and use its package-private table names.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The library's one SQLite database, shared by LocationStore and GeofenceDAO. */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tslocationmanager.db";
    private static final int DATABASE_VERSION = 1;

    static final String LOCATIONS = "locations";
    static final String GEOFENCES = "geofences";

    private static DatabaseHelper instance;

    private final Context context;

    /** One helper for the application that asks for it. */
    static synchronized DatabaseHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Rebuilt when a different application context asks, so a helper bound to an earlier
        // Application object is never returned for a later one.
        if (instance == null || instance.context != application) {
            instance = new DatabaseHelper(application);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so ordering by id gives insertion order; LocationStore
        // relies on this for oldest-first reads and pruning. created holds epoch milliseconds.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER NOT NULL, json TEXT NOT NULL)");
        // identifier is the primary key, so a second geofence with the same identifier conflicts;
        // GeofenceDAO resolves this by replacing the row.
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL NOT NULL, longitude REAL NOT NULL, radius REAL NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
