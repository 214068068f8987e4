package net.melvifen.ringtonetitanic123;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, in play order, with its current track and its shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum TrackAdvanceReason { MANUAL }

    /** The track type that names a playlist file, whose tracks replace it when the playlist is expanded. */
    static final String TYPE_PLAYLIST = "playlist";

    public String id;
    public String title;
    public String description;
    public String category;
    public String version;
    public String language;
    /** The assets folder that holds the playlist's asset tracks. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /** @return true when a track type names a playlist file, so the list goes through the playlist manager */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains(TYPE_PLAYLIST);
    }

    /** A debugging hook; the playlist keeps itself consistent. */
    static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    /** @return true when the other playlist comes from the same source */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** @return true when the other object is this very playlist */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** @return true when the other playlist holds the same tracks in the same order */
    public boolean hasSameOrder(Playlist other) {
        return other != null && (this == other || items.equals(other.items));
    }

    /** Shuffles the play order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes the previous track current, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /** Makes the next track current, from the last to the first. */
    public void advance(TrackAdvanceReason reason) {
        if (!items.isEmpty()) {
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /**
     * Builds a playlist from a screen's track arrays. Each playlist file among them is replaced by
     * the tracks it lists.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The app's context, for reading playlist files from the assets on the manager's side. */
        private static Context appContext;

        public String key;
        public String title;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description;
        public String category;
        public String version;
        public String language;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            appContext = context.getApplicationContext();
            return expand(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        readPlaylistFile(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
                    }
                }
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** Adds the tracks of an M3U file in the assets; a #EXTINF line gives the next track's title. */
        private void readPlaylistFile(String file, String description) throws IOException {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(appContext.getAssets().open(folderOf(key) + "/" + file)))) {
                String trackTitle = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String type = line.contains("://") ? "link" : "asset";
                        items.add(new AudioItem(trackTitle != null ? trackTitle : line, line, description, type));
                        trackTitle = null;
                    }
                }
            }
        }

        /** @return the playlist, or null when the expansion failed or was cancelled */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.version = version;
            playlist.language = language;
            playlist.folder = folderOf(key);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops a running expansion; called from the main thread. */
        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /** The assets folder of a playlist: the first part of its key. */
    private static String folderOf(String key) {
        return key == null || key.indexOf('/') < 0 ? null : key.substring(0, key.indexOf('/'));
    }

    /** Saves a playlist as JSON in the app's private files, with its save time, and reads it back. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Opens a saved playlist and reads its header; throws FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line);
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** @return the playlist that open() read */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject p = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                result.id = p.optString("id", null);
                result.title = p.optString("title", null);
                result.description = p.optString("description", null);
                result.category = p.optString("category", null);
                result.version = p.optString("version", null);
                result.language = p.optString("language", null);
                result.folder = p.optString("folder", null);
                result.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                JSONArray tracks = p.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    result.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
                }
                result.currentIndex = p.getInt("currentIndex");
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist, with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(item.toJson());
                }
                JSONObject p = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("version", playlist.version).put("language", playlist.language).put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                timestamp = System.currentTimeMillis();
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(new JSONObject().put("timestamp", timestamp).put("playlist", p).toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
