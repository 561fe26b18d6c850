/*
 * Reads the podcast player type from the default shared preferences. A stored name that matches no
 * PlayerType falls back to STREAM, so a stale or edited preference never reaches callers.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "podcast_player_type";

    /** STREAM unless a known type is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // valueOf accepts only an exact constant name and throws IllegalArgumentException
            // otherwise, which the catch turns into the default.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
