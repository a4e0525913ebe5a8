package com.miritix.donwilliams;

/**
 * Gets the tags of a file, or null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
