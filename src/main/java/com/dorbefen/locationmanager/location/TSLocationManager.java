/*
 * Takes a snapshot of the device's location providers from the system LocationManager, with one
 * boolean per provider name.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the state of the device's location providers. */
public class TSLocationManager {

    private final LocationManager locationManager;

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context.getApplicationContext());
    }

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Each location provider's name, with whether it is on now. */
    public JSONObject getCurrentLocationProvider() {
        JSONObject state = new JSONObject();
        try {
            // getAllProviders lists disabled providers too, so one that is off appears as false
            // rather than missing, as in {"gps": true, "network": false}. A JSON error stops the
            // loop and returns the providers gathered so far.
            for (String provider : locationManager.getAllProviders()) {
                state.put(provider, locationManager.isProviderEnabled(provider));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return state;
    }
}
