package com.miritix.donwilliams;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file by its path.
 */
class LocalTrackInfoTask extends TrackTagsTask<String> {
    LocalTrackInfoTask(TrackInfoCallback callback) {
        super(callback, null);
    }

    LocalTrackInfoTask(TrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String path) {
        retriever.setDataSource(path);
    }
}
