/*
 * Turns one geofencing event into log output, enriched location data and persisted records. The
 * constructor runs everything: it logs the transition and the triggering geofence ids, adds
 * odometer, device-state and moving-flag extras to the triggering location and posts it as a
 * TSLocation. Then, for each triggering geofence found in GeofenceDAO, it builds a GeofenceEvent,
 * persists its location and posts the event. Each persistLocation call ends by scheduling a stop
 * of the background task named by startId, either directly or from the sync callback; if nothing
 * is persisted, the stop is scheduled at the end of handleGeofenceEvent.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.gate.StorageGate;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceTransitionHandler {

    private final Context context;
    private final int startId;

    public static String LOG_TAG = Application.deobfuscate("");

    /**
     * context and startId are assigned before handleGeofenceEvent runs, because attachDeviceExtras
     * and stopAfterDelay read them during construction.
     */
    public GeofenceTransitionHandler(Context context, GeofencingEvent event, int startId) {
        this.startId = startId;
        this.context = context;
        handleGeofenceEvent(event);
    }

    /**
     * Posts to the main looper, so the stop runs on the main thread delay ms later, whichever
     * thread calls this.
     */
    private void stopAfterDelay(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(LOG_TAG + Application.deobfuscate(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, startId);
            }
        }, delay);
    }
    /**
     * Attaches odometer and battery state to the location's extras.
     */
    private void attachDeviceExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.deobfuscate(""), Application.deobfuscate(""));
        float odometer = config.getOdometer();
        extras.putFloat(Application.deobfuscate(""), odometer);
        // Registering a null receiver only returns the current sticky intent for the filter,
        // without registering anything; a null result skips the device-state entries.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Application.deobfuscate("")));
        if (batteryStatus != null) {
            // Divides one int extra by another as floats, e.g. 45 and 100 give 0.45; a missing
            // extra is read as -1.
            float batteryLevel = batteryStatus.getIntExtra(Application.deobfuscate(""), -1) / (float)batteryStatus.getIntExtra(Application.deobfuscate(""), -1);
            extras.putFloat(Application.deobfuscate(""), batteryLevel);
            int iStatus = batteryStatus.getIntExtra(Application.deobfuscate(""), -1);
            // Both the charging and the full status count as charging.
            boolean isCharging = iStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                    iStatus == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.deobfuscate(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {
        String text = Application.deobfuscate("");
        String message = "";
        // A transition other than enter, exit or dwell leaves message empty and text at its
        // initial value.
        switch (event.getGeofenceTransition()) {
        case Geofence.GEOFENCE_TRANSITION_ENTER:
            message = Application.deobfuscate("");
            text = Application.deobfuscate("");
            break;
        case Geofence.GEOFENCE_TRANSITION_EXIT:
            message = Application.deobfuscate("");
            text = Application.deobfuscate("");
            break;
        case Geofence.GEOFENCE_TRANSITION_DWELL:
            message = Application.deobfuscate("");
            text = Application.deobfuscate("");
        }
        TSMediaPlayer.getInstance().debug(context, message);

        // Builds one log block: a header with the transition text, one row per triggering request
        // id, then a closing line.
        StringBuilder sb = new StringBuilder()
                .append(TSLog.header(Application.deobfuscate("") + text));
        for (Geofence geofence: event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.deobfuscate(""));
        TSLog.logger.info(sb.toString());

        Location location = event.getTriggeringLocation();
        attachDeviceExtras(location);

        TSConfig config               = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO       = GeofenceDAO.getInstance(context);
        TSLocationManager lm = TSLocationManager.getInstance(context);

        // attachDeviceExtras has already set a bundle, so this returns a non-null one.
        Bundle extras           = location.getExtras();
        boolean isMoving        = config.getIsMoving();

        extras.putBoolean(Application.deobfuscate(""), isMoving);

        float odometer      = config.getOdometer();
        extras.putFloat(Application.deobfuscate(""), odometer);

        // Posted once per event, before the per-geofence loop, and carries the current location
        // provider.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), lm.getCurrentLocationProvider()));

        boolean persisted = false;
        for (Geofence g : event.getTriggeringGeofences()) {

            if (config.getMaxRecordsToPersist() != 0) {

                TSGeofence tsgeofence = geofenceDAO.find(g.getRequestId());
                // A request id missing from the DAO is logged and skipped without setting
                // persisted.
                if (tsgeofence == null) {
                    TSLog.logger.error(Application.deobfuscate("") + g.getRequestId());
                    continue;
                }

                TSLocation geofenceLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());

                // Build Geofence event
                GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, geofenceLocation);
                // Persist the geofence event's location.
                persistLocation(geofenceEvent.getLocation());
                // Set after any persistLocation call, because that method schedules its own stop.
                persisted = true;

                // Fire event
                EventBus.getDefault().post(geofenceEvent);
            }
        }
        if (!persisted) {
            stopAfterDelay(1000);
        }
    }

    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        // Locations the config rejects are not stored; the stop is still scheduled.
        if (!config.shouldPersist(location)) {
            stopAfterDelay(1000);
            return;
        }
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (StorageGate.getInstance().isOpen(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.deobfuscate("")));
            }
        } else {
            // Without a subscriber, writing locally needs persist enabled and a nonzero max-days
            // setting.
            if ((config.getMaxDaysToPersist() == 0) || (!config.getPersist())) {
                stopAfterDelay(1000);
                return;
            }

            boolean persisted = LocationStore.getInstance(context).persist(location);
            if (persisted) {
                if (config.getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopAfterDelay(1000);
                        }
                        @Override
                        public void onFailure(String error) {
                            stopAfterDelay(1000);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.deobfuscate("")  + location));
            }
        }
        // Reached after a delegated persist, a local write without auto-sync, or a failed write.
        stopAfterDelay(1000);
    }
}
