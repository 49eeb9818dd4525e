/*
 * Reads the stored playback type from the default shared preferences and falls back to STREAM when
 * none is stored; valueOf throws IllegalArgumentException if the stored text names no
 * PlaybackType.
 */
package com.ixlerel.dev5820.app63127;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYBACK_TYPE = "playback_type";

    private PodcastPreferences() {
    }

    public static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_TYPE, PlaybackType.STREAM.name()));
    }
}
