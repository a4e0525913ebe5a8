package com.miritix.donwilliams;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download that finished for a cache other than the current one: the entry KEY of the
 * cache file AUDIO_CACHE_FILENAME gets the file PATH, its flag and the DOWNLOADED state, and the
 * file is written again. It answers SAVED or ERROR with all the request's extras. It is started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miritix.donwilliams.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miritix.donwilliams.extra.KEY");
        String path = intent.getStringExtra("com.miritix.donwilliams.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = read(filename);
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.miritix.donwilliams.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private AudioCacheMap read(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
