/*
 * Runs playlist work on a background worker: loading a playlist from a file, expanding the
 * currently loaded playlist with tracks taken from string-array resources, and saving it to a
 * file. Each job is requested by an intent action and answered by a local broadcast. Progress is
 * kept in the volatile status field and also written by name under the key "STATUS" in a private
 * SharedPreferences store, so other components can query it through readStatus and the is*
 * helpers. The last loaded or expanded playlist lives in a static field that expand and save read,
 * so it must be set by a load or by setLoadedPlaylist first. Cancel requests are caught in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
 */
package com.miritix.donwilliams;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the results by local broadcasts.
 */
public class Audio538324_PlaylistManager extends IntentService {

    /**
     * Besides prefixing actions, this string minus its trailing dot is the name of the
     * SharedPreferences store used by readStatus and saveStatus.
     */
    private static final String ACTION_PREFIX = "com.miritix.donwilliams.Audio538324.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX =
        "com.miritix.donwilliams.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so every instance of the service and getLoadedPlaylist see the same playlist; it is
     * assigned only after a successful load or expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Holds the last status passed to setStatus; broadcasts copy its name into EXTRA_STATUS, and
     * onDestroy reads it on another thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Replaced on every load and every save; onStartCommand and onDestroy may mark it CANCELLED
     * from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set by a cancel request and checked by doActionLoad and doActionExpand; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Kept after an expand finishes, and doActionLoad also treats its cancelled state as a
     * cancelled load.
     */
    private volatile Playlist.PlaylistExpander expandBuilder;

    private LocalBroadcastManager broadcastManager;

    public Audio538324_PlaylistManager() {
        super("Audio538324_PlaylistManager");
    }

    /**
     * A fresh loader per call means the state of an earlier load or save does not carry into this
     * one.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        return doLoadPlaylist(filename, maxAgeMillis);
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException, with the
     * status set to match; only a fresh playlist is returned and reported to AudioService.
     */
    private Playlist doLoadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        if (loader != null)
            try {
                // The current time is taken before the load starts, so the time the load itself
                // takes is not counted in the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status, so the stored status
                // stays LOADING; a failed one is reported as ERROR_LOADING.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return playlist;

                long loadedAgeInMilliSecs = now - loader.timestamp;
                // A maxAgeMillis of 0 or less turns the check off, as createLoadIntent does. With
                // the one-day default of 86,400,000 and a timestamp two days old, the age is
                // 172,800,000, which is over the limit, so the result is STALE; a timestamp in the
                // future gives a negative age and is also STALE.
                if (maxAgeMillis > 0 && (loadedAgeInMilliSecs < 0 ||
                                         loadedAgeInMilliSecs > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before doActionLoad stores the playlist in loadedPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; an unrecognised stored name would make
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * A null playlist or an empty filename ends in ERROR_SAVING and an error broadcast without
     * touching the loader. Otherwise the playlist is wrapped in a new loader, which replaces the
     * loader field, so a cancel arriving now reaches the saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every change is persisted straight away, so a status read through readStatus matches this
     * field once the call returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable because callers run on the
                // worker thread or are quick status updates.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failure causes apart by the status extra; the filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast helpers can rely on this being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                doActionLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                doActionExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before savePlaylist, which may replace it with ERROR_SAVING
                // if there is no loaded playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void doActionLoad(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else {
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the null result because a cancelled load also returns
            // null; in the other order a cancel would be reported as NOT_LOADED while the status
            // still said LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expandBuilder != null && expandBuilder.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcastIntent);
            } else {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(bcastIntent);
            }
        }
    }

    /**
     * Builds a new playlist with the loaded playlist's id, name and metadata plus tracks read from
     * four string arrays whose resource ids come from the intent, then makes it the loaded
     * playlist and can save it.
     */
    private void doActionExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist inputPlaylist = loadedPlaylist;
        if (inputPlaylist != null) {
            Playlist playlist = null;
            final String inputPlaylistId = inputPlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding =
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Only an empty filename is filtered here; a null one reaches savePlaylist, which
            // rejects it with ERROR_SAVING.
            saveAfterExpanding = saveAfterExpanding &&
                                 !"".equals(filename);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;
            } else if (inputPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expandBuilder = new Playlist.PlaylistExpander(
                        inputPlaylist.id, inputPlaylist.name);
                    if (expandBuilder != null) {
                        // Each of the four resource ids must name a string array; the intent
                        // extras default to 0 when absent.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                            resources.getStringArray(trackTypesResId);
                        expandBuilder.title = inputPlaylist.title;
                        expandBuilder.summary = inputPlaylist.summary;
                        expandBuilder.description = inputPlaylist.description;
                        expandBuilder.artwork = inputPlaylist.artwork;
                        playlist =
                            expandBuilder.addTracks(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during the build wins over any playlist the build returned.
            if (expandBuilder != null && expandBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing loadedPlaylist means later expand and save requests work on the
                // expanded playlist.
                loadedPlaylist = playlist;
                bcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(bcastIntent);
                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED before
                // SAVED or the save error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, inputPlaylistId);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components supply the playlist that expand and save work on without a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading also reports true during EXPANDING, and isSaving below does the same.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in doLoadPlaylist, so any successfully read
     * file is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(
            Audio538324_PlaylistManager.ACTION_LOAD, null, ctx,
            Audio538324_PlaylistManager.class);

        loadIntent.putExtra(Audio538324_PlaylistManager.EXTRA_FILENAME,
            filename);
        loadIntent.putExtra(Audio538324_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            0L);

        return loadIntent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expandBuilder != null)
                expandBuilder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is marked cancelled unless the status is SAVING, so a save in
        // progress is not cancelled from here when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expandBuilder != null) {
            if (expandBuilder.isPending() || expandBuilder.isRunning()) {
                expandBuilder.cancel();
            }
        }
        super.onDestroy();
    }
}
