/*
 * Tests the playlist services of both screens: how the Audio538307 and Audio538324 managers load a
 * saved JSON file, expand the track arrays from resources when loading fails, save the result, and
 * report each step both by broadcast and by a stored status. Broadcasts are recorded with
 * Device.record and reduced by statuses to the last segment of the action plus the STATUS extra.
 * The error test calls each service's onHandleIntent directly through reflection. The work
 * therefore runs on the test thread, and the stored status can be read right after each call.
 */
package com.miritix.donwilliams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/** The lists on screen and the playlist services. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * The action prefixes of the two managers differ only in the screen name, while the extra
     * names are shared by both.
     */
    private static final String PREFIX_307 = "com.miritix.donwilliams.Audio538307.PlaylistManager.";
    private static final String PREFIX_324 = "com.miritix.donwilliams.Audio538324.PlaylistManager.";
    private static final String EXTRA = "com.miritix.donwilliams.PlaylistManager.extra.";

    private Application app;

    @Before
    public void setUp() {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * An action ending in .PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes
     * PLAYLIST_NOT_LOADED:NOT_FOUND; a broadcast without a status shows as null.
     */
    private static List<String> statuses(List<Intent> broadcasts) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            result.add(action.substring(action.lastIndexOf('.') + 1) + ":" + intent.getStringExtra(EXTRA + "STATUS"));
        }
        return result;
    }

    @Test
    public void firstLaunchExpandsAndSavesThenLoadsFreshUntilStale() throws Exception {
        List<Intent> events = Device.record(PREFIX_307 + "broadcast.PLAYLIST_LOADED", PREFIX_307 + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX_307 + "broadcast.PLAYLIST_EXPANDED", PREFIX_307 + "broadcast.PLAYLIST_SAVED");
        List<String> expected = List.of("Country Road", "Gentle Giant", "Evening Tune", "Morning Tune");

        ActivityController<Audio538307> first = Audio538307Test.open();
        // On the first launch there is no file, so the load reports NOT_FOUND, and the list is
        // expanded from resources and then saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), statuses(events));
        assertEquals(expected, Device.rows(first.get()));
        File saved = app.getFileStreamPath("Audio538307_playlist.json");
        assertTrue(saved.exists());
        // Each screen is closed before the next one opens, so each launch is checked on its own.
        first.pause().stop().destroy();
        Device.run();

        events.clear();
        ActivityController<Audio538307> second = Audio538307Test.open();
        // Only the first event is checked here: the saved file loads as is, and the rows match the
        // first launch.
        assertEquals("PLAYLIST_LOADED:null", statuses(events).get(0));
        assertEquals(expected, Device.rows(second.get()));
        second.pause().stop().destroy();
        Device.run();

        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Moving the timestamp two days back (2 × 86,400,000 ms) makes the next load report STALE
        // and expand again.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        events.clear();
        Audio538307 third = Audio538307Test.open().get();
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), statuses(events));
        assertEquals(expected, Device.rows(third));
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilDone() {
        Audio538307 activity = Audio538307Test.open().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        List<Intent> expanded = Device.record(PREFIX_307 + "broadcast.PLAYLIST_EXPANDED");

        Shadows.shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item holds an action view while the expand is under way and loses it once
        // the expand has been broadcast.
        assertNotNull(refresh.getActionView());
        Device.run();
        assertEquals(1, expanded.size());
        assertNull(refresh.getActionView());
        assertEquals(4, Device.rows(activity).size());
    }

    @Test
    public void serviceErrorPathsBroadcastAndPersistTheirStatus() throws Exception {
        // Both managers run the same checks, each with its own static playlist setter and status
        // reader.
        checkErrorPaths(PREFIX_307, Audio538307_PlaylistManager.class, Audio538307_PlaylistManager::setCurrentPlaylist,
                Audio538307_PlaylistManager::readStatus);
        checkErrorPaths(PREFIX_324, Audio538324_PlaylistManager.class, Audio538324_PlaylistManager::setLoadedPlaylist,
                Audio538324_PlaylistManager::readStatus);
    }

    private void checkErrorPaths(String prefix, Class<? extends IntentService> type, Consumer<Playlist> setPlaylist,
                                 Function<ContextWrapper, PlaylistStatus> readStatus) throws Exception {
        List<Intent> errors = Device.record(prefix + "broadcast.ERROR");
        List<PlaylistStatus> read = new ArrayList<>();
        // The load names no file, the expand has the track arrays but no FILENAME, and the save
        // names saved.json.
        Intent load = new Intent(prefix + "action.LOAD").setClass(app, type);
        Intent expand = new Intent(prefix + "action.EXPAND").setClass(app, type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio538307_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio538307_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio538307_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio538307_track_types);
        Intent save = new Intent(prefix + "action.SAVE").setClass(app, type).putExtra(EXTRA + "FILENAME", "saved.json");

        // Each of the first three intents gets a newly created service, and the stored status is
        // read right after its handler returns.
        handle(Robolectric.buildIntentService(type, load).create().get(), load);
        read.add(readStatus.apply(app));
        // With no current playlist set, the expand is expected to end in ERROR_EXPANDING and the
        // save after it in ERROR_SAVING.
        setPlaylist.accept(null);
        handle(Robolectric.buildIntentService(type, expand).create().get(), expand);
        read.add(readStatus.apply(app));
        handle(Robolectric.buildIntentService(type, save).create().get(), save);
        read.add(readStatus.apply(app));

        // A CANCEL is acted on as it arrives, so the load and the expand under way end cancelled.
        Intent cancel = new Intent(prefix + "action.CANCEL").setClass(app, type);
        IntentService service = Robolectric.buildIntentService(type, cancel).create().get();
        // The CANCEL enters through onStartCommand, as a started service would receive it, while
        // the load of none.json and the expand run through handle on the same instance.
        service.onStartCommand(cancel, 0, 1);
        handle(service, new Intent(load).putExtra(EXTRA + "FILENAME", "none.json"));
        read.add(readStatus.apply(app));
        setPlaylist.accept(new Playlist.PlaylistBuilder(app).build());
        handle(service, expand);
        read.add(readStatus.apply(app));
        // Idling the main looper delivers the queued error broadcasts to the recorder before they
        // are compared.
        shadowOf(Looper.getMainLooper()).idle();

        // Every error path is expected to both store a status and broadcast it, so the stored list
        // and the broadcast STATUS extras must match in the same order.
        List<PlaylistStatus> expected = List.of(PlaylistStatus.ERROR_LOADING, PlaylistStatus.ERROR_EXPANDING,
                PlaylistStatus.ERROR_SAVING, PlaylistStatus.CANCELLED_LOADING, PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(expected, read);
        List<PlaylistStatus> broadcast = new ArrayList<>();
        for (Intent error : errors) {
            // valueOf throws on a missing or unknown status name, which fails the test.
            broadcast.add(PlaylistStatus.valueOf(error.getStringExtra(EXTRA + "STATUS")));
        }
        assertEquals(expected, broadcast);
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod searches only the service's own class, so onHandleIntent must be
        // declared there and not only in a superclass.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    @Test
    public void secondScreenServiceLoadsElseExpandsAndSavesThroughItsOwnNames() {
        List<Intent> events = Device.record(PREFIX_324 + "broadcast.PLAYLIST_LOADED", PREFIX_324 + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX_324 + "broadcast.PLAYLIST_EXPANDED", PREFIX_324 + "broadcast.PLAYLIST_SAVED");
        // The audio service asked to play the list waits for it through the load and the expand.
        Device.deliver(new Intent("com.miritix.donwilliams.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.miritix.donwilliams.extra.TRACK_INDEX", 2)
                .putExtra("com.miritix.donwilliams.extra.PLAYLIST_ID", "test/list")
                .putExtra("com.miritix.donwilliams.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, Audio538324_PlaylistManager.createLoadIntent(app, "list.json"), 0)));
        Device.run();
        // No list.json exists yet, so the load stores NOT_FOUND and the waiting service still has
        // no track.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio538324_PlaylistManager.readStatus(app));
        assertFalse(Device.audioService.hasTrack());

        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(app);
        empty.key = "test/list";
        // An empty list under the key named in the PLAY request is set as the loaded list for the
        // expand to fill.
        Audio538324_PlaylistManager.setLoadedPlaylist(empty.build());
        Device.deliver(new Intent(PREFIX_324 + "action.EXPAND").setClass(app, Audio538324_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio538324_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio538324_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio538324_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio538324_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The list is read before the main looper runs; it holds the Audio538324 arrays, and its
        // index 2, Slow Waltz, is what the waiting service plays.
        Playlist expanded = Audio538324_PlaylistManager.getLoadedPlaylist();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Slow Waltz", Device.audioService.getCurrentTitle());
        assertEquals(List.of("track5.wav", "track6.wav", "track7.wav", "track1.wav"),
                List.of(expanded.getUrl(0), expanded.getUrl(1), expanded.getUrl(2), expanded.getUrl(3)));
        // SAVE_AFTER_EXPANDING makes a save to list.json follow the expand; afterwards none of the
        // saving, loading or expanding flags is set.
        assertEquals(PlaylistStatus.SAVED, Audio538324_PlaylistManager.readStatus(app));
        assertFalse(Audio538324_PlaylistManager.isSaving(app) || Audio538324_PlaylistManager.isLoading(app)
                || Audio538324_PlaylistManager.isExpanding(app));

        // Clearing the loaded list makes the load read list.json back, and the load reports FRESH
        // because the file was just saved.
        Audio538324_PlaylistManager.setLoadedPlaylist(null);
        Device.deliver(Audio538324_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals(PlaylistStatus.FRESH, Audio538324_PlaylistManager.readStatus(app));
        assertEquals("Slow Waltz", Audio538324_PlaylistManager.getLoadedPlaylist().getItem(2).title);
        shadowOf(Looper.getMainLooper()).idle();
        // The four events of the whole test, in order: the failed load, the expand, the save and
        // the reload.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null", "PLAYLIST_LOADED:null"),
                statuses(events));
    }
}
