package com.miritix.donwilliams;

/**
 * A live stream server's listener statistics. empty() is one shared instance that stands for
 * "no statistics": callers compare it by reference.
 */
final class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String serverName = "";

    static ListenerStats empty() {
        return EMPTY;
    }

    String getServerName() {
        return serverName;
    }
}
