package com.miritix.donwilliams;

/**
 * The calls through which a screen controls an audio cache: entries by URL with a file, a flag
 * that marks a kept download, a value (the playback position) and a state.
 */
public interface CacheControl {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setCurrentCache(String filename);

    void setEntryFlag(String key, boolean flag);

    void setEntryValue(String key, int value);

    void updateEntry(String key, int value, CacheItem.CacheState state);

    void setEntryStatus(String key, CacheItem.CacheState state);

    CacheItem getItem(String key);

    boolean isInCache(String key);

    boolean hasFile(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    String getCacheDirectory();
}
