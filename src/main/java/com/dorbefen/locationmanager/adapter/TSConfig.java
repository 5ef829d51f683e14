/*
 * Keeps the library's settings as one JSON string in private SharedPreferences. Each getter parses
 * that string anew, so a value saved by update is seen by the next read from any instance. update
 * merges keys into what is stored rather than replacing it. Each getter falls back to its own
 * default when its key is absent or of the wrong type. shouldPersist combines the persist mode
 * with a location's geofence mark to decide whether that location qualifies.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept as one JSON object in SharedPreferences. An app sets them with
 * {@link #update(JSONObject)}; a setting it never set reads as its default.
 */
public class TSConfig {

    /**
     * Values of persistMode read by shouldPersist; NONE and any unlisted number store nothing.
     */
    public static final int PERSIST_MODE_NONE = 0;
    public static final int PERSIST_MODE_ALL = 1;
    public static final int PERSIST_MODE_GEOFENCE = 2;
    public static final int PERSIST_MODE_LOCATION = 3;

    private static final String PREFS_NAME = "TSLocationManager";
    private static final String PREFS_KEY = "config";

    private final SharedPreferences prefs;

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getApplicationContext());
    }

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives "{}", so a fresh install reads every default. A corrupt string is logged
     * and read as empty, and stays stored until the next update overwrites it.
     */
    private JSONObject read() {
        try {
            return new JSONObject(prefs.getString(PREFS_KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Unreadable config, using defaults"), e);
            return new JSONObject();
        }
    }

    /** Saves the given settings over the stored ones. */
    public void update(JSONObject settings) {
        // Merge, not replace: keys absent from settings keep their stored values. {"persist":
        // true} after {"persist": false, "autoSync": false} leaves autoSync false.
        JSONObject config = read();
        try {
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, settings.get(key));
            }
        } catch (JSONException e) {
            // If any key fails, nothing is written, so a partial merge is never saved.
            TSLog.logger.error(TSLog.error("Config not saved"), e);
            return;
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next read sees the change.
        prefs.edit().putString(PREFS_KEY, config.toString()).apply();
    }

    public float getOdometer() {
        return (float) read().optDouble("odometer", 0);
    }

    public boolean getIsMoving() {
        return read().optBoolean("isMoving", false);
    }

    /** -1: no limit. */
    public int getMaxRecordsToPersist() {
        // LocationStore itself prunes only for values above 0.
        return read().optInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        // Defaults to one day. LocationStore drops rows older than this many days on each insert;
        // 0 or below turns that off.
        return read().optInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return read().optBoolean("persist", true);
    }

    public int getPersistMode() {
        return read().optInt("persistMode", PERSIST_MODE_ALL);
    }

    public boolean getAutoSync() {
        return read().optBoolean("autoSync", true);
    }

    /** Sent with each sync and handed to PersistEvent. */
    public JSONObject getParams() {
        // A missing or non-object params reads as an empty object. It is parsed anew on every
        // call, so callers may add keys freely.
        JSONObject params = read().optJSONObject("params");
        return (params != null) ? params : new JSONObject();
    }

    public String getUrl() {
        return read().optString("url", "");
    }

    public boolean getDebug() {
        return read().optBoolean("debug", false);
    }

    /**
     * Example: with PERSIST_MODE_LOCATION, a location marked by setGeofence returns false, so
     * geofence transitions are not kept while plain fixes are.
     */
    public boolean shouldPersist(TSLocation location) {
        switch (getPersistMode()) {
            case PERSIST_MODE_ALL:
                return true;
            case PERSIST_MODE_GEOFENCE:
                return location.isGeofence();
            case PERSIST_MODE_LOCATION:
                return !location.isGeofence();
            default:
                return false;
        }
    }
}
