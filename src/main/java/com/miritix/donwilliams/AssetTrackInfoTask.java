/*
 * Gives TrackTagsTask's tag reader the descriptor of a bundled asset; each constructor passes one
 * receiver to the superclass and null for the other.
 */
package com.miritix.donwilliams;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset.
 */
class AssetTrackInfoTask extends TrackTagsTask<AssetFileDescriptor> {
    AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback, null);
    }

    AssetTrackInfoTask(TrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        try {
            // An asset descriptor covers a region of a larger file, so the offset and length bound
            // the read to the asset's own bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // The descriptor is closed even when setDataSource throws.
            fd.close();
        }
    }
}
