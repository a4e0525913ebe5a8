package com.miritix.donwilliams;

final class Audio538324$17 implements TrackInfoListener {
    final Audio538324 activity;
    final AudioItem item;

    Audio538324$17(Audio538324 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio538324.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result still shows the dialog, with the title and URL taken from the item and
        // empty artist, album and year.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audio538324.access$5100(this.activity);
        // The flag is set before showDialog(2) so that it is already true when the dialog is
        // shown.
        this.activity.showingTrackInfo = true;
        Audio538324.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
