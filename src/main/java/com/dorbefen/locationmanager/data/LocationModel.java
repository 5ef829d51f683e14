package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/** A stored location record: its row id and its JSON. */
public class LocationModel {

    private final long id;
    private final JSONObject json;

    /**
     * The JSON is kept as given, not copied, so later changes to it show through getJson.
     */
    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }
}
