package com.miritix.donwilliams;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type (Playlist.TYPE_AUDIO, TYPE_URL or TYPE_STREAM) tells whether
 * it is a bundled asset, a remote file or a live stream; any other url is a local file.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", "");

    public String title;
    public String url;
    public String description;
    public String type;
    public String artist = "";
    public String album = "";
    public String year = "";
    public final StreamInfo streamInfo;

    /** What is known of the item's stream. */
    public static final class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
        this.streamInfo = new StreamInfo(Playlist.TYPE_STREAM.equals(type));
    }

    public static AudioItem emptyItem() {
        return EMPTY;
    }

    /** Whether both are null or both name the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSame(b));
    }

    public boolean isSame(AudioItem other) {
        return other != null && hasUrl() && url.equals(other.url);
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    public boolean isAsset() {
        return Playlist.TYPE_AUDIO.equals(type);
    }

    public boolean isRemote() {
        return hasUrl() && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{title, url, description, type, artist, album, year});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            AudioItem item = new AudioItem(fields[0], fields[1], fields[2], fields[3]);
            item.artist = fields[4];
            item.album = fields[5];
            item.year = fields[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
