/*
 * Downloads one HTTP resource per request on the IntentService's worker thread, in the order
 * requests arrive. onStartCommand runs on the main thread before a request is queued, so a CANCEL
 * marks its URI in a shared set at once; the worker checks that set before starting a download and
 * after each chunk read. The CANCEL intent itself is also queued and, when the worker reaches it,
 * removes the mark again. Data goes to TO_PATH plus ".part" and is renamed to TO_PATH only when
 * complete. Results are broadcast as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.miritix.donwilliams;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Every broadcast echoes the
 * request's extras (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...). The CANCEL action is
 * acted on at once, on the main thread, and stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.miritix.donwilliams.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.miritix.donwilliams.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.miritix.donwilliams.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.miritix.donwilliams.extra.TO_PATH";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /**
     * Concurrent because marks are added on the main thread and removed on the worker thread.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                cancelled.add(from);
            }
        }
        // The CANCEL intent is queued too, so onHandleIntent later sees it in order behind the
        // downloads it could stop.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled: it must not stop a later one.
            if (from != null) {
                cancelled.remove(from);
            }
            return;
        }
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        if (from == null || to == null) {
            broadcast("ERROR", intent, "No URI or path to download");
            return;
        }
        // remove consumes the mark, so one cancel stops one download of that URI.
        if (cancelled.remove(from)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        // Writing to a separate ".part" file means TO_PATH only ever holds a complete download.
        File temp = new File(to + ".part");
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra("com.miritix.donwilliams.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status of 400 or above is turned into an error with the status code and URI.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + from);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.miritix.donwilliams.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" is compared, lowercased: "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + " for " + from);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long received = 0;
            long lastProgress = 0;
            temp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Cancel is seen at most one read (8192 bytes) late; the partial file is
                    // removed before reporting.
                    if (cancelled.remove(from)) {
                        out.close();
                        temp.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; after that at
                    // most one PROGRESS per 500 ms, e.g. chunks at 0, 300 and 600 ms report at 0
                    // and 600.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(result("PROGRESS", intent)
                                .putExtra("com.miritix.donwilliams.extra.PROGRESS_BYTES", received)
                                .putExtra("com.miritix.donwilliams.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // A failed rename is reported like any other I/O error, and the ".part" file is
            // deleted in the catch.
            if (!temp.renameTo(new File(to))) {
                throw new IOException("Unable to write " + to);
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            temp.delete();
            broadcast("ERROR", intent, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every result carries all extras of the request, so receivers can match it to their own
     * request.
     */
    private static Intent result(String what, Intent request) {
        Intent intent = new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    private void broadcast(String what, Intent request, String errorMessage) {
        Intent intent = result(what, request);
        if (errorMessage != null) {
            intent.putExtra("com.miritix.donwilliams.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
