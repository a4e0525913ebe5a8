/*
 * Runs each request on the IntentService worker thread, in the order copy, MediaStore entry, then
 * set as default. The track comes from app assets, a remote URL or a local file path. Whatever the
 * outcome, exactly one local broadcast is sent. Any IOException or RuntimeException in those steps
 * becomes ERROR, with String.valueOf of the message, so a missing message is sent as "null". A
 * missing AUDIO_ITEM extra fails in copy with a NullPointerException and is reported the same way.
 */
package com.miritix.donwilliams;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm sound (4), the
 * types of RingtoneManager: copies it into the shared Ringtones, Notifications or Alarms folder,
 * adds it to MediaStore as that kind of sound and sets it as the default. It answers RINGTONE_SET,
 * or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.miritix.donwilliams.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is missing, the type falls back to RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            Uri uri = addToMediaStore(copy(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            answer = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // CATEGORY_DEFAULT is added so the answer goes only to receivers whose filters list that
        // category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the shared folder for the type and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Type 2 selects Notifications and type 4 selects Alarms, while any other value, including
        // 1, falls back to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The file name is the part of the URL after its last '/'. For example, "tracks/song.mp3"
        // gives "song.mp3", and a URL with no '/' is used whole. A file of the same name is
        // overwritten.
        File target = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is put in front of asset paths, so folder "tracks" and URL
            // "a.mp3" open "tracks/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        return item.isRemote() ? new URL(item.url).openStream() : new FileInputStream(item.url);
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Any earlier row for the same path is removed first, so setting the same track again
        // leaves only one entry.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(path));
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // Only the flag that matches the type is true, and the copy is never marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }

    private static String mimeType(String path) {
        // Guessed from the file name's extension, with audio/mpeg used when the extension is not
        // recognised.
        String type = java.net.URLConnection.guessContentTypeFromName(path);
        return type != null ? type : "audio/mpeg";
    }
}
