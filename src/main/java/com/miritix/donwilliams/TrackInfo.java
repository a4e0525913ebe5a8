package com.miritix.donwilliams;

/**
 * The tags read from a track's file; a missing tag is "".
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
