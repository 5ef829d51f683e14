/*
 * Stores each location as its JSON text with an insert time. Right after every insert, it trims
 * the table by count and by age, using the current TSConfig limits. all returns the rows oldest
 * first as LocationModel objects that carry their row id. destroy deletes exactly those ids, so a
 * caller that reads, sends and then deletes a batch leaves rows inserted in between untouched.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The stored locations, kept within the config's maxRecordsToPersist and maxDaysToPersist. */
public class LocationStore {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    private final DatabaseHelper db;

    public static LocationStore getInstance(Context context) {
        return new LocationStore(context.getApplicationContext());
    }

    private LocationStore(Context context) {
        this.context = context;
        this.db = DatabaseHelper.getInstance(context);
    }

    /** Stores the location; true once stored. */
    public boolean persist(TSLocation location) {
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        // maxDaysToPersist is measured against this insert time, not against the fix's own
        // timestamp.
        values.put("created", System.currentTimeMillis());
        values.put("json", location.toJson().toString());
        // insert returns -1 on failure; pruning is then skipped and the caller gets false.
        if (database.insert(DatabaseHelper.LOCATIONS, null, values) == -1) {
            return false;
        }
        TSConfig config = TSConfig.getInstance(context);
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords > 0) {
            // Keeps the maxRecords highest ids and deletes the rest, with the new row counted.
            // With a limit of 2 and rows 1, 2, 3, row 1 is deleted.
            database.execSQL("DELETE FROM " + DatabaseHelper.LOCATIONS + " WHERE id NOT IN (SELECT id FROM "
                    + DatabaseHelper.LOCATIONS + " ORDER BY id DESC LIMIT ?)", new Object[] {maxRecords});
        }
        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // DAY_MILLIS is a long, so maxDays * DAY_MILLIS is computed in long. One day puts the
            // cutoff 86,400,000 ms before now, and rows created earlier are deleted.
            database.execSQL("DELETE FROM " + DatabaseHelper.LOCATIONS + " WHERE created < ?",
                    new Object[] {System.currentTimeMillis() - maxDays * DAY_MILLIS});
        }
        return true;
    }

    /** Every stored location, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().query(DatabaseHelper.LOCATIONS, new String[] {"id", "json"},
                null, null, null, null, "id")) {
            while (c.moveToNext()) {
                try {
                    records.add(new LocationModel(c.getLong(0), new JSONObject(c.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("Unreadable location record " + c.getLong(0)), e);
                }
            }
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        SQLiteDatabase database = db.getWritableDatabase();
        // The deletes commit together. If one throws before setTransactionSuccessful,
        // endTransaction in the finally rolls all of them back.
        database.beginTransaction();
        try {
            for (LocationModel record : records) {
                // Matched by id only; an id no longer present deletes nothing.
                database.delete(DatabaseHelper.LOCATIONS, "id = ?", new String[] {String.valueOf(record.getId())});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
