/*
 * Exercises the second audio screen against the services Device provides. The first open builds
 * the rows and saves them to Audio538324_playlist.json, a second open loads that file, and tapping
 * a row starts playback. The other test saves a playlist of one file track and two streams. It
 * fakes the file's tags through ShadowMediaMetadataRetriever and serves one stream from a
 * TestServer. It then opens Track info on each row and expects a toast for the stream whose server
 * is closed.
 */
package com.miritix.donwilliams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The second audio screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio538324Test {
    /**
     * The PLAYLIST_NOT_LOADED and PLAYLIST_LOADED action names are appended to this prefix.
     */
    private static final String BROADCAST = "com.miritix.donwilliams.Audio538324.PlaylistManager.broadcast.";
    private Application app;

    @Before
    public void setUp() {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private static ActivityController<Audio538324> open() {
        ActivityController<Audio538324> controller = Robolectric.buildActivity(Audio538324.class).setup();
        Device.run();
        return controller;
    }

    @Test
    public void opensWithItsRowsExpandedAndSavedThenLoadedAndPlaysATappedOne() {
        // The receiver is registered before the first open, so the broadcasts from both opens go
        // into one list; the test expects the second open's event at index 1.
        List<Intent> events = Device.record(BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_LOADED");
        ActivityController<Audio538324> first = open();
        List<String> expected = List.of("Amanda", "Tulsa Time", "Slow Waltz", "Quiet Night");
        assertEquals("More Songs", first.get().getSupportActionBar().getTitle().toString());
        assertEquals(expected, Device.rows(first.get()));
        assertTrue(app.getFileStreamPath("Audio538324_playlist.json").exists());
        // The second screen is a new activity, so its rows have to come from the file saved here.
        first.pause().stop().destroy();

        Audio538324 second = open().get();
        assertEquals(BROADCAST + "PLAYLIST_LOADED", events.get(1).getAction());
        assertEquals(expected, Device.rows(second));

        Device.row(second, 1).performClick();
        Device.run();
        // Device.setUp gives every source 100 ms of preparation, so 150 ms is enough for playback
        // to begin.
        Device.idleFor(150);
        assertTrue(Device.audioService.isPlaying());
        assertEquals("Tulsa Time", Device.audioService.getCurrentTitle());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatisticsAndToastsAFailedLookup() throws Exception {
        // Robolectric keys retriever metadata by data source; this turns a file-descriptor source
        // into "asset@" plus its offset, so the asset's tags can be registered under a known key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = app.getAssets().openFd("audio/track5.wav")) {
            String source = "asset@" + asset.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Don");
            // No album tag is added, so TrackTagsTask reports the album as "".
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        }
        // The /7.html page carries the statistics shown in the Radio row's dialog, and /stream
        // sends an icy-name header that appears under the title.
        TestServer server = new TestServer()
                .serve("/7.html", "text/html", "<html><body>3,1,5,50,2,64,Song</body></html>".getBytes(StandardCharsets.UTF_8), 0)
                .serve("/stream", "audio/mpeg", new byte[16], 0, "icy-name", "Test Radio");
        // The server is closed right after its URL is taken, leaving an address where nothing
        // answers, for the failing lookup.
        TestServer gone = new TestServer();
        String goneUrl = gone.url("/stream");
        gone.close();
        // Each track takes four strings: title, URL or file name, type and description.
        Device.savePlaylist("Audio538324_playlist.json", "Audio538324/playlist_0", "Amanda", "track5.wav", "audio", "",
                "Radio", server.url("/stream"), "stream", "", "Gone", goneUrl, "stream", "");
        Audio538324 activity = open().get();

        Dialog info = Device.trackInfo(activity, 0);
        assertEquals("Amanda", text(info, R.id.title_text));
        assertEquals("Don", text(info, R.id.artist_text));
        assertEquals("1975", text(info, R.id.year_text));

        info = Device.trackInfo(activity, 1);
        assertEquals("Radio\n\nTest Radio", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        info.dismiss();

        // Group 6 is Track info. No dialog comes for the dead stream, so the test waits for the
        // failure toast instead of calling Device.trackInfo.
        activity.onContextItemSelected(Device.contextItem(activity, 2, 6));
        Device.waitFor(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // The server stays open until the last lookup has ended.
        server.close();
    }
}
