/*
 * Plays a named sound from the app's raw resources when the debug setting is on, and does nothing
 * otherwise.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays the app's raw sound resources as audible debug cues while the config's debug setting is on.
 */
public class TSMediaPlayer {

    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // Looks the name up in the app's own package; 0 means there is no such raw resource, and
        // the call returns silently.
        int resId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        if (resId == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, resId);
        if (player != null) {
            // Each player releases itself when playback completes, so no reference has to be kept.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
