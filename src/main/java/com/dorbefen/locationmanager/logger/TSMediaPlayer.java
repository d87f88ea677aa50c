/*
 * Plays a 150 ms beep on the notification stream for a named debug event, but only when the
 * config's debug flag is set, and logs the sound name first. A single shared instance is created
 * eagerly.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays a short debug tone for an event while the config's debug is on.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String sound) {
        // The flag is read on each call, so turning debug off takes effect at the next event.
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        TSLog.logger.debug("Debug sound " + sound);
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        tone.release();
    }
}
