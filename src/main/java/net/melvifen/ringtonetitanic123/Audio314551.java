package net.melvifen.ringtonetitanic123;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode buttons, and as the PlaylistAdapter's
 * row-tap listener and context-menu builder, so all user input funnels into onClick, onItemClick,
 * createContextMenu and onContextItemSelected below.
 */
public class Audio314551 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    // Helper for the parent navigation behavior; static so that it survives configuration changes.
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    private static boolean firstLaunch = true;

    // Content views and adapters
    protected RecyclerView recyclerView;
    /**
     * Kept so the first fully visible row can be saved in savePlaybackPosition and scrolled back
     * to when refreshPlaylistAdapter installs a playlist.
     */
    protected LinearLayoutManager layoutManager;

    // The playlist containing track information.
    private Playlist playlist;

    // The playback service and its broadcast receiver.
    private AudioService audioService;
    private boolean serviceBound;                           // true if we're bound to the service
    /**
     * Set just before bindService; onStart binds only when neither this nor serviceBound is set,
     * and onStop unbinds whenever it is set, even if the connection callback has not run yet.
     */
    private boolean serviceBindRequested = false;           // true once a bind has been requested
    private AudioServiceReceiver audioServiceReceiver;      // service broadcast receiver

    // The caching service for this activity.
    private AudioCacheService cacheService;
    private boolean cacheBound;                             // true if we're bound to the cache service
    private CacheHandle cacheHolder;

    // Broadcast receiver to indicate when a ring/notification/alarm tone has been changed.
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;       // playlist load/save/expand broadcast receiver
    /**
     * onStop cancels the task and clears this reference, so a sync never runs past the started
     * state.
     */
    private CacheSyncTask cacheSyncTask;                    // task that syncs cache state with the playlist

    // View of the track info dialog.
    private View trackInfoView;

    /**
     * Written from the dialog's ScrollView in onSaveInstanceState, restored in onCreate with a
     * default of 0, reset to 0 whenever new info arrives, and applied in onPrepareDialog after
     * layout.
     */
    int trackInfoScrollY;                             // a saved scroll position for the track info view
    private String statusText;                        // saved track status
    String trackInfoTitle;                            // saved track title
    String trackInfoAlbum;                            // saved track album
    String trackInfoArtist;                           // saved track artist
    String trackInfoYear;                             // saved track year
    String trackInfoShoutcast;                        // saved track shoutcast info
    String trackInfoDescription;                      // saved track description
    /**
     * Set by the track info context action just before the progress dialog is shown;
     * onPrepareDialog starts the fetch from it, onSaveInstanceState parcels it so a recreated
     * activity can resume the fetch, and success, failure or cancel clear it.
     */
    AudioItem pendingTrackItem;                       // track whose info is being retrieved
    /**
     * Holds whichever loader onPrepareDialog started, so the progress dialog's cancel listener and
     * onDestroy can cancel it; onTrackInfoReady drops the reference once results are in.
     */
    TrackInfoLoadTask trackInfoTask;                  // task retrieving the track info
    /**
     * Compared with a live stream's URL by isNewErrorHtml; when the two are equal the track info
     * dialog skips the remote fetch and shows the stream's basic info at once. It round-trips
     * through the instance state under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Set if the playlist can be refreshed; otherwise it is fixed once it's initialized.
    private boolean playlistExpandable;

    // Members for managing audio control button state:
    private ImageButton playButton;             // the play button
    private ImageButton pauseButton;            // the pause button
    /**
     * Both colours start as the same translucent white and are replaced by applyToolbarColors,
     * first from the toolbar theme in onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = 0xDFFFFFFF;       // the color for active controls
    private int inactiveColor = 0xDFFFFFFF;     // the color for inactive controls
    /**
     * Background colour of the music controls, taken from the swatch's structure colour unless
     * that is -1.
     */
    private int toolbarColor;
    /**
     * -1 means the app name has not been looked up yet. onCreate replaces it with the id of the
     * app's name, which is passed on when building the branding text for sharing.
     */
    int appNameResId = -1;

    // Pending ringtone change while waiting for the user to grant permissions:
    private int pendingRequestCode = -1;        // a code for a pending request for permissions
    /**
     * Both pending fields are -1 while no tone request waits. onActivityResult resumes a request
     * only when both are set, and the refusal, cancel and completion paths reset both to -1.
     */
    private int pendingTrackIndex = -1;         // the track index for a pending request for permissions

    // Playback preferences and state management
    private boolean pendingInitialRefresh;      // if true, start playing the first track once possible
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private boolean needRefreshAction;          // if true, we need to show a refresh action
    private boolean refreshSpinning;            // if true, we need to spin the refresh action spinner
    private MenuItem refreshMenuItem;           // the menu item for the refresh button
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;             // true if the configuration is changing
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel clears
     * it. It is saved with the instance state, and together with a pending fetch it makes onCreate
     * ask for the saved playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;                   // true if showing track info
    /**
     * All these flags start true and nothing here changes them. The first four gate both the
     * entries createContextMenu adds and their handling in onContextItemSelected, while
     * shareActionEnabled decides whether the options menu keeps its share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for a track: the title with optional album, artist and year in
     * parentheses, followed by the URL if the track shows it. Without a title the URL is used.
     *
     * @param track the track to describe
     * @return the "listening to" text
     */
    private String buildTitleText(AudioItem track) {
        // Example: title "Song", album "Album", no artist, year "1999" gives "Song (Album, 1999)".
        // With showsUrl() the URL follows after a space. An untitled track uses only its URL, and
        // a null track gives an empty text. A non-empty result is then formatted into the
        // listening_to string; an empty one stays empty, so callers fall back to the app name.
        String text = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackUrl = track.url;
                // With neither title nor URL the text stays empty, so the method returns an empty
                // string and callers use the app name instead.
                if (trackUrl == null || trackUrl.length() <= 0) {
                    text += "";
                }
                else {
                    text += track.url;
                }
            }
            else {
                boolean haveArtist = false;                     // true if we have an artist string
                boolean haveAlbum = false;                      // true if we have an album string
                boolean haveYear = false;                       // true if we've got year data
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                text += trackTitle;                             // now append the title

                // Album, artist and year go in parentheses, in that order, separated by commas:
                if (haveAlbum || haveArtist || haveYear) {
                    boolean needComma = false;                  // true if we need to append a comma
                    text += " (";
                    if (haveAlbum) {
                        needComma = true;
                        text += album;
                    }
                    if (haveArtist) {
                        // needComma is set by whichever earlier part was appended, so a lone
                        // artist or year gets no leading comma; for example, an artist alone gives
                        // "Song (Artist)" and artist plus year gives "Song (Artist, 1999)".
                        if (needComma) {
                            text += ", ";
                        }
                        needComma = true;
                        text += artist;
                    }
                    if (haveYear) {
                        if (needComma) {
                            text += ", ";
                        }
                        text += year;
                    }
                    text += ")";
                }
                // The URL follows the title and any parentheses only for tracks whose showsUrl()
                // is true. Inside this branch the title has already been appended, so the length
                // check always passes and a space always precedes the URL.
                if (track.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets the selected track as a tone once we have permission to write external storage,
     * requesting the permission first if needed.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex the index of the track in the playlist
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Parked in fields before any request, because the permission result and the rationale
        // dialog's buttons arrive later, and onRequestPermissionsResult reads the track index from
        // here rather than from its own arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If we don't have permission to write the external file, then let's get it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // shouldShowRequestPermissionRationale is true after an earlier refusal, so the
                // user sees the explanation first and the system prompt follows only a tap on OK.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending tone code 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to the ringtone,
                                // notification or alarm type.
                                ActivityCompat.requestPermissions(Audio314551.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The user refused the request, so clear the pending request:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed; request the permission. The result arrives in
                // onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // We already have permission, so set the tone directly:
            switch (requestCode) {
                // Codes 1, 2 and 3 pick the ringtone, notification and alarm types; any other code
                // sets nothing but still clears the pending request below.
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Now clear the pending request to reflect the fact that we've completed it:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Created while the activity is constructed, so it posts to the looper of the thread that
     * builds the activity; loader callbacks use it to swap the track info dialogs.
     */
    private final Handler handler = new Handler();

    // Updates the seek bar and current time once a second while playing:
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself through the seek bar every 1000 ms only while the service reports
            // playing, so a pause or stop ends the loop after one last update. Each call to
            // updateSeekBar while playing starts such a loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * These four views are looked up lazily on first use; onStop clears the title and seek bar
     * references and playTrackAt clears the title reference, so the next update looks them up
     * again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Asks the playlist manager to load the saved playlist if it is younger than the given age.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Sent to the playlist manager as a started-service intent with the playlist file name and
        // the maximum age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter makes it call
        // expandPlaylist.
        Intent intent = new Intent("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.action.LOAD", null, this,
                Audio314551_PlaylistManager.class);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", "Audio314551_playlist.json");
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show a permission explanation dialog.
     *
     * @param message is the prompt to be displayed to the user
     * @param okListener listens for the dialog's buttons
     * @param cancelListener listens for the dialog being cancelled
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by its which argument; a back
        // press or outside touch goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Copies the track info for the given track and optional shoutcast info into the track info
     * fields.
     */
    private void applyTrackInfo(AudioItem trackItem, ShoutcastInfo info) {
        // The empty case is detected by reference against ShoutcastInfo.empty(), so only null or
        // that exact instance leaves the stream fields blank and keeps the plain title.
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        else {
            // Lines are joined with the platform line separator; with stream name "Radio" the
            // title becomes the track title, a blank line, then "Radio". An empty stream name
            // keeps the plain title.
            String nl = System.getProperty("line.separator");
            if (info.getStreamName().length() > 0) {
                trackInfoTitle = trackItem.title + nl + nl + info.getStreamName();
            }
            else {
                trackInfoTitle = trackItem.title;
            }
            // A non-zero online value selects the online text; the block then has one line each
            // for current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = (info.online != 0
                                  ? getString(R.string.metadata_status_online)
                                  : getString(R.string.metadata_status_offline)) +
                                 nl +
                                 getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                                 nl +
                                 getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                                 nl +
                                 getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                                 nl +
                                 getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those rows and
        // the dialog shows only the title, the stream block and the description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Called when the track info for the given item has been retrieved: replaces the progress
     * dialog with the track info dialog.
     */
    private void onTrackInfoReady(final AudioItem trackItem, final ShoutcastInfo info) {
        // Cleared at once, so neither a recreated activity nor a later progress dialog starts the
        // same fetch again.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog swap runs as a posted message on the handler's looper rather than inside
            // the loader's callback itself.
            handler.post(new Runnable() {
                @Override public void run() {
                    // removeDialog dismisses and discards the progress dialog before the info
                    // dialog is shown.
                    removeDialog(3);
                    applyTrackInfo(trackItem, info);
                    // A newly fetched track always opens at the top; only a recreated activity
                    // restores a nonzero scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator to reflect the given mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        // SHUFFLE only retints the button with the active colour and keeps whatever icon it has;
        // SEQUENTIAL and any other mode reset the shuffle icon with the inactive tint.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode on our playlist and on the service's playlist, shuffling them if
     * needed, updates the indicator, saves the mode to the preferences and shows the given text.
     *
     * @param newMode is the new shuffle mode to be set
     * @param toastText is the text to be displayed via Toast
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode,
                                 String toastText) {
        // Every choice of SHUFFLE reshuffles our playlist, including when the options menu picks
        // it while shuffle is already on.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only if its order differs from ours, so a
                // service playlist that already has the order just produced above is left alone.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);

        // The mode is stored by enum name in the same preferences file that getPlaylistMode reads
        // with valueOf, and commit writes it synchronously before the toast appears.
        SharedPreferences prefs = getSharedPreferences("net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the repeat indicator to reflect the given mode.
     *
     * @param repeatMode is the repeat mode to be reflected in the UI
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and any unknown mode show the plain repeat icon with the inactive tint,
            // ONE_TRACK the repeat-one icon with the active tint, and ALL_TRACKS the plain icon
            // with the active tint.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int newColor = ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary);
                    indicator.setColorFilter(newColor);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and our playlist, updates the indicator, saves the
     * mode to the preferences and shows the given text.
     *
     * @param newMode is the new repeat mode to be set
     * @param toastText is the text to be displayed via Toast
     */
    private void setRepeatMode(Playlist.RepeatMode newMode,
                              String toastText) {
        // The service and our playlist are updated independently, so either may be absent; the new
        // mode still reaches the indicator and the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        // Stored by enum name under REPEAT_MODE so getRepeatMode can read it back with valueOf.
        SharedPreferences prefs = getSharedPreferences("net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the pause button if our playlist is playing, otherwise the play button.
     *
     * @param isPlaying is true if the player is actively playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only if the caller says playing and the service holds a playlist
        // matching ours; otherwise the play button shows, so exactly one of the two is visible
        // when both exist.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the given text is not null and differs from the last known bad HTML text.
     */
    private boolean isNewErrorHtml(String htmlText) {
        // Returns false for a null URL or one equal to lastBadHtml and true otherwise; while
        // lastBadHtml is null, any non-null URL counts as new.
        return (htmlText == null || htmlText.equals(lastBadHtml)) ? false : true;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns true if the cache service has a file for the given URL.
     */
    static boolean isCachedItem(Audio314551 activity, String url) {
        // Static with an explicit activity so CacheSyncTask can call it from its background
        // thread. It checks the disk for a file at the cache service's path for the URL, and
        // answers false without a cache service or with a null or empty URL.
        boolean hasItem = false;
        if (activity.cacheService != null && url != null && url.length() > 0) {
            File file = new File(activity.cacheService.getItemPath(url));
            if (file.exists()) {
                hasItem = true;
            }
        }
        return hasItem;
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission; onActivityResult processes the result.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex the index of the track in the playlist
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Parked as in setRingtoneWithPermission, because the answer only comes back through
        // onActivityResult after the system settings screen closes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user lets this package write settings;
                        // request code 50 is what onActivityResult matches on return.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.melvifen.ringtonetitanic123"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * Null or empty text shows nothing; otherwise the lazily created Toast gets the new text and
     * is shown again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service. If the service is running a different
     * playlist that matches the new one, the current track is carried over to the new playlist.
     *
     * @param replacingPlaylist is the playlist to be loaded
     */
    private void updateServicePlaylist(Playlist replacingPlaylist) {
        // Does nothing without a service or a replacement playlist; a service with no playlist
        // simply receives the new one below.
        if (audioService != null && replacingPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds a playlist equal to ours, the index search is
                // skipped and only the player state is copied over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service holding an unrelated playlist keeps it: the method returns before
                    // setPlaylist, so the service is not touched at all.
                    if (!servicePlaylist.matches(replacingPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist:
                    int replacementIndex = servicePlaylist.getCurrentIndex();
                    if (replacementIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(replacementIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            replacementIndex = replacingPlaylist.indexOf(trackItem);
                            if (replacementIndex == -1) {
                                replacementIndex = replacingPlaylist.indexOfUrl(trackItem.url);
                            }
                        } else {
                            replacementIndex = -1;
                        }
                    }
                    if (replacingPlaylist.isValidIndex(replacementIndex)) {
                        replacingPlaylist.setCurrentIndex(replacementIndex);
                    }
                }
                // The new playlist inherits the service's playback state, so playing or paused
                // stays as it was.
                replacingPlaylist.playerState = audioService.getPlaybackState();
            }
            // startPosition is reset to 0 every time the service gets a playlist, as in the other
            // hand-over paths.
            audioService.setPlaylist(replacingPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts the service that sets the given track as a tone.
     *
     * @param index refers to the item within the playlist to be set as the tone
     * @param ringtoneType is a RingtoneManager tone constant of TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
     */
    private void setAsRingtoneType(final int index, int ringtoneType) {
        // External storage must be in the MEDIA_MOUNTED state; otherwise a long toast names the
        // tone type that could not be set.
        String readyStateString = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(readyStateString)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams can't become tones, and a ringtone needs telephony;
                    // notification and alarm sounds are still allowed on devices without it.
                    if (item.source.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // RingtoneManager type, and its RINGTONE_SET and ERROR broadcasts go to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the given control color (or the toolbar theme's color if -1) to the controls.
     */
    private void applyToolbarColors(int color) {
        // -1 takes the primary colour of the toolbar theme; if the theme attribute resolves to 0,
        // activeColor keeps its previous value. -1 is also the int for opaque white 0xFFFFFFFF, so
        // that colour always takes the theme path.
        if (color == -1) {
            int attr = R.attr.toolbar_theme;          // theme attribute holding toolbar class
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, attr);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyledTheme(this, toolbarThemeResId));
            }
        }
        else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's secondary colour, with
        // activeColor as its fallback, when a toolbar theme exists.
        inactiveColor = activeColor;

        int attr = R.attr.toolbar_theme;          // theme attribute holding toolbar class
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, attr);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyledTheme(this, toolbarThemeResId), activeColor);
        }

        // Apply the color to the transport buttons:
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the color to the info fields:
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Apply the color to the prev/next buttons:
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the color to the shuffle/repeat buttons:
        imageView = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; their update methods switch to the
        // active tint once a mode is on.
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Selects the track at the given index and asks the service to play it.
     *
     * @param index refers to the item within the current playlist to begin playing
     */
    private void playTrackAt(final int index) {
        // The index is set on our playlist first, because the service is handed this playlist
        // below and plays the index carried in the intent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter's item both checks the index and gates the call: with no adapter, no item at
        // the index or no service, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // startPosition 0 and autoplay off are set before the play intent, matching the other
            // places that hand the service a playlist.
            audioService.setAutoplay(false);

            // startService delivers the play action with the track index; the same intent is
            // reused for binding below when needed.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.melvifen.ringtonetitanic123.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the service's
            // now-playing text.
            trackTitleView = null;

            // Without a binding, the connection callback later runs updateSeekBar; with one, the
            // bar is refreshed right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are valid; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Sets the status text shown in the track title field.
     *
     * @param statusText is the new status text to be displayed
     */
    private void setTrackTitle(String statusText) {
        // Kept so the text survives recreation and so the Stopped handling can tell whether the
        // no_track message is showing.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void expandPlaylist() {
        // Ask the playlist manager to build the playlist from the track resources:
        Intent intent = new Intent("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio314551_PlaylistManager.class);
        // The expander carries only the key, modes and activity class name; it is stored as the
        // manager's current playlist before the intent starts the manager, while the resource
        // array ids travel as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio314551/playlist_794984_417767_314551";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio314551_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314551_track_files);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314551_track_titles);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314551_track_descriptions);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314551_track_types);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", "Audio314551_playlist.json");
        // Asks the manager to save the result to the playlist file; PLAYLIST_EXPANDED, or an ERROR
        // broadcast with ERROR_EXPANDING, later hides the spinner started below.
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Sets up the recycler view's adapter for the current playlist, restores the saved list
     * position and starts the first track on a fresh launch if appropriate.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as click listener and menu builder;
            // later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio314551));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is the activity's own preference file, separate from the named file
            // holding the modes; listIndex comes from savePlaybackPosition and defaults to row 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Fresh-launch autoplay runs once, when both the playlist and the service exist;
            // onServiceConnected has the same check, and whichever runs it first clears the flag.
            if (pendingInitialRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: track 0 plays if the service is stopped, or paused on
                // a different playlist. A service paused on ours stays paused, and a playing one
                // is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
                pendingInitialRefresh = false;
            }
        }
    }

    /**
     * Returns the shuffle mode from the preferences, else from the playlist, the service, or
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant. Because SEQUENTIAL is the default, mode is null only when no preferences
            // object comes back, and only then do the playlist, the service or SEQUENTIAL decide.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        }
        if (mode != null) {
            return mode;
        }
        else if (playlist != null) {
            mode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            mode = audioService.getShuffleMode();
        }
        else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Returns the repeat mode from the preferences, else from the playlist, the service, or OFF.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getPlaylistMode with OFF as the default, so the fallbacks below run
            // only when no preferences object comes back.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        }
        if (mode != null) {
            return mode;
        }
        else if (playlist != null) {
            mode = playlist.repeatMode;
        }
        else if (audioService != null) {
            mode = audioService.getRepeatMode();
        }
        else {
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Saves the first completely visible list position and the playlist state in the
     * activity's preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's player state is stored by enum name, with its current
                        // index, next to the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return true if the audio service is playing our playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist matching ours, whether it is playing, paused
        // or stopped; the button, seek bar and broadcast handlers use it to ignore a service busy
        // with another playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Return true if we may write system settings; always true before API 23.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Return true if the device has telephony or its phone type can't be determined.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device
        // can't take calls, which hides the ringtone entry and blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh spinner now, or remembers to start it when the menu item is created.
     */
    private void showRefreshSpinner() {
        // With the refresh item already created, its action view becomes the progress layout;
        // before the menu exists, refreshSpinning remembers the request for onCreateOptionsMenu
        // and for a recreated activity.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Stops the refresh spinner.
     */
    private void hideRefreshSpinner() {
        // Clearing the action view restores the refresh icon; refreshSpinning is cleared either
        // way so a later menu build doesn't restart the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    // Makes the current time blink (while paused).
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stops the current time blinking and shows it.
    private void stopBlinking() {
        // Leaves the label visible even if the blinker stopped on a hidden tick; without a cached
        // time view the blinker is not stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled whenever the service is missing or holds another playlist, and
            // the listener and buttons below are only refreshed while it is enabled.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, in the same units that getPosition,
                    // seekTo and TimeFormatter use here.
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the view isn't cached, for instance after
                    // playTrackAt or onStop cleared it, so status text set by broadcasts isn't
                    // overwritten on every call.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, shown as 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second updater, which stops rescheduling itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only touches seek: setProgress calls from the updater and the broadcasts arrive
                // with fromTouch false and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The manager reads the playlist from its static current playlist, so that is set before
        // the service is started; the outcome arrives as a PLAYLIST_SAVED or ERROR broadcast.
        Intent intent = new Intent("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.action.SAVE", null, this,
                Audio314551_PlaylistManager.class);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", "Audio314551_playlist.json");
        Audio314551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314551_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the WRITE_SETTINGS request:
        switch(requestCode) {
            // 50 is the request code of the write-settings screen. A grant resumes the parked tone
            // request, which may go on to ask for the storage permission, while a refusal drops
            // it.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play hands the service our playlist and asks for its current index, or 0 without a
        // playlist, with player type 0.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.melvifen.ringtonetitanic123.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Let the service move back if it plays our playlist, else move back here:
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Only the selection moves here; nothing plays, and the adapter redraw shows the
                // new current row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Let the service advance if it plays our playlist, else advance here:
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycle through OFF -> ONE_TRACK -> ALL_TRACKS -> OFF:
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID is the track position; the group ID selects the operation.
        boolean handled = true;
        // Item ids are track positions and group ids pick the action, as set by createContextMenu:
        // 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info; groups 11 to 19 cover
        // download, play, pause, stop, rewind and cache deletion.
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);
            case 1:
                // The write-settings permission comes first; setRingtoneWithPermission then checks
                // the storage permission before starting the service.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackPosition);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackPosition);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackPosition);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent mailIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackPosition);
                        if (trackItem != null) {
                            String text = buildTitleText(trackItem);
                            // An empty title text, from an item with neither title nor URL, falls
                            // back to the app name in the same listening_to format.
                            if (text.length() == 0) {
                                String brandingText = AppInfo.getAppName(this, appNameResId);
                                text = getString(R.string.listening_to, brandingText);
                            }
                            mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            mailIntent.setType("text/plain");
                            mailIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (mailIntent != null) {
                        startActivity(mailIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {
                        trackItem.source.isLiveStream();
                        pendingTrackItem = trackItem;
                        // Showing dialog 3 calls onPrepareDialog, which reads pendingTrackItem and
                        // starts the matching loader.
                        showDialog(3);                  // progress dialog while fetching the track info
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {
                        // Only downloadable tracks that aren't live streams are fetched; a bound
                        // cache service is called directly, otherwise a DOWNLOAD intent with the
                        // URL and an AUTOPLAY extra of true starts it.
                        if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(trackItem.url,
                                        false, true);
                            } else {
                                Intent intent = new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI", trackItem.url);
                                intent.putExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {
                        // Same as group 11 but with AUTOPLAY false on the intent path.
                        if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(trackItem.url,
                                        false, false);
                            } else {
                                Intent intent = new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI", trackItem.url);
                                intent.putExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start the track at this position.
                playTrackAt(trackPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(trackPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Acts only on the track the service is on in a playlist matching ours; any
                    // other row is ignored, as in groups 17 and 18.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Rewind the track: in the service if it's the current track, and in the cache.
                    boolean touchedPlaylist = false;
                    // Rewinding the current track seeks the service to 0 and zeroes its cached
                    // progress; another track only has its cached progress zeroed, which needs the
                    // cache service. The list is redrawn only when something changed.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
                    if (isCurrentTrack) {
                        touchedPlaylist = true;
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(trackPosition), 0);
                        }
                    }
                    else {
                        if (cacheService != null) {
                            touchedPlaylist = true;
                            cacheService.setItemProgress(playlist.getUrl(trackPosition), 0);
                        }
                    }
                    if (touchedPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes the item directly; otherwise a DELETE
                            // intent with the URL starts it.
                            cacheService.deleteItem(trackItem.url);
                        } else {
                            Intent intent = new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
        }
        // Every group handled above reports true, whether or not its action ran.
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio314551_activity_title);

        // Inflate the media control section of the content layout:
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls stub is filled with music_controls; -1 as inflated id is View.NO_ID, so
            // the inflated root keeps the id from its own layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View songControls = viewStub.inflate();
            if (songControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set an onClickListener for music controls:
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView itself, which lets it skip a layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;          // true if track info was being shown or retrieved
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item or an open dialog both count as track info in progress; they
            // decide the max age of the playlist load below.
            gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is written straight back to the title field.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was pending before recreation is applied once the options menu
            // exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        // Autoplay of the first track is wanted only on a fresh start; after recreation the
        // service keeps doing what it was doing.
        pendingInitialRefresh = savedInstanceState == null;

        // If the manager is idle, an expandable playlist is requested from its saved file and a
        // fixed one is built here; if it is busy, its broadcast will deliver the playlist later.
        if (!Audio314551_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio314551_track_types, R.array.Audio314551_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action and a load request for the saved
                // file, with a max age of 86400000 ms (24 hours), or 0 while track info is shown
                // or being fetched.
                needRefreshAction = true;
                // Load the saved playlist if it is less than a day old (or at any age while
                // track info is involved):
                loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo
                                    ? 86400000L
                                    : 0L);
            }
            else {
                // Build the playlist directly from the track resources:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio314551/playlist_794984_417767_314551";
                // withResources adds the file, title, description and type arrays, so this
                // playlist is complete at once and the adapter is filled without waiting for a
                // broadcast.
                Playlist.PlaylistExpander trackExpander = expander
                        .withResources(this, R.array.Audio314551_track_files,
                                R.array.Audio314551_track_titles,
                                R.array.Audio314551_track_descriptions,
                                R.array.Audio314551_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A recreated activity keeps the flags it restored; a fresh one computes them, with
            // needRefreshAction and playlistExpandable set to the same value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio314551_track_types, R.array.Audio314551_track_files);
            }
            // While the manager is expanding, the spinner stays until PlaylistManagerReceiver sees
            // the result.
            if (Audio314551_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Let the volume buttons control the media volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colours; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                // The track info dialog; dismissing it clears the showing flag:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // The progress dialog runs while a loader fetches track info; cancelling it cancels
            // the loader and clears the pending item so nothing resumes after recreation, but only
            // when a loader is set.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled it is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is only shown for refreshable playlists:
        if (needRefreshAction) {
            // refreshMenuItem is remembered only when refresh is needed, so the spinner helpers
            // have a target; a pending spin is applied at once.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // An unfinished loader is cancelled and the pending item dropped, so nothing resumes the
        // fetch.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // Stopped, or the blinking current time would keep ticking and hold this activity.
        blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        switch (itemId) {
            default:
                result = false;
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh so the rebuilt adapter can scroll
                // back to it.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                String text = "";
                // Share the playing track if there is one, else the playlist's current track:
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.url;
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        text = buildTitleText(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, the app name fills the listening_to text so the share
                // never sends an empty message.
                if (text.length() == 0) {
                    String brandingText = AppInfo.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, brandingText);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries report false after switching the mode, so the last line also
                // hands them to the superclass.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        return result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved on every pause; configChanging is reset
        // here and set only by onRetainCustomNonConfigurationInstance.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            default:
                break;
            case 2:
                // Runs on every showDialog(2), so the fields set by applyTrackInfo or restored in
                // onCreate are written into the kept view each time; a missing title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field is shown with its heading and line only if it has data:
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional section shows its heading, divider line and text together, or
                    // hides all three when the value is null or empty.
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position:
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the newly set text has been
                            // laid out; ScrollView clamps scrollTo to the content height, so
                            // scrolling earlier could stop short.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the fetch for pendingTrackItem: live streams with a URL other
                // than lastBadHtml get a RemoteInfoTask, other live streams show their basic info
                // at once, and files are read by AssetInfoTask or AudioInfoLoader.
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.source.isLiveStream()) {
                        if (isNewErrorHtml(pendingTrackItem.url)) {
                            // Fetch the stream's shoutcast info:
                            final AudioItem trackItem = pendingTrackItem;
                            pendingTrackItem = trackItem;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteInfoTask.DownloadCallback() {
                                // The received ShoutcastInfo reaches applyTrackInfo through
                                // onTrackInfoReady and fills the stream block of the dialog.
                                @Override public void onShoutcastInfoReceived(final ShoutcastInfo info) {
                                    onTrackInfoReady(trackItem, info);
                                }
                            });
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{trackItem.url});
                        } else {
                            onTrackInfoReady(pendingTrackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Read the info from the audio file, either an asset or a URL:
                        final AudioItem trackItem = pendingTrackItem;
                        pendingTrackItem = trackItem;
                        TrackInfoCallback infoListener = new TrackInfoCallback() {
                            @Override public void onTrackInfo(final TrackInfo info) {
                                // Only the empty ShoutcastInfo is passed on, so the dialog for a
                                // file shows the AudioItem's title and description.
                                onTrackInfoReady(trackItem, ShoutcastInfo.empty());
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = trackItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset in the playlist's folder is opened as folder/file, e.g.
                                // folder tones and url a.mp3 give tones/a.mp3; a null or empty
                                // folder uses the file name alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset can't be opened, the same dialog swap as
                                // onTrackInfoReady runs with no stream info, so the user still
                                // gets title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(3);
                                            applyTrackInfo(trackItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            AudioInfoLoader infoTask = new AudioInfoLoader(infoListener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // With nothing pending, the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the selected shuffle and repeat modes:
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                // The checked entry mirrors the stored shuffle mode: SEQUENTIAL checks the off
                // item, any other mode the on item.
                MenuItem item = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode without its own entry checks the off item.
                switch (repeatMode) {
                    case OFF:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Codes 1, 2 and 3 are the storage permission requests for ringtone, notification and
            // alarm; a grant sets the parked track, and the empty results of a cancelled request
            // set nothing.
            case 1:
                // If request is cancelled, the result arrays are empty so verify that:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The parked request is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the ads and reload or re-expand a refreshable playlist:
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio314551_PlaylistManager.getStatus(this);
            // An expanded playlist is expanded again, and a saved one is reloaded if younger than
            // 86400000 ms (24 hours); other statuses leave the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);     // load the saved playlist if it's less than a day old
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending item is stored, so onCreate reads null and starts no fetch when none was
        // running.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the track info dialog's scroll position:
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is captured only while the dialog shows; otherwise the key is
            // absent and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // refreshSpinning is stored under StartProgressWhenActionReady so a recreated activity can
        // spin the refresh action once its menu exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service:
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.melvifen.ringtonetitanic123.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers (unregistered in onStop()):
        if (audioServiceReceiver == null) {
            // The service receiver takes state, now-playing text, position, track change and error
            // broadcasts, and ignores them while the service holds another playlist.
            IntentFilter filter = new IntentFilter("net.melvifen.ringtonetitanic123.broadcast.STATE_CHANGED");
            filter.addAction("net.melvifen.ringtonetitanic123.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.melvifen.ringtonetitanic123.broadcast.POSITION_CHANGED");
            filter.addAction("net.melvifen.ringtonetitanic123.broadcast.TRACK_CHANGED");
            filter.addAction("net.melvifen.ringtonetitanic123.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.melvifen.ringtonetitanic123.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service yet the bar is disabled; onServiceConnected calls updateSeekBar again
        // once the binding arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save a refreshable playlist unless the playlist manager is busy with it:
        if (playlistExpandable && !Audio314551_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested binding is undone even if it has not connected yet, or has disconnected.
        // Both flags are reset so the next onStart binds again.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The three receivers pair with the registrations in onStart; clearing the fields lets the
        // next onStart register fresh instances.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next updates look them up again; hiding the spinner
        // also clears refreshSpinning.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Colors the music controls from the toolbar swatch.
     *
     * @param structureColor is the background color, or -1 if none
     * @param interfaceColor is the color for the controls
     */
    @Override protected void onToolbarSwatchReady(int structureColor, int interfaceColor) {
        // -1 means no structure colour, leaving the control bar's background alone; the interface
        // colour then goes to applyToolbarColors, where -1 again means the theme's colours.
        if (structureColor != -1) {
            toolbarColor = structureColor;
            LinearLayout songControls = findViewById(R.id.music_controls);
            if (songControls != null) {
                songControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(interfaceColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService;
            // audioService is assigned only here and cleared only in onDestroy.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service makes the time label blink right away, as the Paused broadcast
            // would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it: when it matches ours, ours is
                // replaced by the service's object so both share one playlist and its current
                // index, and a non-matching one is left alone. An empty or missing service
                // playlist receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist if it matches ours:
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours:
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                }

                // On a fresh launch, start with the first track, with the same check as
                // refreshPlaylistAdapter:
                if (pendingInitialRefresh) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    pendingInitialRefresh = false;
                }
            }

            // The indicators reflect the stored modes once the service is known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and onStop still unbinds
            // because serviceBindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Points the cache service at this activity's own cache file as soon as it connects.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile("Audio314551_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // Toggles the current time's visibility on each tick, making it blink.
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = blinkVisible ? false : true;
                    }
                }
            });
    /**
     * Starts false, so the first tick hides the label and each later tick flips it.
     */
    private boolean blinkVisible = false;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only broadcasts about our own playlist are of interest:
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("net.melvifen.ringtonetitanic123.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws for null or any
                // other text.
                String state = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.STATE");
                intent.getIntExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed time, before any
                    // Playing broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it shows the no_track message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through updateSeekBar, which resets the bar's range and
                        // restarts the once-a-second updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.melvifen.ringtonetitanic123.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position drives both the bar and the time label; without a cached
                    // seek bar nothing changes.
                    int position = intent.getIntExtra("net.melvifen.ringtonetitanic123.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.melvifen.ringtonetitanic123.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show "no track" for empty text; clear the status when stopped:
                String text = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.melvifen.ringtonetitanic123.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Invoked when a track row is tapped.
     *
     * @param position is the row that was selected
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu for the track at the given position. The track position is used as
     * the menu item ID.
     */
    @Override
    public void createContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as item id and its group id as the action code read
        // by onContextItemSelected; an invalid position or a missing playlist leaves the menu
        // empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the item exists, and then its title heads the
                // menu.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry appears only on devices with telephony.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files present and the
     * service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio314551 activity;

        /**
         * @return true if any cache state was changed
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            // Without a playlist or cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheUsable = CachePrefs.isStorageAvailable();
                boolean autoDownload = CachePrefs.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    // Only when the service holds a matching playlist is its current item
                    // compared; otherwise the comparison is against AudioItem.empty().
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            boolean isCurrentTrack = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A track marked as downloaded whose file is unusable is no longer downloaded:
                                if (cacheItem.downloaded && !(cacheUsable && isCachedItem(activity, url))) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download allowed, a queued downloadable track that
                                // isn't a live stream is started; this alone doesn't set updated.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                                        activity.cacheService.downloadItem(trackItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isServicePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track then gets its status from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; a stopped service
                            // changes nothing here.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (activity.cacheService.containsItem(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(cacheUsable && isCachedItem(activity, url))) {
                                activity.cacheService.setItemDownloaded(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;
            // A cancelled task or no change leaves the list alone; otherwise the adapter redraws
            // every row.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.melvifen.ringtonetitanic123.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set when the service should be switched to the new playlist:
            boolean redirectCommandQueue = true;
            String action = intent.getAction();
            if ("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Leave the service alone if it's unavailable or plays another playlist:
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    redirectCommandQueue = false;
                }

                // Modes are read from the preferences first and pressed onto the loaded playlist,
                // so the user's current choices win over those saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio314551_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying those modes, is saved straight back to the
                    // playlist file.
                    savePlaylist();

                    // audioService is non-null here, because a null service turned the redirect
                    // off.
                    if (redirectCommandQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A paused service on our playlist makes the time blink, as onServiceConnected
                    // does.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so build it from the track resources:
                expandPlaylist();
            } else if ("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same checks as for PLAYLIST_LOADED, without saving or blinking; the spinner is
                // hidden even when no playlist arrived.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    redirectCommandQueue = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio314551_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (redirectCommandQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING stops the
                    // spinner, and other errors leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
