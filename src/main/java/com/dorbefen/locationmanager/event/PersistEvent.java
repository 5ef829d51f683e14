package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/** Posted instead of storing a location when the app subscribes to store locations itself. */
public class PersistEvent {

    private final JSONObject json;
    private final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        // The JSON is taken now, so later changes to the location don't show; params is kept as
        // passed.
        this.json = location.toJson();
        this.params = params;
    }

    public JSONObject getJson() {
        return json;
    }

    public JSONObject getParams() {
        return params;
    }
}
