/*
 * Drives downloads and playback from Audio538307 against AudioCacheService, FileDownloader and a
 * TestServer that serves a 20000-byte song, an HTML page and a slower 40000-byte file. Each test
 * saves a playlist of server URLs, opens the screen, picks context-menu items by group number, and
 * checks the cache states, files and local broadcasts that follow. Device.run normally delivers
 * the started services in turn. The cancel test instead feeds one FileDownloader by hand, so that
 * requests arrive while a download runs. The last tests save, reload, merge, trim and sync the
 * cache map.
 */
package com.miritix.donwilliams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Downloads from Audio538307's context menu and the audio cache service. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String BROADCAST = "com.miritix.donwilliams.AudioCache.broadcast.";
    private static final byte[] SONG = new byte[20000];

    private Application app;
    private TestServer server;
    private Audio538307 activity;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        // Cache maps are held statically by file name; putting null for audio_cache.dat keeps an
        // earlier test's entries from carrying over.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // /page.mp3 is sent as text/html, which later ends in an ERROR state, and /slow.mp3 is
        // still downloading when the cancel test sends its requests.
        server = new TestServer().serve("/song.mp3", "audio/mpeg", SONG, 0).serve("/page.mp3", "text/html", SONG, 0)
                .serve("/slow.mp3", "audio/mpeg", new byte[40000], 1000);
    }

    @After
    public void tearDown() {
        // Each test has its own server, closed here even when the test fails.
        server.close();
    }

    private void open(String... paths) throws Exception {
        // Each path becomes four strings in the order Device.savePlaylist reads them. For example,
        // open("/song.mp3") saves "Song 0", the server's /song.mp3 URL, "url" and "".
        String[] items = new String[paths.length * 4];
        for (int i = 0; i < paths.length; i++) {
            items[4 * i] = "Song " + i;
            // Full http URLs, such as a closed server's, are kept as they are; bare paths are
            // resolved against this test's server.
            items[4 * i + 1] = paths[i].startsWith("http") ? paths[i] : server.url(paths[i]);
            items[4 * i + 2] = "url";
            items[4 * i + 3] = "";
        }
        Device.savePlaylist("Audio538307_playlist.json", "Audio538307/playlist_0", items);
        activity = Audio538307Test.open().get();
    }

    private void choose(int position, int group) {
        // Device.run delivers whatever services the menu item started, so the states have settled
        // when choose returns.
        activity.onContextItemSelected(Device.contextItem(activity, position, group));
        Device.run();
    }

    private CacheItem.CacheState state(String path) {
        // Entries are keyed by the full URL the playlist rows hold, not by the path.
        return Device.cacheService.getItem(server.url(path)).state;
    }

    private static void setNetwork(int type) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A negative type means no active network; any other value is a connected network of that
        // ConnectivityManager type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
        open("/song.mp3");
        List<Intent> events = Device.record(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED");
        // Group 12 downloads; Device.run has not been called yet, so the request is only queued,
        // as the QUEUED state and the foreground notification show.
        activity.onContextItemSelected(Device.contextItem(activity, 0, 12));
        assertEquals(CacheItem.CacheState.QUEUED, state("/song.mp3"));
        assertNotNull(shadowOf(Device.cacheService).getLastForegroundNotification());
        Device.run();

        assertEquals(CacheItem.CacheState.DOWNLOADED, state("/song.mp3"));
        File file = new File(Device.cacheService.getFilePath(server.url("/song.mp3")));
        assertEquals(SONG.length, file.length());
        // The service leaves the foreground once the download has ended.
        assertTrue(shadowOf(Device.cacheService).isForegroundStopped());

        // Group 19 deletes the cached file; its DELETED broadcast is the second recorded event,
        // after DOWNLOADED.
        choose(0, 19);
        Device.waitFor(() -> events.size() == 2);
        assertEquals(BROADCAST + "DELETED", events.get(1).getAction());
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenTheDownloadEnds() throws Exception {
        open("/song.mp3");
        // Group 11 downloads and then plays; the 150 ms idle covers the player's 100 ms of
        // preparation.
        choose(0, 11);
        Device.idleFor(150);
        assertTrue(Device.audioService.isPlaying());
        assertEquals("Song 0", Device.audioService.getCurrentTitle());
        assertEquals(CacheItem.CacheState.DOWNLOADED, state("/song.mp3"));
    }

    @Test
    public void cancelledRefusedAndUnansweredDownloadsLeaveNoFile() throws Exception {
        TestServer gone = new TestServer();
        String goneUrl = gone.url("/song.mp3");
        gone.close();
        // Rows 0 to 4 are a slow download, an HTML page, a closed server, the song, and a second
        // slow URL told apart by its query string.
        open("/slow.mp3", "/page.mp3", goneUrl, "/song.mp3", "/slow.mp3?queued");

        // The downloader's worker takes the screen's requests in turn: a running download is
        // cancelled, then one cancelled while it waits never starts and the one before it ends.
        activity.onContextItemSelected(Device.contextItem(activity, 0, 12));
        Intent request = shadowOf(app).getNextStartedService();
        // The downloader is built by hand rather than through Device.run, so its worker keeps
        // running while more requests arrive; the 300 ms sleep lets the slow download get under
        // way.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        downloader.onStartCommand(request, 0, 1);
        Thread.sleep(300);
        // Each pair is a row and a group: cancel row 0 with group 13, download row 4, download row
        // 3, then cancel row 3 while it waits behind row 4.
        int[][] choices = {{0, 13}, {4, 12}, {3, 12}, {3, 13}};
        Intent cancel = null;
        for (int[] choice : choices) {
            activity.onContextItemSelected(Device.contextItem(activity, choice[0], choice[1]));
            cancel = shadowOf(app).getNextStartedService();
            // Every request goes straight to the same downloader, which takes them after the
            // download it is running.
            downloader.onStartCommand(cancel, 0, 2);
        }
        Device.waitFor(() -> state("/slow.mp3?queued") == CacheItem.CacheState.DOWNLOADED
                && state("/song.mp3") == CacheItem.CacheState.CANCELLED);
        // Handles what the finished downloads left pending on the main thread before the states
        // are read.
        Device.run();
        assertEquals(CacheItem.CacheState.CANCELLED, state("/slow.mp3"));
        assertFalse(new File(Device.cacheService.getFilePath(server.url("/slow.mp3"))).exists());
        assertFalse(new File(Device.cacheService.getFilePath(server.url("/song.mp3"))).exists());

        // The last request sent was the queued download's cancel: sent again after that download
        // ended, it leaves a later request for the URL alone.
        downloader.onStartCommand(cancel, 0, 3);
        // Row 3 is requested again and has to complete, which shows the repeated cancel did not
        // reach this later request.
        activity.onContextItemSelected(Device.contextItem(activity, 3, 12));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        Device.waitFor(() -> state("/song.mp3") == CacheItem.CacheState.DOWNLOADED);

        List<Intent> errors = Device.record(BROADCAST + "ERROR");
        // The error message names the page's content type, which is how the text/html refusal is
        // told apart from the closed server's failure.
        choose(1, 12);
        assertEquals(CacheItem.CacheState.ERROR, state("/page.mp3"));
        assertEquals(server.url("/page.mp3"), errors.get(0).getStringExtra("com.miritix.donwilliams.extra.FILE"));
        assertTrue(errors.get(0).getStringExtra("com.miritix.donwilliams.extra.ERROR_MESSAGE").contains("text/html"));
        // The closed server's URL also ends in ERROR, with no file left behind.
        choose(2, 12);
        assertEquals(CacheItem.CacheState.ERROR, Device.cacheService.getItem(goneUrl).state);
        assertFalse(new File(Device.cacheService.getFilePath(goneUrl)).exists());

        // With no network, the download request leaves the entry at NONE and the service leaves
        // the foreground.
        setNetwork(-1);
        Device.cacheService.setEntryStatus(server.url("/slow.mp3"), CacheItem.CacheState.NONE);
        choose(0, 12);
        assertEquals(CacheItem.CacheState.NONE, state("/slow.mp3"));
        assertTrue(shadowOf(Device.cacheService).isForegroundStopped());
    }

    @Test
    public void theCacheIsSavedLoadedMergedUpdatedAndKeptToItsCapacity() throws Exception {
        // A map with capacity 10 is written to the screen's older cache file. The service merges
        // its entry on open, and the file is then removed.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://old/a.mp3", CacheItem.CacheState.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("Audio538307_cache.dat", 0)) {
            old.writeTo(out);
        }
        open("/song.mp3");
        assertTrue(Device.cacheService.isInCache("http://old/a.mp3"));
        Device.waitFor(() -> !app.getFileStreamPath("Audio538307_cache.dat").exists());

        // A download that ends after the screen moved to another cache is written into its own file.
        activity.onContextItemSelected(Device.contextItem(activity, 0, 12));
        Intent download = shadowOf(app).getNextStartedService();
        Device.cacheService.setCurrentCache("other_cache.dat");
        // The held request reaches the service only after the switch, so the finished download has
        // to be stored, pinned and DOWNLOADED, in audio_cache.dat.
        Device.deliver(download);
        Device.run();
        try (FileInputStream in = app.openFileInput("audio_cache.dat")) {
            CacheItem item = AudioCacheMap.readFrom(in).getItem(server.url("/song.mp3"));
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(item.pinned);
        }

        // SAVE_CACHE, then a new service that takes the file as its cache restores the entries.
        Device.cacheService.setEntryValue("http://x/1.mp3", 1234);
        Device.cacheService.onStartCommand(new Intent("com.miritix.donwilliams.AudioCache.action.SAVE_CACHE")
                .putExtra("com.miritix.donwilliams.extra.FILENAME", "saved.dat"), 0, 1);
        Device.run();
        // Clearing the static map for saved.dat makes the new service read the file instead of
        // reusing the map in memory.
        AudioCacheService.putCacheMap("saved.dat", null);
        AudioCacheService restored = Robolectric.setupService(AudioCacheService.class);
        restored.setCurrentCache("saved.dat");
        Device.run();
        assertEquals(1234, restored.getItem("http://x/1.mp3").value);

        // Past its capacity the oldest entry goes, with its file.
        List<Intent> deleted = Device.record(BROADCAST + "DELETED");
        AudioCacheMap map = AudioCacheService.getCacheMap("saved.dat");
        // A real file is created at the entry's path, so its removal can be checked.
        File oldest = new File(map.makeFilePath("http://x/1.mp3"));
        oldest.getParentFile().mkdirs();
        assertTrue(oldest.createNewFile());
        map.setPath("http://x/1.mp3", oldest.getPath());
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            restored.setEntryStatus("http://y/" + i, CacheItem.CacheState.NONE);
        }
        Device.run();
        assertFalse(oldest.exists());
        assertFalse(restored.isInCache("http://x/1.mp3"));
        // FROM_URI in the first DELETED event names the evicted URL.
        assertEquals("http://x/1.mp3", deleted.get(0).getStringExtra("com.miritix.donwilliams.extra.FROM_URI"));
    }

    @Test
    public void cacheSyncBringsTheRowsStatesInLine() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        Device.cacheService.setCurrentCache("audio_cache.dat");
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        String kept = server.url("/kept.mp3");
        String gone = server.url("/gone.mp3");
        String played = server.url("/played.mp3");
        // kept gets a real file and DOWNLOADED; gone is marked DOWNLOADED at a path where no file
        // is made; played is left PLAYING.
        File file = new File(map.makeFilePath(kept));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath(kept, file.getPath());
        map.setStatus(kept, CacheItem.CacheState.DOWNLOADED);
        map.setPath(gone, map.makeFilePath(gone));
        map.setStatus(gone, CacheItem.CacheState.DOWNLOADED);
        map.setStatus(played, CacheItem.CacheState.PLAYING);

        open("/kept.mp3", "/gone.mp3", "/played.mp3");
        // Opening the screen brings the map in line with the rows: played ends STOPPED, kept is
        // pinned, and gone, whose file is missing, falls back to NONE.
        Device.waitFor(() -> map.getItem(played).state == CacheItem.CacheState.STOPPED);
        assertTrue(map.getItem(kept).pinned);
        assertEquals(CacheItem.CacheState.NONE, map.getItem(gone).state);
    }

    @Test
    public void pauseResetAndStopActOnTheTrackPlaying() throws Exception {
        open("/song.mp3");
        Device.row(activity, 0).performClick();
        // 150 ms lets the player prepare and start, then one second of playback moves the position
        // away from 0, so the reset below has something to undo.
        Device.idleFor(150);
        Device.idleFor(1000);
        // Groups 16, 18 and 17 are pause, reset and stop; reset sets both the player position and
        // the entry's stored value of 900 back to 0.
        choose(0, 16);
        assertTrue(Device.audioService.isPaused());
        Device.cacheService.setEntryValue(server.url("/song.mp3"), 900);
        choose(0, 18);
        assertEquals(0, Device.audioService.getPosition());
        assertEquals(0, Device.cacheService.getItem(server.url("/song.mp3")).value);
        choose(0, 17);
        assertEquals(AudioService.PlaybackState.Stopped, Device.audioService.getState());
    }
}
