/*
 * Stores the most probable activity from each activity-recognition intent in a static field read
 * through getMostProbableActivity.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/** Started by Play Services with activity recognition results; keeps the most probable activity. */
public class ActivityRecognitionService extends Service {

    /**
     * Starts as UNKNOWN at confidence 0, so a read before any result still gets an activity.
     * Volatile makes each new result visible to other threads.
     */
    private static volatile DetectedActivity mostProbableActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 0);

    public static DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result != null) {
            mostProbableActivity = result.getMostProbableActivity();
        }
        // Each start ends as soon as its result is kept; START_NOT_STICKY stops the system from
        // restarting the service without an intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
