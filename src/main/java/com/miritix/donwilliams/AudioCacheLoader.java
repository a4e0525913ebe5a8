/*
 * Runs each intent in turn on IntentService's worker thread: it opens the private file named by
 * FILENAME, parses it into a cache map, registers that map with AudioCacheService under the same
 * name, then broadcasts the outcome locally.
 */
package com.miritix.donwilliams;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map kept in the app's private file FILENAME and registers it under that name
 * with AudioCacheService. It answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.miritix.donwilliams.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.miritix.donwilliams.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // The stream is closed on every path; readFrom turns an unknown state name into an
        // IOException, so unreadable content ends as ERROR.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // MERGE_AND_DELETE is passed back unchanged, and is false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.miritix.donwilliams.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
