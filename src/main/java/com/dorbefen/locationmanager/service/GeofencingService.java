/*
 * Receives geofence transition intents. It logs and ends any start that carries no event or an
 * error, and passes each valid event, with its start id, to GeofenceTransitionHandler. The static
 * running flag is true from onCreate until onDestroy.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorbefen.locationmanager.geofencing.GeofenceTransitionHandler;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Started by Play Services with each geofence transition: the PendingIntent of the app's
 * geofencing request names this service.
 */
public class GeofencingService extends Service {

    /**
     * Volatile so checks from other threads see the current lifecycle state.
     */
    static volatile boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            TSLog.logger.warn(TSLog.warn("GeofencingService started without a geofencing event"));
            // Ended with its own startId; stopSelf(startId) has no effect if a newer start has
            // arrived, so a newer start is not cut short.
            BackgroundTaskManager.getInstance().stopBackgroundTask(this, startId);
        } else if (event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing error: " + GeofenceStatusCodes.getStatusCodeString(event.getErrorCode())));
            BackgroundTaskManager.getInstance().stopBackgroundTask(this, startId);
        } else {
            // The handler gets the startId and is left to end this start. GeofenceTransitionTest
            // expects that to happen one second after the transition is posted.
            new GeofenceTransitionHandler(this, event, startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
