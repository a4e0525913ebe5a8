/*
 * Plays tracks with one MediaPlayer at a time, driven by action intents in onStartCommand and by
 * method calls from bound screens. PLAY for a list the service does not hold records the wanted id
 * and index, makes this instance the static waitingService and fires the caller's PendingIntent;
 * the playlist service later hands the list to onPlaylistLoaded, which plays it on the main
 * thread. Each track gets a fresh player that prepares asynchronously; onPrepared starts it and
 * onCompletion asks the playlist for the next track. Every state change is copied into the
 * playlist and broadcast locally.
 */
package com.miritix.donwilliams;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled asset from the playlist's folder, a
 * remote file or live stream by its URL, a local file by its path. Screens bind to it and send it
 * the audio actions; it reports through local broadcasts. At a track's end it goes on by the
 * playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; hasTrack counts only Playing and Paused
     * as having a loaded track.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Handled in onStartCommand; the get*Action methods hand these strings to screens so they can
     * build the intents.
     */
    static final String ACTION_PLAY = "com.miritix.donwilliams.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.miritix.donwilliams.audio.action.PAUSE";
    static final String ACTION_STOP = "com.miritix.donwilliams.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.miritix.donwilliams.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.miritix.donwilliams.audio.action.NEXT";

    /**
     * Read from a PLAY intent and also sent back with BROADCAST_TRACK_CHANGED, so both sides use
     * the same key.
     */
    static final String EXTRA_TRACK_INDEX = "com.miritix.donwilliams.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.miritix.donwilliams.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.miritix.donwilliams.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Every broadcast goes through broadcast(), which adds CATEGORY_DEFAULT, so receivers must
     * match that category.
     */
    static final String BROADCAST_STATE_CHANGED = "com.miritix.donwilliams.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.donwilliams.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.miritix.donwilliams.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.miritix.donwilliams.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.miritix.donwilliams.broadcast.ERROR";

    /** The instance that waits for a playlist service to hand over the list it was asked to play. */
    private static volatile AudioService waitingService;

    /** The track that PLAY starts when the intent names none. */
    public int startIndex;

    /**
     * Runnables posted here run on the main looper, whichever thread called onPlaylistLoaded.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** When false, PLAY for the paused current track resumes it instead of starting it over. */
    private boolean playFromStart = true;
    /**
     * Null means no PLAY is waiting; volatile because onPlaylistLoaded reads it on the playlist
     * service's thread.
     */
    private volatile String pendingPlaylistId;
    private int pendingIndex;

    /**
     * A playlist service loaded a list. If it is the one a PLAY waits for, it is played on the
     * main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read the volatile static once so the checks and the post below use the same instance.
        final AudioService service = waitingService;
        if (service == null || loaded == null || loaded.id == null || !loaded.id.equals(service.pendingPlaylistId)) {
            return;
        }
        service.mainHandler.post(new Runnable() {
            public void run() {
                // Checked again on the main thread: a later PLAY or a failed send may have changed
                // the id after the post, and when both onPlaylistLoaded and onPlaylistExpanded
                // arrive for one id, the first run clears the id so the second does nothing.
                if (loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    waitingService = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /** A playlist service expanded a list: if a PLAY waits for it, it is played as a loaded one. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action falls through every branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a track index extra, PLAY starts from startIndex.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The list is loaded only when both the id and the load intent are given and differ
            // from the held list; otherwise play() uses whatever list is held and broadcasts an
            // error when there is none.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the list held here: have its playlist service load it, then play.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                waitingService = this;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the id makes any later delivery of that list fail the id check, so
                    // it is not played; waitingService still points here.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // movePrevious wraps from the first track to the last, so PREVIOUS always has a track
            // when the list is not empty.
            playlist.movePrevious();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when it is this instance, so a newer service's wait is left in place.
        if (waitingService == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    private void play(int index) {
        // No list or a track without a URL: an error is broadcast and the current player and state
        // are left as they were.
        if (playlist == null || !playlist.isPlayable(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resume only for the very same AudioItem object while paused and with playFromStart
        // false; every other case, including the default playFromStart true, builds a new player
        // and starts from the beginning.
        if (state == PlaybackState.Paused && item == currentItem && !playFromStart) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released first so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.miritix.donwilliams.extra.NOW_PLAYING_TEXT", item.title));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset path is folder/url, or url alone when the folder is null or empty; for
                // folder "audio" and url "a.mp3" it opens "audio/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                // The descriptor of an asset can point inside the packed app file, so the start
                // offset and length must be given with it.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Remote URLs, streams and local file paths are all passed as they are.
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // Any setup failure takes the same path as a player error: the player is released,
            // state becomes Stopped and an error naming the track is broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Pause is ignored while Preparing, Paused or Stopped, since only a playing player can be
        // paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // currentItem is kept after stop, so getCurrentTitle still names the last track.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // TRACK_ENDED lets the repeat mode decide: ONE_TRACK returns true with the same index, so
        // the track plays again from the start on a new player; OFF after the last track returns
        // false and playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, title));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so whoever holds the playlist can read the playback state
            // without asking the service.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra("com.miritix.donwilliams.extra.STATE", newState.name())
                .putExtra("com.miritix.donwilliams.extra.PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra("com.miritix.donwilliams.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlayFromStart(boolean playFromStart) {
        this.playFromStart = playFromStart;
    }

    public void seekTo(int millis) {
        // Seeking and its broadcast happen only while a track is playing or paused; during
        // Preparing the call is ignored.
        if (hasTrack()) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra("com.miritix.donwilliams.extra.SEEK_POSITION", millis));
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Whether the track playing comes over the network. */
    public boolean isStreaming() {
        return hasTrack() && currentItem.isRemote();
    }

    /** Whether a track is loaded in the player: playing or paused. */
    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        // -1 means no track is loaded, including while preparing.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, the defaults match a newly built Playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list the mode is dropped; with one, advance reads it at the next track end.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
