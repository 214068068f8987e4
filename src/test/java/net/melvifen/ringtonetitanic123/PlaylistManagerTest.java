/*
 * Drives the playlist manager service with intents built the way its screen builds them, then
 * reads each outcome from broadcasts and from the manager's static current playlist. Each request
 * names an action and the playlist file, and some add extras such as an age limit or resource
 * array ids. The current playlist is static state shared by requests and tests, so a @Before hook
 * clears it, and the expand helper sets a skeleton before EXPAND runs. Round trips through SAVE
 * and LOAD check that the JSON file gives back the same titles, current index and folder. Other
 * tests cover age limits, broken files, error statuses and cancelling queued work.
 */
package net.melvifen.ringtonetitanic123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** The playlist manager's jobs, through Audio314552_PlaylistManager started as its screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action, broadcast and extra name is built from these prefixes. EXTRA lacks the
     * Audio314552 segment that ACTION and BROADCAST carry, so a rename on the service side has to
     * be matched here.
     */
    private static final String P = "net.melvifen.ringtonetitanic123.";
    private static final String ACTION = P + "Audio314552.PlaylistManager.action.";
    private static final String BROADCAST = P + "Audio314552.PlaylistManager.broadcast.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Every request names this file, and the tests also read and corrupt it directly in the app's
     * files directory.
     */
    private static final String FILE = "Audio314552_playlist.json";

    @Before
    public void noPlaylist() {
        // Without this, a playlist left by one test, or by an earlier request in it, would be what
        // the next test's SAVE or EXPAND works on.
        Audio314552_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent request(String action) {
        // Every request carries FILENAME. A later putExtra with the same key replaces it, which is
        // how errorsAreBroadcast sends a different name.
        return new Intent(ACTION + action, null, Host.app(), Audio314552_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    private static Intent load(long maxAge) {
        // The staleness limit in milliseconds: 86400000 is one day, and
        // loadOfAMissingOrStalePlaylistIsRefused shows that 0 accepts a file that one day refuses.
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The screen's expand request: its playlist's skeleton, and its track arrays. */
    private static Intent expand(boolean save) {
        // EXPAND works on the current playlist, so a skeleton holding only the key is installed
        // first. The four resource ids name parallel arrays of files, titles, descriptions and
        // types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.app());
        expander.key = "Audio314552/playlist_794984_417767_314552";
        Audio314552_PlaylistManager.setCurrentPlaylist(expander.build());
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio314552_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio314552_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio314552_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio314552_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * All requests are started before any is processed, so they queue in the order given and then
     * run in one pass.
     */
    private static void run(Intent... requests) throws Exception {
        for (Intent request : requests) {
            Host.app().startService(request);
        }
        Host.runServices();
    }

    /**
     * Each title is followed by ';', so two playlists compare by order and content in one string,
     * and an empty playlist gives an empty string.
     */
    private static String titles(Playlist playlist) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            titles.append(playlist.getItem(i).title).append(';');
        }
        return titles.toString();
    }

    @Test
    public void expandReplacesThePlaylistFileByItsTracksAndSavesThem() throws Exception {
        // SAVE_AFTER_EXPANDING is true, so exactly one expanded broadcast and one saved broadcast
        // are expected.
        run(expand(true));
        assertEquals(1, Host.broadcasts(BROADCAST + "PLAYLIST_EXPANDED").size());
        assertEquals(1, Host.broadcasts(BROADCAST + "PLAYLIST_SAVED").size());
        Playlist expanded = Audio314552_PlaylistManager.getCurrentPlaylist();
        assertEquals("Departure;On Deck;Foghorn;Lookout Bell;", titles(expanded));
        // Index 2 is the third track, Foghorn, and its url is the bare file name without the
        // folder.
        assertEquals("foghorn.wav", expanded.getUrl(2));

        // Clearing the in-memory playlist means the LOAD that follows can only get its data from
        // the saved file.
        Audio314552_PlaylistManager.setCurrentPlaylist(null);
        // The file was written moments ago, so it falls within the one-day limit.
        run(load(86400000L));
        assertEquals(1, Host.broadcasts(BROADCAST + "PLAYLIST_LOADED").size());
        Playlist loaded = Audio314552_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles(expanded), titles(loaded));
        assertTrue(loaded.matches(expanded));
        // The folder comes back as Audio314552, the same prefix as the expander's key.
        assertEquals("Audio314552", loaded.folder);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.app());
        expander.key = "Audio314552/playlist_794984_417767_314552";
        // The 314551 arrays are built under the 314552 key, so what SAVE writes differs from the
        // tracks the expand test produces.
        Playlist playlist = expander.withResources(Host.app(), R.array.Audio314551_track_files, R.array.Audio314551_track_titles,
                R.array.Audio314551_track_descriptions, R.array.Audio314551_track_types).build();
        // A non-zero index shows that the current index is written and read back rather than left
        // at a default.
        playlist.setCurrentIndex(1);
        Audio314552_PlaylistManager.setCurrentPlaylist(playlist);
        run(request("SAVE"));
        assertEquals(1, Host.broadcasts(BROADCAST + "PLAYLIST_SAVED").size());

        // Reads the file with the loader directly, not through the service, so the check is on
        // what SAVE wrote.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(Host.app(), FILE);
        Playlist read = loader.readPlaylist(Host.app());
        assertEquals(titles(playlist), titles(read));
        assertEquals(1, read.getCurrentIndex());
    }

    @Test
    public void loadOfAMissingOrStalePlaylistIsRefused() throws Exception {
        // A fresh test has no playlist file yet, so the status is NOT_FOUND.
        run(load(86400000L));
        assertEquals("NOT_FOUND", Host.broadcasts(BROADCAST + "PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

        run(expand(true));
        File saved = new File(Host.app().getFilesDir(), FILE);
        String twoDaysOld = "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L);
        // Only the first timestamp field is rewritten, to two days ago. With a one-day limit the
        // load then sees a STALE file, read as get(1) because the NOT_FOUND broadcast is still
        // entry 0.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath())).replaceFirst("\"timestamp\":\\d+", twoDaysOld).getBytes());
        run(load(86400000L));
        assertEquals("STALE", Host.broadcasts(BROADCAST + "PLAYLIST_NOT_LOADED").get(1).getStringExtra(EXTRA + "STATUS"));
        // Without an age limit the same file is fresh.
        run(load(0));
        assertEquals(1, Host.broadcasts(BROADCAST + "PLAYLIST_LOADED").size());
    }

    @Test
    public void errorsAreBroadcast() throws Exception {
        run(request("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", Host.broadcasts(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "STATUS"));

        // A truncated JSON file exists but cannot be parsed. That failure comes on
        // PLAYLIST_NOT_LOADED with ERROR_LOADING, while the bad name above came on the general
        // ERROR broadcast.
        try (FileOutputStream out = Host.app().openFileOutput(FILE, 0)) {
            out.write("{\"timestamp\":".getBytes());
        }
        run(load(0));
        assertEquals("ERROR_LOADING", Host.broadcasts(BROADCAST + "PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

        // No current playlist is set in this test, and SAVE then reports ERROR_SAVING on ERROR. It
        // is entry 1 because the name error is entry 0.
        run(request("SAVE"));
        assertEquals("ERROR_SAVING", Host.broadcasts(BROADCAST + "ERROR").get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsAQueuedRequestWithOneError() throws Exception {
        // Each request is queued while the workers are paused, and CANCEL arrives before any of
        // them run. Each pass must end with exactly one ERROR, so two in all, ordered expand then
        // load.
        for (Intent queued : new Intent[] {expand(false), load(0)}) {
            // A new manager is made for each pass, and the start ids 1 and 2 give the queued
            // request and CANCEL separate starts.
            Audio314552_PlaylistManager manager = Robolectric.buildService(Audio314552_PlaylistManager.class).create().get();
            Host.pauseWorkers();
            manager.onStartCommand(queued, 0, 1);
            manager.onStartCommand(request("CANCEL"), 0, 2);
            Host.runWorkers();
        }
        List<Intent> errors = Host.broadcasts(BROADCAST + "ERROR");
        assertEquals(2, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expand must report only the cancellation, not success as well.
        assertTrue(Host.broadcasts(BROADCAST + "PLAYLIST_EXPANDED").isEmpty());
    }

    @Test
    public void aCancelledExpanderBuildsNothing() {
        // The expander is made from a key and a name, with no context. Cancelling before expand
        // makes build return null.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio314552/x", "x");
        expander.cancel();
        assertNull(expander.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
    }
}
