package com.mivorio.dev710560.app882923;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, played in list order or in a shuffled order,
 * with or without repeat. Screens build one from their resource arrays with PlaylistExpander;
 * the playlist managers expand remote playlists with it and keep the result with PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the list's remote-playlist entries are expanded: by its manager, on its own. */
    public enum ExpandPolicy { AUTOMATIC }

    /** Why the list moves on to another track. */
    public enum AdvanceReason { MANUAL }

    private static final Random RANDOM = new Random();

    /** The owner of the list (the screen's class name); sent as PLAYLIST_ID. */
    public String id;
    /** The list's key, like "Audio456007/playlist_2". */
    public String name;
    /** Asset folder of the list's asset tracks; null or empty for the assets' root. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandPolicy expandPolicy;
    /** The player's state while it plays this list; screens copy it from AudioService. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The item indexes in shuffled play order; made on the first need in SHUFFLE mode. */
    private int[] shuffleOrder;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The uri of the item at index, or null when there is none. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Index of the first item equal to item, -1 when there is none. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first item with this uri, -1 when there is none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether other is (a copy of) this same list: the same owner and key. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && same(id, other.id) && same(name, other.name);
    }

    /** Whether other holds the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        return other != null && items.equals(other.items) && java.util.Arrays.equals(playOrder(), other.playOrder());
    }

    /** Makes a new shuffled play order that starts with the current item, if there is one. */
    public void shuffle() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            int at = position(order, currentIndex);
            order[at] = order[0];
            order[0] = currentIndex;
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. Past the last one it wraps to the first when repeat
     * is on (a manual skip leaves a repeated track too); with repeat off no track is current.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return;
        }
        int next = position(order, currentIndex) + 1;
        if (next < order.length) {
            currentIndex = order[next];
        } else {
            currentIndex = repeatMode == RepeatMode.OFF ? -1 : order[0];
        }
    }

    /** Moves to the previous track in play order; before the first it wraps only with repeat on. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[order.length - 1];
            return;
        }
        int previous = position(order, currentIndex) - 1;
        if (previous >= 0) {
            currentIndex = order[previous];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order[order.length - 1];
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int position(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the list in these arrays holds a remote playlist, so that it has to be expanded by
     * the screen's playlist manager rather than built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.ItemType.fromWord(types[i]) == AudioItem.ItemType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare their list with the player's; nothing to prepare. */
    public static void prepareComparison() {
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist. A screen fills it from its four resource arrays; a playlist manager
     * expands the arrays, fetching each remote playlist (an m3u or pls file over HTTP) and putting
     * the tracks it lists in its place. Expanding can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String folder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandPolicy expandPolicy;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        /** The screens' builder. */
        public PlaylistExpander(Context context) {
        }

        /** The managers' expander of the list with this id and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays: files, titles, descriptions, types. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track for each entry of the parallel arrays, and the tracks listed by each
         * remote-playlist entry in its place. A failed fetch makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isPending()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = i < titles.length ? titles[i] : null;
                String description = i < descriptions.length ? descriptions[i] : null;
                String word = i < trackTypes.length ? trackTypes[i] : null;
                AudioItem.ItemType type = AudioItem.ItemType.fromWord(word);
                if (type == null) {
                    throw new IllegalArgumentException("Unknown track type \"" + word + "\" for " + files[i]);
                }
                if (type != AudioItem.ItemType.PLAYLIST) {
                    items.add(new AudioItem(title, files[i], description, type));
                    continue;
                }
                try {
                    items.addAll(fetch(files[i], title, description));
                } catch (IOException e) {
                    if (!isCancelled()) {
                        e.printStackTrace();
                        state = PlaylistLoader.LoaderState.FAILED;
                    }
                    return this;
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** The playlist built, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandPolicy = expandPolicy;
            return playlist;
        }

        /** Stops expanding, also a fetch under way. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * The tracks an m3u or pls file lists. A track of unknown or negative length is a live
         * stream, as both formats mark one; an entry without its own title takes the playlist's.
         */
        private List<AudioItem> fetch(String location, String title, String description) throws IOException {
            URL url = new URL(location);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            connection = http;
            List<String> lines = new ArrayList<>();
            try {
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + location);
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        lines.add(line.trim());
                    }
                }
            } catch (RuntimeException e) {
                // A cancel disconnects the connection from another thread, which the HTTP stack
                // may report as a runtime exception rather than an IOException.
                throw new IOException("Fetch of " + location + " broken off", e);
            } finally {
                connection = null;
                http.disconnect();
            }
            if (isCancelled()) {
                throw new IOException("cancelled");
            }
            List<AudioItem> tracks = new ArrayList<>();
            boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
            if (pls) {
                // FileN=, TitleN= and LengthN= lines, numbered from 1 in any order.
                List<String[]> entries = new ArrayList<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase(java.util.Locale.ROOT) : "";
                    String field = key.startsWith("file") ? "file" : key.startsWith("title") ? "title" : key.startsWith("length") ? "length" : null;
                    if (field == null) {
                        continue;
                    }
                    int n;
                    try {
                        n = Integer.parseInt(key.substring(field.length()));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    while (entries.size() < n) {
                        entries.add(new String[3]);
                    }
                    int slot = field.equals("file") ? 0 : field.equals("title") ? 1 : 2;
                    if (n > 0) {
                        entries.get(n - 1)[slot] = line.substring(eq + 1).trim();
                    }
                }
                for (String[] entry : entries) {
                    if (entry[0] != null) {
                        tracks.add(track(url, entry[0], entry[1], entry[2], title, description));
                    }
                }
            } else {
                // An optional "#EXTINF:length,title" line before each location.
                String length = null;
                String trackTitle = null;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        tracks.add(track(url, line, trackTitle, length, title, description));
                        length = null;
                        trackTitle = null;
                    }
                }
            }
            return tracks;
        }

        private static AudioItem track(URL base, String location, String trackTitle, String length, String title, String description) throws IOException {
            boolean live;
            try {
                live = length != null && Integer.parseInt(length.trim()) < 0;
            } catch (NumberFormatException e) {
                live = false;
            }
            String uri = new URL(base, location).toString();
            String name = trackTitle == null || trackTitle.isEmpty() ? title : trackTitle;
            return new AudioItem(name, uri, description, live ? AudioItem.ItemType.STREAM : AudioItem.ItemType.FILE);
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder, with the time it was
     * written. A load can be cancelled from another thread by setting the state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** A loader to read a playlist file. */
        public PlaylistLoader() {
        }

        /** A loader to write this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.DONE);
        }

        /** The playlist the last load read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                if (isCancelled()) {
                    return;
                }
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist file " + fileName, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancel set meanwhile by another thread stays. */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
            json.put("expandPolicy", playlist.expandPolicy == null ? null : playlist.expandPolicy.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("uri", item.uri);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type == null ? null : item.type.word);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "title"), text(entry, "uri"), text(entry, "description"),
                        AudioItem.ItemType.fromWord(text(entry, "type")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
            playlist.folder = text(json, "folder");
            String shuffle = text(json, "shuffleMode");
            String repeat = text(json, "repeatMode");
            String policy = text(json, "expandPolicy");
            playlist.shuffleMode = shuffle == null ? ShuffleMode.SEQUENTIAL : ShuffleMode.valueOf(shuffle);
            playlist.repeatMode = repeat == null ? RepeatMode.OFF : RepeatMode.valueOf(repeat);
            playlist.expandPolicy = policy == null ? null : ExpandPolicy.valueOf(policy);
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
