/*
 * Drives the Audio538307 screen under Robolectric and checks how row taps, buttons, toolbar menu
 * items and context items reach AudioService and come back as broadcasts, view state and toasts.
 * setUp runs Device.setUp before each test. Each test then opens the screen, records the
 * broadcasts it needs with Device.record, acts on the views and lets time pass with Device.idleFor
 * before asserting. The helpers text, tapRow, click and titleStyle all act on the activity stored
 * by open, so open must run before any of them in a test. Track indexes are read from
 * TRACK_CHANGED broadcasts in the order they were received.
 */
package com.miritix.donwilliams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Playing through Audio538307 and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * TRACK_CHANGED broadcasts carry the track index extra read by indexes, and STATE_CHANGED
     * broadcasts carry the state name extra read in the first test.
     */
    private static final String TRACK_CHANGED = "com.miritix.donwilliams.broadcast.TRACK_CHANGED";
    private static final String STATE_CHANGED = "com.miritix.donwilliams.broadcast.STATE_CHANGED";

    private Application app;
    /**
     * Set by open and read by every view helper; a test that skips open leaves it null, and the
     * helpers then fail.
     */
    private Audio538307 activity;

    @Before
    public void setUp() {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private Audio538307 open() {
        // The controller's activity is kept in the field, so the helpers below act on the same
        // screen the test asserts on.
        activity = Audio538307Test.open().get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calls Device.run after the click and before returning, so the caller asserts on what the tap
     * led to.
     */
    private void tapRow(int position) {
        Device.row(activity, position).performClick();
        Device.run();
    }

    private int titleStyle(int position) {
        // A TextView with no typeface set counts as Typeface.NORMAL, so an unstyled row compares
        // equal to NORMAL instead of failing on null.
        Typeface typeface = ((TextView) Device.row(activity, position).findViewById(android.R.id.text1)).getTypeface();
        return typeface != null ? typeface.getStyle() : Typeface.NORMAL;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Device.run();
    }

    private static List<Integer> indexes(List<Intent> trackChanges) {
        // Keeps the order of arrival; a broadcast without the index extra shows up as -1, which
        // fails any comparison with real indexes.
        List<Integer> result = new ArrayList<>();
        for (Intent intent : trackChanges) {
            result.add(intent.getIntExtra("com.miritix.donwilliams.extra.TRACK_INDEX", -1));
        }
        return result;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        open();
        // Recording starts before the tap, so the Preparing state sent for the tap is element 0
        // and Playing is element 1.
        List<Intent> states = Device.record(STATE_CHANGED);
        tapRow(1);
        assertEquals("Gentle Giant", text(R.id.track_title));
        Device.idleFor(150);

        assertEquals("Preparing", states.get(0).getStringExtra("com.miritix.donwilliams.extra.STATE"));
        assertEquals("Playing", states.get(1).getStringExtra("com.miritix.donwilliams.extra.STATE"));
        // Both values come from the same 3000 ms track length: the seek bar maximum is in
        // milliseconds, and 3000 ms shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The current row is marked with a bold title.
        assertEquals(Typeface.BOLD, titleStyle(1));
        assertEquals(Typeface.NORMAL, titleStyle(0));
    }

    @Test
    public void pauseBlinksStopClearsAndSeekingMovesThePlayer() {
        open();
        tapRow(0);
        Device.idleFor(150);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 1500 ms
        // shows as 0:01 because the seconds are whole.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Device.run();
        assertEquals(1500, Device.audioService.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(Device.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time is expected to blink: after 500 ms its visibility differs
        // from the value read at the pause.
        int before = activity.findViewById(R.id.time_current).getVisibility();
        Device.idleFor(500);
        assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

        // Stop puts the service in Stopped, resets the shown time to 0:00 and clears the title.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Device.run();
        assertEquals(AudioService.PlaybackState.Stopped, Device.audioService.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousPlayOnlyWhileTheServiceHoldsThisList() {
        open();
        List<Intent> changes = Device.record(TRACK_CHANGED);
        tapRow(0);
        click(R.id.next);
        click(R.id.prev);
        click(R.id.prev);
        // From row 0, next goes to 1, prev goes back to 0, and a second prev wraps to 3, the last
        // of the four rows.
        assertEquals(List.of(0, 1, 0, 3), indexes(changes));

        // The service plays another list: only the selection moves.
        Device.audioService.setPlaylist(new Playlist.PlaylistBuilder(app).build());
        changes.clear();
        click(R.id.next);
        click(R.id.next);
        // From row 3, two nexts move the bold mark through row 0 to row 1 while no TRACK_CHANGED
        // is sent.
        assertTrue(changes.isEmpty());
        assertEquals(Typeface.BOLD, titleStyle(1));

        // Before any list is shown, there is nothing to move in.
        Audio538307 empty = org.robolectric.Robolectric.buildActivity(Audio538307.class).setup().get();
        empty.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atATracksEndTheRepeatAndShuffleModesDecideWhatFollows() {
        open();
        List<Intent> changes = Device.record(TRACK_CHANGED);
        // Each 3200 ms idle outlasts the 3000 ms track and so ends one track: with repeat all, row
        // 2 plays, then 3, then the list wraps to 0.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tapRow(2);
        Device.idleFor(3200);
        Device.idleFor(3200);
        assertEquals(List.of(2, 3, 0), indexes(changes));

        changes.clear();
        // With single repeat, the track at index 0 that is playing when it ends starts again.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        Device.idleFor(3200);
        assertEquals(List.of(0), indexes(changes));

        changes.clear();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the last row plays once and the service stops at its end instead of
        // wrapping to row 0.
        tapRow(3);
        Device.idleFor(3200);
        assertEquals(List.of(3), indexes(changes));
        assertEquals(AudioService.PlaybackState.Stopped, Device.audioService.getState());

        changes.clear();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        tapRow(1);
        // Three track ends after the tap on row 1 give four broadcasts in all; with shuffle the
        // first is the tapped row and the four cover every row once, in an order the test does not
        // fix.
        for (int i = 0; i < 3; i++) {
            Device.idleFor(3200);
        }
        assertEquals(1, (int) indexes(changes).get(0));
        assertEquals(new HashSet<>(List.of(0, 1, 2, 3)), new HashSet<>(indexes(changes)));
    }

    @Test
    public void modeButtonsAndMenusSetShowAndKeepTheModes() {
        open();
        // Clicking the shuffle indicator announces shuffle on; clicking the repeat indicator
        // announces repeating the current song, shows the repeat-one icon and sets ONE_TRACK on
        // the service.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Device.audioService.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Device.audioService.getShuffleMode());

        // A second screen checks that the chosen modes persist: the menu items are checked by
        // onPrepareOptionsMenu, and the repeat mode is stored in shared preferences under
        // REPEAT_MODE as its enum name.
        Audio538307 next = Audio538307Test.open().get();
        Toolbar toolbar = next.findViewById(R.id.toolbar);
        next.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Device.audioService.getRepeatMode());
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.miritix.donwilliams.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        // The list is saved under the screen's key before the screen opens. Row 0 is a local file
        // with a title and tags, and row 1 is a URL with an empty title.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio538307/playlist_0";
        Playlist saved = builder.setTracks(new String[]{"track1.wav", "https://example.org/b.mp3"}, new String[]{"Song", ""},
                new String[]{"", ""}, new String[]{"audio", "url"}).build();
        saved.getItem(0).artist = "Don";
        saved.getItem(0).album = "Hits";
        saved.getItem(0).year = "1977";
        new Playlist.PlaylistLoader(saved).save(app, "Audio538307_playlist.json");
        open();

        shadowOf(activity).clickMenuItem(R.id.share);
        // With no track chosen or playing, the menu share sends a fixed phrase.
        assertEquals("Listening to Don Williams", sharedText());
        // Context group 4 shares that row: the title, then the artist, album and year in
        // parentheses, then the file name; an untitled row shares only its URL.
        activity.onContextItemSelected(Device.contextItem(activity, 0, 4));
        assertEquals("Listening to Song (Don, Hits, 1977) track1.wav", sharedText());
        activity.onContextItemSelected(Device.contextItem(activity, 1, 4));
        assertEquals("Listening to https://example.org/b.mp3", sharedText());
        tapRow(0);
        Device.idleFor(150);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Sharing from the menu while row 0 plays gives its title and file name without the tags,
        // unlike the context share above.
        assertEquals("Listening to Song track1.wav", sharedText());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        // Each call consumes the next started activity, so it reads one share intent at a time and
        // fails unless that intent is ACTION_SEND.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void playForAListTheServiceDoesNotHoldLoadsItFirst() {
        // The screen is closed and the service's list is dropped, so the PLAY request below starts
        // from a service with no track.
        Audio538307Test.open().pause().stop().destroy();
        Device.run();
        Device.audioService.setPlaylist(null);
        assertFalse(Device.audioService.hasTrack());

        // Index 3 of the saved list is the track titled Morning Tune.
        playTheSavedList(3);
        assertTrue(Device.audioService.isPlaying());
        assertEquals("Morning Tune", Device.audioService.getCurrentTitle());

        // With no saved list, the list that the playlist service expands is played.
        Device.audioService.setPlaylist(null);
        app.deleteFile("Audio538307_playlist.json");
        // With the file gone, the service waits, so its title stays Morning Tune until the EXPAND
        // below fills an empty list under the same key; index 2 of that list is Evening Tune.
        playTheSavedList(2);
        assertEquals("Morning Tune", Device.audioService.getCurrentTitle());
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(app);
        empty.key = "Audio538307/playlist_0";
        Audio538307_PlaylistManager.setCurrentPlaylist(empty.build());
        Device.deliver(new Intent("com.miritix.donwilliams.Audio538307.PlaylistManager.action.EXPAND", null, app, Audio538307_PlaylistManager.class)
                .putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538307_track_files)
                .putExtra("com.miritix.donwilliams.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538307_track_titles)
                .putExtra("com.miritix.donwilliams.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538307_track_descriptions)
                .putExtra("com.miritix.donwilliams.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538307_track_types));
        Device.idleFor(150);
        assertEquals("Evening Tune", Device.audioService.getCurrentTitle());
    }

    private void playTheSavedList(int index) {
        // The load intent for the saved file travels as a PendingIntent next to the list key,
        // which is the same key the saved list uses, so the service can load the list it does not
        // hold.
        PendingIntent load = PendingIntent.getService(app, 1, Audio538307_PlaylistManager.createLoadIntent(app, "Audio538307_playlist.json"), 0);
        Device.deliver(new Intent("com.miritix.donwilliams.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.miritix.donwilliams.extra.TRACK_INDEX", index)
                .putExtra("com.miritix.donwilliams.extra.PLAYLIST_ID", "Audio538307/playlist_0")
                .putExtra("com.miritix.donwilliams.extra.PLAYLIST_LOAD_INTENT", load));
        Device.run();
        Device.idleFor(150);
    }
}
