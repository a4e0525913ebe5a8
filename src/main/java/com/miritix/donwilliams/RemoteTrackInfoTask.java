/*
 * Fetches a stream server's listener statistics on a background thread, reports them on the main
 * thread, and supports two ways of reporting. One constructor takes a TrackInfoCallback, which
 * receives the stats or null. The other takes a Listener, which gets either the stats or an error
 * message with a code. doInBackground stores errorMessage and errorCode for onPostExecute to read.
 * It makes two requests: the status page, then a separate request to the stream itself for its
 * name header.
 */
package com.miritix.donwilliams;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its listener statistics: the status line of its 7.html page
 * (current listeners, status, peak, max, unique listeners, bitrate, song) and the icy-name that
 * it sends with the stream.
 */
class RemoteTrackInfoTask extends AsyncTask<String, Void, ListenerStats> implements TrackInfoLoader {
    /** The server did not answer. */
    static final int ERROR_NO_ANSWER = -1;
    /** The server answered with something other than a status line. */
    static final int ERROR_BAD_ANSWER = -3;
    private static final int TIMEOUT_MILLIS = 5000;

    interface Listener {
        void onResult(ListenerStats stats);

        void onError(String message, int code);
    }

    private final TrackInfoCallback callback;
    private final Listener listener;
    /**
     * errorMessage and errorCode are set only on a failed run, and onPostExecute reads them only
     * when the stats are null.
     */
    private String errorMessage;
    private int errorCode;

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    RemoteTrackInfoTask(Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        String body;
        URL stream;
        try {
            stream = new URL(urls[0]);
            // The status page is found at /7.html on the stream's own protocol, host and port, and
            // the stream's path is dropped. When the stream URL gives no port, getPort returns -1
            // and the default port is used. A malformed URL is an IOException too, so it also ends
            // up as ERROR_NO_ANSWER.
            body = read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            errorMessage = String.valueOf(e.getMessage());
            return null;
        }
        ListenerStats stats = parse(body);
        if (stats == null) {
            errorCode = ERROR_BAD_ANSWER;
            // The raw body becomes the error message, which lets a listener show what the server
            // actually sent.
            errorMessage = body;
            return null;
        }
        // This is only reached after a good parse, and a failed name lookup does not cancel the
        // stats.
        stats.serverName = readServerName(stream);
        return stats;
    }

    /** Parses "current,status,peak,max,unique,bitrate,song" from the page body, or null. */
    static ListenerStats parse(String page) {
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The offset of 6 skips the "<body>" tag. A limit of 7 keeps any commas in the song inside
        // the last field. For example, "12,1,40,100,9,128,A, B" gives 12 current listeners,
        // bitrate 128 and "A, B". The song field itself is not parsed.
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops when read returns -1 at end of stream, or 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The icy-name header of the stream, or "" when there is none. */
    private static String readServerName(URL stream) {
        HttpURLConnection connection = null;
        try {
            connection = open(stream);
            // The request property has to be set before getHeaderField, because getHeaderField
            // connects. Only the headers are read, and the stream body is never consumed.
            connection.setRequestProperty("Icy-MetaData", "1");
            String name = connection.getHeaderField("icy-name");
            return name != null ? name : "";
        } catch (IOException e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Each limit applies separately to connecting and to reading, so one request can take
        // longer than 5 seconds in total.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Stream servers give their status page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // Only one of callback and listener is non-null, and which one depends on the constructor
        // used.
        if (callback != null) {
            callback.infoLoaded(stats);
        } else if (stats != null) {
            listener.onResult(stats);
        } else {
            listener.onError(errorMessage, errorCode);
        }
    }
}
