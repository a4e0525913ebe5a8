package com.miritix.donwilliams;

import android.content.Context;

/**
 * The app's audio preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player the screens bind to; the app has only the streaming player. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
