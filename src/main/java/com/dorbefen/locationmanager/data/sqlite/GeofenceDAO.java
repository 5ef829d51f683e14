/*
 * Saves and looks up geofences in the shared database's geofences table, one row per identifier.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/** The geofences the app has added, by identifier. */
public class GeofenceDAO {

    private final DatabaseHelper db;

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context));
    }

    private GeofenceDAO(DatabaseHelper db) {
        this.db = db;
    }

    /** Adds the geofence, replacing one of the same identifier. */
    public void add(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // CONFLICT_REPLACE removes the existing row with this identifier and inserts the new one,
        // so adding "home" twice leaves one row holding the second coordinates.
        db.getWritableDatabase().insertWithOnConflict(DatabaseHelper.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no row has this identifier; at most one row can match, because identifier
     * is the key.
     */
    public TSGeofence find(String identifier) {
        try (Cursor c = db.getReadableDatabase().query(DatabaseHelper.GEOFENCES,
                new String[] {"identifier", "latitude", "longitude", "radius"},
                "identifier = ?", new String[] {identifier}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Column indexes follow the projection above: identifier, latitude, longitude, radius.
            return new TSGeofence(c.getString(0), c.getDouble(1), c.getDouble(2), c.getFloat(3));
        }
    }
}
