/*
 * Tests AudioService's playback through the intents and calls the screens use. Host.decoder makes
 * every sound open and last 2000 ms, so a track's end is reached by letting the main looper run
 * past that time. Setup builds the Audio314551 playlist from its resource arrays and binds the
 * running service. It then gives the service the playlist, starts it at track 0 and turns autoplay
 * off. The tests send play, pause, next, previous and stop intents, seek, and change the repeat
 * mode, then read the service's state and its STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED and ERROR broadcasts.
 */
package net.melvifen.ringtonetitanic123;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** AudioService's jobs, driven with the intents and calls that the screens use. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "net.melvifen.ringtonetitanic123.";

    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithAPlaylist() throws Exception {
        // Every track lasts 2000 ms, so idling for 2100 ms runs past the end of one track.
        Host.decoder(2000);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.app());
        expander.key = "Audio314551/playlist_794984_417767_314551";
        playlist = expander.withResources(Host.app(), R.array.Audio314551_track_files, R.array.Audio314551_track_titles,
                R.array.Audio314551_track_descriptions, R.array.Audio314551_track_types).build();
        // Binds with the START action and takes the instance from the binder's weak reference;
        // Host keeps that instance for all later intents.
        service = ((ServiceBinder<AudioService>) Host.service(AudioService.class).onBind(
                new Intent(P + "audio.action.START", null, Host.app(), AudioService.class))).serviceRef.get();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoplay(false);
    }

    /**
     * Delivers one action with a track index, which the tests set to -1 for actions that take
     * none. It then runs the started services and lets 10 ms pass so the state change is
     * broadcast.
     */
    private void send(String action, int index) throws Exception {
        Host.app().startService(new Intent(action, null, Host.app(), AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        Host.runServices();
        Host.idle(10);
    }

    /**
     * The STATE text of the latest STATE_CHANGED broadcast; get throws if none has been sent.
     */
    private static String lastState() {
        List<Intent> states = Host.broadcasts(P + "broadcast.STATE_CHANGED");
        return states.get(states.size() - 1).getStringExtra(P + "extra.STATE");
    }

    @Test
    public void playsPausesAndPlaysOn() throws Exception {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Preparing is broadcast first, before Playing.
        assertEquals("Preparing", Host.broadcasts(P + "broadcast.STATE_CHANGED").get(0).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", lastState());
        assertEquals("Ocean Waves", Host.broadcasts(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // The duration is the 2000 ms set by Host.decoder.
        assertEquals(2000, service.getDuration());

        // Plays for 500 ms before pausing, so the paused position is past the start.
        Host.idle(500);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        int pausedAt = service.getPosition();
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        // Playing the same index again resumes within 20 ms of where it paused instead of starting
        // over.
        assertEquals(pausedAt, service.getPosition(), 20);
    }

    @Test
    public void nextAndPreviousWrapAround() throws Exception {
        // Index 2 is the last track: next wraps to the first track, and previous wraps back to the
        // last.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("Ship Horn", service.getNowPlayingText());
        send(service.getPrevAction(), -1);
        assertEquals("Ship's Bell", service.getNowPlayingText());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void completionFollowsTheRepeatMode() throws Exception {
        send(service.getPlayAction(), 1);
        // By default the end of track 1 moves on to track 2, and the end of the last track stops
        // playback.
        Host.idle(2100);
        assertEquals(2, playlist.getCurrentIndex());
        Host.idle(2100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // With ALL_TRACKS the last track's end wraps to track 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        Host.idle(2100);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // With ONE_TRACK the end of track 0 replays it, so the index stays 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        Host.idle(2100);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void seeks() throws Exception {
        send(service.getPlayAction(), 0);
        // A direct seek, not an intent; after 10 ms the position should be within 20 ms of 1500.
        service.seekTo(1500);
        Host.idle(10);
        assertEquals(1500, service.getPosition(), 20);
        // The first POSITION_CHANGED carries the seek target; the default of -1 would show the
        // extra was missing.
        assertEquals(1500, Host.broadcasts(P + "broadcast.POSITION_CHANGED").get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnError() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.app());
        expander.key = "Audio314551/missing";
        // A one-track playlist whose only entry is an asset the test expects cannot be opened.
        service.setPlaylist(expander.expand(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {""},
                new String[] {"asset"}).build());
        send(service.getPlayAction(), 0);
        // A track that fails to open sends one ERROR broadcast and leaves the service stopped.
        assertEquals(1, Host.broadcasts(P + "broadcast.ERROR").size());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
