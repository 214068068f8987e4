/*
 * Plays one playlist at a time through a single MediaPlayer, driven by start intents and by bound
 * callers. Each play() releases the previous player, selects the track on the playlist and
 * prepares the new player asynchronously; onPrepared starts it, and onCompletion or onError
 * decides what follows. Each state change is mirrored into the playlist and sent out as
 * STATE_CHANGED. setPlaylist has to come first, because previous, next and starting a track need a
 * playlist and are skipped without one.
 */
package net.melvifen.ringtonetitanic123;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current playlist through MediaPlayer. Screens bind to it and start it with its play,
 * pause, stop, previous and next actions; it tells them what it does by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /** The player's state; the names travel in the STATE_CHANGED broadcast. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix shared by the action, extra and broadcast names.
     */
    private static final String P = "net.melvifen.ringtonetitanic123.";

    /** Where the next track starts, in ms. */
    public int startPosition;

    private Playlist playlist;
    private boolean autoplay;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Play resumes a paused track when no index is given or the index is the current one.
        // Otherwise it starts the given index, or the current one when isValidIndex rejects it, or
        // index 0 when the current index is -1.
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                play(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (getPauseAction().equals(action) && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /** Opens the playlist's track at the index and plays it once it is prepared. */
    private void play(int index) {
        // The old player is released first, so two tracks never sound together.
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // An index with no item stops playback rather than leaving a half-built player.
        if (item == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset URLs are relative to the playlist's folder: folder tracks and url a.mp3
                // open tracks/a.mp3. The descriptor is closed as soon as setDataSource returns.
                try (AssetFileDescriptor file = getAssets().openFd(playlist.folder != null ? playlist.folder + "/" + item.url : item.url)) {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
            sendBroadcast(broadcast("ERROR").putExtra(P + "extra.ERROR_MESSAGE", "Cannot play " + item.url + ": " + e.getMessage()));
            return;
        }
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startPosition is not reset here, so it is applied to each track prepared while it stays
        // above 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /** Plays the same track again, the next one, or stops at the end, as the repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With three tracks at index 2, ONE_TRACK replays index 2. Otherwise, if isValidIndex
        // rejects 3, ALL_TRACKS wraps to 0 and OFF stops.
        int index = playlist.getCurrentIndex();
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            play(index);
        } else if (playlist.isValidIndex(index + 1)) {
            play(index + 1);
        } else if (getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
            play(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(P + "extra.ERROR_MESSAGE", "Playback error " + what + "/" + extra));
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void stop() {
        release();
        // Broadcasts only on a change, so a repeated stop sends no second STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void release() {
        // Setting the field to null makes a second release do nothing.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always 0 from this service.
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(P + "extra.STATE", newState.name()).putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private Intent broadcast(String name) {
        return new Intent(P + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play; with autoplay set, its current track starts at once. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Call setAutoplay first, because autoplay is read only at this moment.
        if (autoplay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return hasTrack() && getCurrentItem() != null && getCurrentItem().source.isLiveStream();
    }

    /** @return true when a track is prepared, so its position and duration are known */
    public boolean hasTrack() {
        // getPosition, getDuration, seekTo and isStreaming rely on this. In Preparing or Stopped
        // they return -1, false or do nothing, since the player is then not ready or gone.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // The broadcast carries the requested ms, not a position read back from the player.
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
        }
    }

    /** @return the current track's title, or "" when there is none */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Stopped gives "" even when the playlist still has a current item.
        return item == null || state == PlaybackState.Stopped || item.title == null ? "" : item.title;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getPrevAction() {
        return P + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }
}
