package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.content.Intent;

/** Whether GeofencingService is running, and its start when it is not. */
public class ServiceStatus {

    public static boolean isRunning(Context context) {
        return GeofencingService.running;
    }

    public static void ensureRunning(Context context) {
        if (!isRunning(context)) {
            // This intent holds no geofencing event, so the service logs a warning and ends that
            // start.
            context.startService(new Intent(context, GeofencingService.class));
        }
    }
}
