/*
 * Describes one geofence transition: the stored geofence it matched, the fix recorded for it, and
 * the transition as a text action.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/** A geofence transition, posted on EventBus, with the location it recorded. */
public class GeofenceEvent {

    public static final String ACTION_ENTER = "ENTER";
    public static final String ACTION_EXIT = "EXIT";
    public static final String ACTION_DWELL = "DWELL";

    private final TSGeofence geofence;
    private final TSLocation location;
    private final String action;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        this.location = location;
        // ENTER and EXIT map directly; every other transition code, dwell included, becomes DWELL.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = ACTION_ENTER;
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = ACTION_EXIT;
                break;
            default:
                action = ACTION_DWELL;
        }
        // Building the event also marks the location with this identifier and action. From then
        // on, isGeofence is true and toJson includes the "geofence" key.
        location.setGeofence(geofence.getIdentifier(), action);
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }

    public String getAction() {
        return action;
    }
}
