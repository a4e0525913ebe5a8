package com.miritix.donwilliams;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache by URL, oldest first. Past its capacity the oldest entry is
 * dropped and its file deleted, which deleteListener hears of. Every state change is told to
 * statusListener. Files live in one directory of the app's private files.
 */
public class AudioCacheMap {
    /** Marks a cache map that is not usable. */
    static final AudioCacheMap INVALID_CACHE_MAP = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String from, String to, boolean ok);
    }

    public volatile CacheControl.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> entries;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.entries = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            boolean ok = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, file.getPath(), ok);
            }
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        CacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        entry(key).pinned = flag;
    }

    public synchronized void setValue(String key, int value) {
        entry(key).value = value;
    }

    public void update(String key, int value, CacheItem.CacheState state) {
        setValue(key, value);
        setStatus(key, state);
    }

    /** Records the entry's file; it must lie in the cache directory. */
    public synchronized void setPath(String key, String path) {
        entry(key).fileName = new File(path).getName();
    }

    public synchronized boolean hasFile(String key) {
        return getItem(key).fileName.length() > 0;
    }

    /** The full path of the entry's file. A key with no entry is taken as a file name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = entries.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getPath();
    }

    /** Where the entry's file is written while it downloads. */
    public String getTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public String getDirectory() {
        return new File(AudioApp.context.getFilesDir(), "audio_cache").getPath();
    }

    /** A file path in the cache directory for a URL: its hash, then its last path segment. */
    public String makeFilePath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /** Takes in the other map's entries, which replace entries for the same URL. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            entries.putAll(copies);
        }
    }

    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.pinned);
            out.writeInt(item.value);
            out.writeUTF(item.state.name());
        }
        out.flush();
    }

    static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readUTF());
                item.fileName = in.readUTF();
                item.pinned = in.readBoolean();
                item.value = in.readInt();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable cache", e);
        }
        return map;
    }
}
