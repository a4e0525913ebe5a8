package com.miritix.donwilliams;

final class Audio538324$18 implements Runnable {
    final Audio538324 activity;
    final AudioItem item;

    Audio538324$18(Audio538324 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Audio538324.access$5300(this.activity);
        Audio538324.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audio538324.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
