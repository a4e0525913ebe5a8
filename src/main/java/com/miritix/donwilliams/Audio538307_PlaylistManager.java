package com.miritix.donwilliams;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread, while a cancel request runs on the main
 * thread in onStartCommand, so fields read by both are volatile.
 */
public class Audio538307_PlaylistManager extends IntentService {
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static and shared by every instance; it is replaced only after a successful load or expand,
     * or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio538307_PlaylistManager() {
        super("Audio538307_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent("com.miritix.donwilliams.Audio538307.PlaylistManager.action.LOAD", null, context, Audio538307_PlaylistManager.class);
        intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", str);
        // A maximum age of 0 makes the load accept a saved playlist of any age.
        intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.miritix.donwilliams.Audio538307.PlaylistManager", 0);
        // The status is persisted so other components can query it. valueOf throws if the stored
        // text is not the name of a PlaylistStatus constant.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? defaultStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.miritix.donwilliams.Audio538307.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String str, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before loading starts, so age is measured from the start of
                // the load.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, str);
                // When the loader is cancelled, the status stays at LOADING and null is returned;
                // a failed load is reported as ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: a maximum age of 86400000 and a timestamp 90000000 ms before now
                    // give an age of 90000000, which is STALE. A timestamp in the future gives a
                    // negative age, which is also rejected unless the maximum age is 0 or less.
                    long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This runs before onHandleIntent stores the playlist in currentPlaylist.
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

    private void savePlaylist(Playlist playlist, String str) {
        // A null or empty filename is reported as ERROR_SAVING and never reaches the loader.
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(str);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(str, null);
            }
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The status is kept in both places: the field feeds the broadcasts and the preference feeds
     * the static status queries.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.miritix.donwilliams.Audio538307.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new status.
                edit.commit();
            }
        }
    }

    private void sendError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The current status field is reported, so callers set the status before calling this.
        intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.miritix.donwilliams.Audio538307.PlaylistManager.action.LOAD".equals(intent.getAction())) {
            setStatus(PlaylistStatus.LOADING);
            String stringExtra = intent.getStringExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME");
            // The 24-hour default applies only when the extra is absent.
            long maxAge = intent.getLongExtra("com.miritix.donwilliams.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (stringExtra == null || "".equals(stringExtra)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(stringExtra, null);
                return;
            }
            Playlist loadPlaylist = loadPlaylist(stringExtra, maxAge);
            // Cancellation is checked after the load because a cancel request can arrive from the
            // main thread while loading.
            if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(stringExtra, null);
            } else if (loadPlaylist != null) {
                if (loadPlaylist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = loadPlaylist;
                    intent2.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", stringExtra);
                    intent2.putExtra("com.miritix.donwilliams.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                }
            } else {
                Intent intent3 = new Intent();
                intent3.setAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent3.addCategory("android.intent.category.DEFAULT");
                intent3.putExtra("com.miritix.donwilliams.PlaylistManager.extra.STATUS", this.status.name());
                intent3.putExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcastManager.sendBroadcast(intent3);
            }
        } else if ("com.miritix.donwilliams.Audio538307.PlaylistManager.action.EXPAND".equals(intent.getAction())) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when missing, and getStringArray throws for an id
                // that cannot be found.
                int intExtra = intent.getIntExtra("com.miritix.donwilliams.PlaylistManager.extra.FILES_RES_ID", 0);
                int intExtra2 = intent.getIntExtra("com.miritix.donwilliams.PlaylistManager.extra.TITLES_RES_ID", 0);
                int intExtra3 = intent.getIntExtra("com.miritix.donwilliams.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int intExtra4 = intent.getIntExtra("com.miritix.donwilliams.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String stringExtra2 = intent.getStringExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // Saving requires both the flag and a non-empty filename. A null filename passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                if ("".equals(stringExtra2) || !intent.getBooleanExtra("com.miritix.donwilliams.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = true;
                }
                Playlist playlist2 = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder receives only the id and title. The other metadata is copied
                        // from the current playlist below.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] stringArray = resources.getStringArray(intExtra);
                            String[] stringArray2 = resources.getStringArray(intExtra2);
                            String[] stringArray3 = resources.getStringArray(intExtra3);
                            String[] stringArray4 = resources.getStringArray(intExtra4);
                            Playlist.PlaylistBuilder playlistBuilder = this.expander;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.imageUrl = playlist.imageUrl;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.category = playlist.category;
                            playlist2 = playlistBuilder.setTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                    }
                }
                // Cancellation takes precedence. A null result that was not cancelled is reported
                // as ERROR_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the expanded playlist, and currentPlaylist is
                        // replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist2 != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction("com.miritix.donwilliams.Audio538307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist2;
                            intent4.putExtra("com.miritix.donwilliams.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist2, stringExtra2);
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
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            }
        } else if ("com.miritix.donwilliams.Audio538307.PlaylistManager.action.SAVE".equals(intent.getAction())) {
            // savePlaylist may replace this with ERROR_SAVING when there is no playlist or
            // filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.miritix.donwilliams.PlaylistManager.extra.FILENAME"));
        } else if ("com.miritix.donwilliams.Audio538307.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so the work in progress sees
        // the flags at once. Queued intents would otherwise wait for it to finish.
        if (intent != null && "com.miritix.donwilliams.Audio538307.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled, unless the status is SAVING.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isLoading() || this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Only an expander that is pending or running is cancelled.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, so they need no running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }
}
