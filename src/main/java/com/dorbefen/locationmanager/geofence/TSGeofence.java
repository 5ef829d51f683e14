/*
 * Holds an added geofence's identifier, centre and radius as immutable values; GeofenceDAO stores
 * and rebuilds it column for column.
 */
package com.dorbefen.locationmanager.geofence;

/** A geofence the app added: a circle of radius metres around a point. */
public class TSGeofence {

    private final String identifier;
    private final double latitude;
    private final double longitude;
    /**
     * Metres, as a float to match Geofence.Builder's circular region.
     */
    private final float radius;

    public TSGeofence(String identifier, double latitude, double longitude, float radius) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
