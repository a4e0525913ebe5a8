package com.miritix.donwilliams;

final class Audio538324$16 implements RemoteTrackInfoTask.Listener {
    final Audio538324 activity;
    final AudioItem item;

    Audio538324$16(Audio538324 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        Audio538324.access$3300(this.activity, this.item, listenerStats);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 record the message. Any other code is ignored.
        if (i == -3 || i == -1) {
            this.activity.trackInfoError = str;
        }
    }
}
