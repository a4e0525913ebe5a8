/*
 * Robolectric tests of the track info dialog opened from Audio538307's context menu. Each test
 * saves a playlist whose items come as four strings, which the assertions show to be title,
 * location, kind and description. A fresh TestServer supplies stream pages, and the tests then
 * read the dialog's text fields. The lookup runs off the main thread. The tests therefore first
 * see a ProgressDialog, then wait for the AlertDialog, while cancelling and recreating the
 * activity check what happens if the lookup ends late.
 */
package com.miritix.donwilliams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/** Track info from Audio538307's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private TestServer server;
    /**
     * Kept so tests can recreate the activity and reach the new instance.
     */
    private ActivityController<Audio538307> controller;

    @Before
    public void setUp() throws Exception {
        // Device.setUp runs before the server starts and before any playlist is saved.
        Device.setUp();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The playlist must be saved before the activity opens.
     */
    private Audio538307 openWith(String... items) throws Exception {
        Device.savePlaylist("Audio538307_playlist.json", "Audio538307/playlist_0", items);
        controller = Audio538307Test.open();
        return controller.get();
    }

    private static String field(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // A hidden field reads as null, so asserting null means the dialog hid that field.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsServersNameAndListenerStatistics() throws Exception {
        // From the assertions, the page's first value is the listener count (12), the third the
        // peak (30), the fourth the maximum (100), the fifth the unique count (9) and the sixth
        // the bitrate (128). The icy-name header on the stream adds "Test Radio" under the title.
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Some Song</body></html>".getBytes(StandardCharsets.UTF_8), 0)
                .serve("/stream", "audio/mpeg", new byte[64], 0, "icy-name", "Test Radio");
        Audio538307 activity = openWith("Radio", server.url("/stream"), "stream", "On air");

        activity.onContextItemSelected(Device.contextItem(activity, 0, 6));
        // The ProgressDialog shows at once, and the AlertDialog replaces it only when the lookup
        // finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nTest Radio", field(info, R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                field(info, R.id.shoutcast_text));
        assertEquals("On air", field(info, R.id.description_text));
    }

    @Test
    public void aServerThatDoesNotAnswerOrAnswersOtherwiseGivesTheTitleAlone() throws Exception {
        server.serve("/other/7.html", "text/html", "<html>Moved</html>".getBytes(StandardCharsets.UTF_8), 0);
        TestServer gone = new TestServer();
        String goneUrl = gone.url("/stream");
        // Closing it at once leaves a URL where nothing listens.
        gone.close();
        // This server answers with a page that has no statistics.
        TestServer other = new TestServer().serve("/7.html", "text/html", "<html>Moved</html>".getBytes(StandardCharsets.UTF_8), 0);
        Audio538307 activity = openWith("Gone", goneUrl, "stream", "", "Other", other.url("/stream"), "stream", "");

        Dialog info = Device.trackInfo(activity, 0);
        assertEquals("Gone", field(info, R.id.title_text));
        assertEquals(null, field(info, R.id.shoutcast_text));
        info.dismiss();
        info = Device.trackInfo(activity, 1);
        assertEquals("Other", field(info, R.id.title_text));
        assertEquals(null, field(info, R.id.shoutcast_text));
        // Only the server field is closed in tearDown, so this one is closed here.
        other.close();
    }

    @Test
    public void bundledAssetsShowTheirTitleAndDescriptionEvenWhenUnreadable() throws Exception {
        // The second item names an asset that is not bundled, yet its title and description must
        // still show.
        Audio538307 activity = openWith("Country Road", "track1.wav", "audio", "A tune", "Missing", "missing.wav", "audio", "Gone");
        Dialog info = Device.trackInfo(activity, 0);
        assertEquals("Country Road", field(info, R.id.title_text));
        assertEquals("A tune", field(info, R.id.description_text));
        assertEquals(null, field(info, R.id.artist_text));
        info.dismiss();
        info = Device.trackInfo(activity, 1);
        assertEquals("Missing", field(info, R.id.title_text));
        assertEquals("Gone", field(info, R.id.description_text));
    }

    @Test
    public void cancellingTheLookupShowsNothing() throws Exception {
        // The 1500 ms delay keeps the lookup pending while the progress dialog is cancelled.
        server.serve("/7.html", "text/html", "<html><body>1,1,1,1,1,1,x</body></html>".getBytes(StandardCharsets.UTF_8), 1500);
        Audio538307 activity = openWith("Radio", server.url("/stream"), "stream", "");
        activity.onContextItemSelected(Device.contextItem(activity, 0, 6));
        ShadowDialog.getLatestDialog().cancel();
        Device.run();
        // The task field is cleared after cancelling.
        assertEquals(null, activity.trackInfoTask);
        // Waiting past the 1500 ms delay lets the lookup finish, and idling then runs any result
        // it posted, which must not open an AlertDialog.
        Thread.sleep(2000);
        Device.idleFor(100);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void rotationKeepsTheInfoShowing() throws Exception {
        Audio538307 activity = openWith("Country Road", "track1.wav", "audio", "A tune");
        // Rotated while the lookup runs, the screen runs it again before its list is back. A device
        // restores the dialog that was showing; Robolectric leaves that to the test.
        activity.onContextItemSelected(Device.contextItem(activity, 0, 6));
        controller.recreate().get().showDialog(3);
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("A tune", field(ShadowDialog.getLatestDialog(), R.id.description_text));
        Device.run();

        // Here the info dialog is already showing before the rotation, unlike above, where the
        // lookup was still running.
        Device.trackInfo(controller.get(), 0);
        controller.recreate().get().showDialog(2);
        Device.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Country Road", field(info, R.id.title_text));
        assertEquals("A tune", field(info, R.id.description_text));
    }
}
