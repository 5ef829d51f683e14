/*
 * Wraps one Android fix with the activity detected for it and an optional provider-state object.
 * Once a geofence transition claims it, it also holds that geofence's identifier and action.
 * toJson turns all of this into the object that is stored, posted and uploaded. The uuid is fixed
 * when the object is built, so repeated toJson calls on one instance share it.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.DetectedActivity;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix as the library records it: the fix, the extras the library attached to it,
 * the device's activity, the provider state when given and, once set, the geofence it belongs to.
 */
public class TSLocation {

    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final DetectedActivity activity;
    /**
     * May be null; toJson then leaves out the "provider" key.
     */
    private final JSONObject provider;
    /**
     * Null until a transition claims this fix; isGeofence depends on it alone.
     */
    private JSONObject geofence;

    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    /** Marks this location as recorded by the given geofence's transition. */
    public void setGeofence(String identifier, String action) {
        // A new object replaces any earlier mark, so the last transition wins.
        geofence = new JSONObject();
        try {
            geofence.put("identifier", identifier);
            geofence.put("action", action);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    public boolean isGeofence() {
        return geofence != null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            // The fix's own time in milliseconds, not the time it was stored.
            json.put("timestamp", location.getTime());

            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            json.put("coords", coords);

            JSONObject extras = new JSONObject();
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // wrap converts each extra to a JSON-compatible value. A value it cannot
                    // convert comes back null, and put with null drops the key.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            json.put("extras", extras);

            JSONObject activityJson = new JSONObject();
            // Numeric DetectedActivity codes; activity must be non-null here, since only
            // JSONException is caught.
            activityJson.put("type", activity.getType());
            activityJson.put("confidence", activity.getConfidence());
            json.put("activity", activityJson);

            if (provider != null) {
                json.put("provider", provider);
            }
            if (geofence != null) {
                json.put("geofence", geofence);
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
