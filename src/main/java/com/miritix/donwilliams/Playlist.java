/*
 * Holds an ordered list of AudioItems, the current index and, in shuffle mode, a lazily built play
 * order that maps play positions to item indexes; advance and movePrevious step through positions
 * and store the mapped index. PlaylistBuilder assembles a Playlist from parallel arrays of files,
 * titles, descriptions and types, expanding playlist entries from .m3u text, and may be cancelled
 * between entries from another thread. PlaylistExpander is the same builder that sets the name
 * instead of the title. PlaylistLoader writes a Playlist to a private JSON file with a save time
 * and reads it back; the shuffle order is not saved and is rebuilt when first needed.
 */
package com.miritix.donwilliams;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that decide
 * which track follows. Bundled tracks are assets in the playlist's folder.
 */
public class Playlist {
    /** Track types, as the screens' R.array.*_track_types give them. */
    static final String TYPE_AUDIO = "audio";
    static final String TYPE_URL = "url";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PLAYLIST = "playlist";
    /** The assets folder that holds the bundled tracks and playlists. */
    static final String ASSET_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: entries that are playlists are replaced by their tracks when the list is built. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user moved; TRACK_ENDED: the current track finished playing. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by all playlists and created once under the class lock by ensureInitialized.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String summary;
    public String description;
    public String artwork;
    public String author;
    public String imageUrl;
    public String category;
    public String folder;
    public String ownerName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService.setState, so holders of the list see the player's state.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex stores -1 for any index outside the list.
     */
    private int currentIndex = -1;
    /** The shuffled play order, as item indexes; null until first needed. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Whether a track array holds an entry that must be expanded into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // True when any entry has the playlist type or its file ends in ".m3u"; the files array
        // may be shorter than the types array, hence the bound check.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) || (i < files.length && files[i].endsWith(".m3u"))) {
                return true;
            }
        }
        return false;
    }

    /** Sets up the shared random source that shuffling uses. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasUrl();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared by reference, so an equal item with the same URL that is a different object
            // is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing and gives -1.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same identity: both lists were built for the same key. */
    public boolean isSamePlaylist(Playlist other) {
        // A list without an id is never the same as any other list, not even an equal copy.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Same identity and the same tracks in the same order. */
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // isSame needs a non-empty URL, so a list holding a track without one never matches,
            // even itself.
            if (!items.get(i).isSame(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        ensureInitialized();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Example with four items and current index 2: shuffled [3, 0, 2, 1] becomes [3, 0, 1] and
        // then [2, 3, 0, 1].
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value, not the element at that position.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it and OFF
     * stops after the last (false); otherwise the order wraps to its start.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        boolean automatic = reason != AdvanceReason.MANUAL;
        // Only a track end keeps ONE_TRACK on the same track; a manual move still goes forward.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, playPosition gives -1, so the next position is 0: the first item,
        // or the first of the shuffle order.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            // Only a track end under OFF stops after the last position; ALL_TRACKS and manual
            // moves wrap to position 0.
            if (automatic && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public void movePrevious() {
        if (!items.isEmpty()) {
            int position = playPosition() - 1;
            // From position 0, or with no current track, this wraps to the last position.
            currentIndex = itemAt(position < 0 ? items.size() - 1 : position);
        }
    }

    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Rebuilt when missing or when the item count no longer matches, which also puts the
        // current track first.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // The current index is not in the order, which happens only when it is -1.
        return -1;
    }

    private int itemAt(int position) {
        // In sequential mode a position is already an item index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from track arrays. build() expands every playlist entry (an .m3u in the
     * folder or at a URL) into its tracks, and can be cancelled from another thread meanwhile.
     */
    public static class PlaylistBuilder {
        enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        public String key;
        public String name;
        public String title;
        public String summary;
        public String description;
        public String artwork;
        public String author;
        public String imageUrl;
        public String category;
        public String ownerName;
        /**
         * Tracks of non-URL entries and local .m3u files are read from this asset folder unless
         * changed.
         */
        public String folder = ASSET_FOLDER;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        /**
         * An empty default makes build() return an empty playlist when no tracks were set.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Volatile so that cancel() on another thread is seen by the loop in build().
         */
        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        /** For the playlist services, which build with the app's context. */
        public PlaylistBuilder(String id, String title) {
            this(AudioApp.context);
            this.key = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return setTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * The arrays are parallel: titles, descriptions and types are read by the files index and
         * must be at least as long as files.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The built playlist, or null when cancelled or when a playlist entry can't be read. */
        public Playlist build() {
            state = BuildState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                // The state is checked before each entry, so a cancel stops the build between
                // entries, including after a slow .m3u download.
                for (int i = 0; i < files.length && state == BuildState.RUNNING; i++) {
                    String type = types[i];
                    if (TYPE_PLAYLIST.equals(type)) {
                        // Only entries typed as a playlist are expanded here, whatever their file
                        // extension.
                        expand(files[i], titles[i], items);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = BuildState.DONE;
                // Any .m3u that cannot be read fails the whole build.
                return null;
            }
            if (state == BuildState.CANCELLED) {
                return null;
            }
            state = BuildState.DONE;
            Playlist playlist = new Playlist(items);
            playlist.id = key;
            playlist.name = name;
            playlist.title = title;
            playlist.summary = summary;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.folder = folder;
            playlist.ownerName = ownerName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Adds the tracks of an .m3u: "#EXTINF:seconds,Title" names the line that follows. */
        private void expand(String file, String listTitle, List<AudioItem> items) throws IOException {
            // An http or https entry is fetched from the network; anything else is opened as an
            // asset at folder/file.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            try (InputStream in = remote ? new URL(file).openStream() : context.getAssets().open(folder + "/" + file);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String trackTitle = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is what follows the first comma: "#EXTINF:123,Some Song" gives
                        // "Some Song"; with no comma the whole line is kept.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean url = line.startsWith("http://") || line.startsWith("https://");
                        // A track without a preceding title uses its own line as title; the
                        // playlist's title becomes the description; an http or https line becomes
                        // a URL track, anything else an asset track in the folder.
                        items.add(new AudioItem(trackTitle != null ? trackTitle : line, line, listTitle,
                                url ? TYPE_URL : TYPE_AUDIO));
                        // Reset so a title applies only to the next track line.
                        trackTitle = null;
                    }
                }
            }
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * The builder under the name that Audio538324_PlaylistManager uses: the playlist's name in
     * place of its title, and addTracks for setTracks.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        public PlaylistExpander(String id, String name) {
            super(id, null);
            // Built with a null title; the playlist is known by this name.
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return setTracks(files, titles, descriptions, types);
        }
    }

    /**
     * Saves a playlist as JSON, with the time of saving, in the app's private files, and loads it
     * back. state may be set to CANCELLED from another thread while it works.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while load runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                // The result is kept only if no one changed the state meanwhile, so a cancel
                // during the read discards the loaded list and leaves CANCELLED in place.
                if (state == LoadState.LOADING) {
                    // A file without a timestamp throws JSONException and ends as FAILED.
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The save time is taken now and stored in the file, to come back as timestamp
                // after load.
                out.write(toJson(playlist, System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unwritable playlist " + filename, e);
            }
        }

        public Playlist toPlaylist(Context context) {
            // The list given to the constructor or loaded last; null before a successful load.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // putOpt leaves out null fields, and fromJson reads missing ones back as null, or
            // ASSET_FOLDER for the folder.
            json.putOpt("id", playlist.id).putOpt("name", playlist.name).putOpt("title", playlist.title)
                    .putOpt("summary", playlist.summary).putOpt("description", playlist.description)
                    .putOpt("artwork", playlist.artwork).putOpt("author", playlist.author)
                    .putOpt("imageUrl", playlist.imageUrl).putOpt("category", playlist.category)
                    .putOpt("folder", playlist.folder).putOpt("ownerName", playlist.ownerName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Saved as stored; setCurrentIndex on load turns an out-of-range value into -1.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().putOpt("title", item.title).putOpt("url", item.url)
                        .putOpt("description", item.description).putOpt("type", item.type)
                        .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
            }
            return json.put("items", items);
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Missing item fields come back as empty strings, not null.
                AudioItem item = new AudioItem(o.optString("title"), o.optString("url"),
                        o.optString("description"), o.optString("type"));
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                item.year = o.optString("year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.summary = json.optString("summary", null);
            p.description = json.optString("description", null);
            p.artwork = json.optString("artwork", null);
            p.author = json.optString("author", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.category = json.optString("category", null);
            p.folder = json.optString("folder", ASSET_FOLDER);
            p.ownerName = json.optString("ownerName", null);
            // Missing modes fall back to the defaults; a stored name must match an enum constant
            // for valueOf.
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
