package com.miritix.donwilliams;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags with MediaMetadataRetriever. A TrackInfoCallback gets
 * ListenerStats.empty() when the file was read and null when not; a TrackInfoListener gets the
 * tags, or null.
 */
abstract class TrackTagsTask<Source> extends AsyncTask<Source, Void, TrackInfo> implements TrackInfoLoader {
    private final TrackInfoCallback callback;
    private final TrackInfoListener listener;

    TrackTagsTask(TrackInfoCallback callback, TrackInfoListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    /** Points the retriever at the source; throws when it can't be read. */
    abstract void setSource(MediaMetadataRetriever retriever, Source source) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected final void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.infoLoaded(info != null ? ListenerStats.empty() : null);
        } else {
            listener.onTrackInfo(info);
        }
    }
}
