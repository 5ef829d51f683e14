package com.dorbefen.locationmanager.util;

import android.app.Service;
import android.content.Context;

/** Ends the service start that delivered a piece of background work. */
public class BackgroundTaskManager {

    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public void stopBackgroundTask(Context context, int startId) {
        // A non-Service context stops nothing; stopSelf(startId) ends the service only if startId
        // is its latest start.
        if (context instanceof Service) {
            ((Service) context).stopSelf(startId);
        }
    }
}
