/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each result as a local broadcast. The status is kept in a volatile field and also
 * written to private SharedPreferences under "STATUS", so the static helpers can read the current
 * state from any component. A static currentPlaylist is shared between requests: a load or an
 * expansion replaces it, and expand and save work on whatever it holds. A CANCEL intent is handled
 * on the main thread in onStartCommand, which flags the running loader or builder and stops the
 * service.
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

public class Audio538307_PlaylistManager extends IntentService {
    /**
     * Replaced by each load or save, so a cancel or onDestroy acts on the most recent one.
     * Volatile because the main thread reads it while the worker writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent on the main thread. The worker checks it before expanding and
     * after loading.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance. It is set by a successful load, a successful
     * expansion or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio538307_PlaylistManager() {
        super("Audio538307_PlaylistManager");
    }

    /**
     * A maximum age of 0 accepts a saved playlist of any age. An intent with no age extra falls
     * back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.miritix.donwilliams.Audio538307.PlaylistManager.action.LOAD", null, context, Audio538307_PlaylistManager.class);
        intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status instead of the instance field, so callers without a service
     * reference can check progress. If the key is missing it returns UNKNOWN. A stored name must
     * match a PlaylistStatus constant, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.miritix.donwilliams.Audio538307.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? defaultStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.miritix.donwilliams.Audio538307.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when loading succeeded and the saved copy is fresh enough, and in
     * that case the status is FRESH. Otherwise it returns null and leaves the reason in the
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // When the loader is cancelled, the status stays at LOADING and null is returned;
                // a failed load is reported as ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example with the one-day default of 86400000 ms: a copy saved 2 hours
                    // earlier has an age of 7200000 and is FRESH. One saved 25 hours earlier is
                    // STALE. A timestamp later than now gives a negative age, which is also STALE
                    // unless maxAge is 0 or less.
                    long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected before any write. The error
     * broadcast then carries the filename only if it is non-null. On success it sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to be saved, which also makes this save the one that a
        // later cancel or onDestroy sees.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both sending helpers and onHandleIntent use this manager, so they rely on onCreate
        // having run first, which the service lifecycle ensures.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Each status change is mirrored to SharedPreferences, so the static readers stay in step with
     * the worker.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.miritix.donwilliams.Audio538307.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status can be read from other threads
                // once this returns.
                edit.commit();
            }
        }
    }

    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error receivers tell the failure kind from this status name, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // LOAD: the status is set to LOADING before the filename is checked, so a missing filename
        // briefly shows LOADING and then ERROR_LOADING.
        if ("com.miritix.donwilliams.Audio538307.PlaylistManager.action.LOAD".equals(intent.getAction())) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.miritix.donwilliams.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result. A cancelled load therefore reports
            // CANCELLED_LOADING even though loadPlaylist left the status at LOADING. A builder
            // cancelled during an earlier expansion also matches here, because expander is kept
            // across requests.
            if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
            } else if (loadedPlaylist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is assigned before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason no playlist was returned, such as STALE, NOT_FOUND
                // or ERROR_LOADING.
                notLoadedIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if ("com.miritix.donwilliams.Audio538307.PlaylistManager.action.EXPAND".equals(intent.getAction())) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // The resource ids default to 0 when absent.
                int filesResId = intent.getIntExtra("com.miritix.donwilliams.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.miritix.donwilliams.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.miritix.donwilliams.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.miritix.donwilliams.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // Saving needs the flag set and the filename not empty. A null filename with the
                // flag set still gives true, and savePlaylist then reports ERROR_SAVING.
                if ("".equals(filename) || !intent.getBooleanExtra("com.miritix.donwilliams.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this request reached the worker ends it here,
                // before any resources are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistBuilder = this.expander;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.imageUrl = playlist.imageUrl;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.category = playlist.category;
                            // The four arrays go together to setTracks, and build produces the new
                            // playlist.
                            expandedPlaylist = playlistBuilder.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during building is reported as CANCELLED_EXPANDING, even if
                // a playlist was produced.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the expanded playlist, and currentPlaylist is
                        // replaced only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs on this same worker thread before the next queued intent
                        // is handled. Its status and broadcasts follow the EXPANDED ones.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
            } else {
                // With no current playlist there is no id to report, so the error broadcast
                // carries neither an id nor a filename.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            }
        } else if ("com.miritix.donwilliams.Audio538307.PlaylistManager.action.SAVE".equals(intent.getAction())) {
            // SAVE acts on whatever currentPlaylist holds when the intent is handled. If it is
            // null, savePlaylist turns SAVING into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME"));
        } else if ("com.miritix.donwilliams.Audio538307.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, which is why the
     * cancel flags are volatile. The CANCEL intent is still passed to super, so it is queued and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.miritix.donwilliams.Audio538307.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                // Setting the state directly makes isCancelled true for the load in progress.
                // onHandleIntent checks that after loadPlaylist returns.
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or builder that is
            // still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only if it is loading or saving while the status is not SAVING, so a
        // save that is under way is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isLoading() || this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancels the builder only while it is pending or running. An idle or finished builder is
        // left alone.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reports what the worker last wrote, which may be from a
     * service instance that has already stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
}
