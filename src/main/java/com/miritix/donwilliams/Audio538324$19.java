package com.miritix.donwilliams;

import android.widget.Toast;

final class Audio538324$19 implements Runnable {
    final Audio538324 activity;

    Audio538324$19(Audio538324 audio) {
        this.activity = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        // Removes dialog 3 and shows the message with a duration of 1, Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
