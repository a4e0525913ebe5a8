package com.miritix.donwilliams;

/**
 * One entry of an audio cache: the name of its file in the cache directory, whether the
 * download is kept (pinned), a value (the playback position) and its state.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean pinned;
    public int value;
    public CacheState state = CacheState.NONE;

    /** The shared item returned for a URL that has no entry. */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.pinned = pinned;
        item.value = value;
        item.state = state;
        return item;
    }
}
