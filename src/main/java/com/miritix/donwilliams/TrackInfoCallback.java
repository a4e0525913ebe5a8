package com.miritix.donwilliams;

/**
 * Gets the result of a lookup: a stream server's statistics, ListenerStats.empty() for a file
 * that was read, or null when nothing could be read.
 */
interface TrackInfoCallback {
    void infoLoaded(ListenerStats stats);
}
