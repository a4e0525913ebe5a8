package com.miritix.donwilliams;

import android.app.Application;
import android.content.Context;

/**
 * The app's start. It hands its Context to the helpers that are called without one
 * (NetworkState, the cache directory of AudioCacheMap, the playlist builder of the managers).
 */
public class AudioApp extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
