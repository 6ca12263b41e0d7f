/*
 * Holds one AudioManager in a lazily made singleton, so every caller reads and changes the same
 * music stream through one service handle.
 */
package com.ralbevex.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Reads and sets the media (music stream) volume.
 */
public class AudioUtils {

    private static AudioUtils sInstance;

    private final AudioManager audioManager;

    private AudioUtils(Context context) {
        // The application context is used instead of the caller's, so the long-lived singleton
        // holds no activity.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AudioUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioUtils(context);
        }
        return sInstance;
    }

    public int getMediaMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMediaVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setMediaVolume(int volume) {
        // Flag 0 changes the level without showing the system volume panel or playing a sound;
        // volume is on the scale 0 to getMediaMaxVolume().
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
