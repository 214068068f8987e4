/*
 * Shows a playlist of audio tracks with a control bar and drives playback through a bound
 * AudioService. The playlist is built from resource arrays in onCreate or, when those need
 * expanding, loaded, expanded and saved by Audio314554_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into playlist swaps, service syncs and list refreshes. onStart
 * binds the service and registers three receivers, and onStop undoes both, so the two must stay
 * paired. Row context menus lead to sharing, a track info dialog, cache actions and a two-step
 * permission chain for setting sounds, whose state lives in pendingRequestCode and
 * pendingItemIndex. Shuffle and repeat modes persist in SharedPreferences.
 */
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

public class Audio314554 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    // Constants
    private static final String ACTIVITY_PREFERENCES = "net.melvifen.ringtonetitanic123.AudioActivity";
    /**
     * Both keys store an enum constant's name(), and loadShuffleMode and loadRepeatMode read them
     * back with valueOf. Renaming an enum constant would make an older stored value throw
     * IllegalArgumentException on the next read.
     */
    private static final String        SHUFFLE_MODE       = "PLAYLIST_MODE";
    private static final String        REPEAT_MODE        = "REPEAT_MODE";

    // Dialog IDs
    private static final int INFO_DIALOG_ID     = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    // Menu Groups
    private static final int SHARE_GROUP = 4;
    private static final int INFO_GROUP  = 6;
    private static final int KEEP_GROUP  = 11;
    private static final int KEEP_AND_PLAY_GROUP = 12;
    private static final int CANCEL_QUEUE_GROUP  = 13;
    private static final int PLAYBACK_GROUP      = 14;
    private static final int DELETE_FILE_GROUP   = 15;
    private static final int PAUSE_GROUP         = 16;
    private static final int STOP_GROUP  = 17;
    private static final int RESET_GROUP         = 18;
    private static final int DELETE_GROUP        = 19;

    // request codes
    private static final int SET_AS_RINGTONE     = 1;
    private static final int SET_AS_NOTIFICATION        = 2;
    private static final int SET_AS_ALARM         = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission
     * and recognised in onActivityResult. It must differ from the SET_AS_* codes, which go to a
     * different callback.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key changed on one
     * side alone silently restores defaults (false, null or 0).
     */
    private static final String STATE_GETTING_TRACK_INFO    = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO    = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7HTML         = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE       = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST      = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR        = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION =
            "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY
                                                                       =
            "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION        =
            "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE     =
            "PlaylistIsExpandable";
    private static final String STATE_STATUS     = "StatusText";

    private static       boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * argument.
     */
    private static AndromoActivity.ActivityHelper parentReachabilityChecker =
            new AndromoActivity.ActivityHelper();
    private        int                           toolbarColor;
    private        String                        statusText;
    /**
     * Set in PlaybackConnection.onServiceConnected from the binder and cleared in onDestroy. It
     * stays null before the first connection, so every use below checks it first.
     */
    private        AudioService                  audioService;
    private        AudioServiceReceiver          audioServiceReceiver;
    /**
     * cacheServiceBound and audioCacheService are set by AudioCacheConnection. While
     * audioCacheService is null, the keep and delete menu actions fall back to starting
     * AudioCacheService with an intent.
     */
    private        boolean                       cacheServiceBound;
    private        AudioCacheService             audioCacheService;
    private        SetRingtoneReceiver           setRingtoneReceiver;
    private        PlaylistManagerReceiver       playlistManagerReceiver;
    private        CacheSyncTask                 cacheSyncTask;
    /**
     * Created in onCreateDialog for the info dialog and filled in onPrepareDialog.
     * onSaveInstanceState reads the scroll offset of its scroll view from it.
     */
    private        View                          trackInfoView;
                   /**
                    * trackInfoScrollY and the trackInfo* strings hold what the info dialog shows.
                    * They are filled by showTrackInfo or the TrackInfoCallback and are saved and
                    * restored across recreation, so onPrepareDialog can redraw the same content.
                    * Empty or null strings hide that section.
                    */
                   int                           trackInfoScrollY;
                   String                        trackInfoTitle;
                   String                        trackInfoAlbum;
                   String                        trackInfoArtist;
                   String                        trackInfoYear;
                   String                        trackInfoShoutcast;
                   String                        trackInfoDescription;
                   /**
                    * Item whose info is being fetched. It is set before
                    * showDialog(PROGRESS_DIALOG_ID), read in onPrepareDialog to start the fetch,
                    * saved as a Parcelable while non-null so a recreated activity fetches it
                    * again, and cleared once results arrive.
                    */
                   AudioItem                     pendingTrackItem;
                   /**
                    * Running fetch task. The progress dialog's cancel listener and onDestroy
                    * cancel it; a null value tells the cancel listener there is nothing to stop.
                    */
                   TrackInfoLoadTask                      trackInfoTask;
           /**
            * Compared against an item url by isNewBadHtml and carried across recreation through
            * STATE_LAST_BAD7HTML.
            */
           volatile String                          lastBadHtml;
    /**
     * True when the playlist resources need expanding by the playlist manager. onCreate then loads
     * the saved file instead of building the list directly, onRestart may reload or expand, and
     * onStop saves the file.
     */
    private boolean
            playlistExpandable;
    /**
     * True only after a fresh create with no saved state. Whichever of refreshTrackList or
     * onServiceConnected first has both a playlist and a service performs a one-time autoplay of
     * track 0 and clears the flag, so the autoplay happens at most once.
     */
    private boolean
            refreshOnConnect;
    /**
     * Set when the framework asks for a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean
            retainingInstance;
    protected                     RecyclerView                  recyclerView;
    protected LinearLayoutManager              layoutManager;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set, and null otherwise.
     * showRefreshAction relies on it being null before the menu exists to defer the spinner.
     */
    private        MenuItem                refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu calls
     * showRefreshAction when it is set, and the flag is saved across recreation.
     */
    private boolean
            startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set for expandable
     * playlists and restored from saved state.
     */
    private boolean
            needRefreshAction;
                   /**
                    * True from showTrackInfo or the info callback until OK or cancel, and saved so
                    * a recreated activity knows the dialog is open. onPrepareDialog fills the
                    * dialog only while it is set.
                    */
                   boolean                 showingTrackInfo;
    /**
     * The activity's playlist. It is replaced by the service's own instance when the two match on
     * connect, and by the manager's instance when a load or expand finishes.
     */
    private Playlist                        playlist;
    private        CacheHandle             cacheHandle;
    private        SeekBar                 seekBar;
    private        TextView                currentTimeView;
    private        TextView                totalTimeView;
    private        TextView                trackTitleView;
    private        ImageButton             playButton;
    private        ImageButton             pauseButton;
                   /**
                    * Stays -1 until onCreate resolves it. It is passed to AppInfo.getAppName to
                    * build the fallback share text.
                    */
                   int                     appNameResId   = -1;
    /**
     * A value of -1 in either field means no set-as request is pending. The permission steps set
     * both, and denial, cancel, completion and onRequestPermissionsResult reset both.
     */
    private int pendingRequestCode    = -1;
    private int pendingItemIndex      = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private        PlayerType              playerType   = PlayerType.STREAM;
    /**
     * One Toast created lazily by showToast and reused: each new message replaces its text and
     * shows it again.
     */
    private Toast toast          = null;
    /**
     * accentColor tints active controls and the shuffle and repeat icons when they are on;
     * dimmedColor tints those icons when off. applyToolbarColors replaces both once theme or
     * swatch colors are known.
     */
    private        int                     accentColor = 0xDFFFFFFF;
    private        int                     dimmedColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop.
     * serviceStartRequested is true from a bindService call until onStop. onStart binds only when
     * both are false, which prevents a second binding while one is pending.
     */
    private boolean                         serviceBound          = false;
    private boolean                         serviceStartRequested = false;
    private boolean                         ringtoneMenuEnabled      = true;
    private boolean                         notificationMenuEnabled  = true;
    private boolean                         alarmMenuEnabled = true;
    private boolean                         shareMenuEnabled = true;
    private boolean                         shareActionEnabled   = true;
    /**
     * Visibility the next blink tick applies to the current time text; each tick flips it
     * afterwards.
     */
    private        boolean                 blinkVisible      = false;
    private final        Handler            handler            = new Handler();
    /**
     * Display rotation recorded at create time.
     */
    private        int                     lastRotation   = -1;
    private ServiceConnection playbackConnection = new PlaybackConnection();
    private ServiceConnection cacheConnection = new AudioCacheConnection();
    // Toggles the current time text on every tick while playback is paused
    private BlinkTimer                     blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Applying the stored state and then flipping it makes consecutive ticks alternate
                // visible and invisible. stopBlinking forces VISIBLE so a stop in mid-cycle cannot
                // leave the time hidden.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling update of the seek bar and current time, once per second. It reposts only
     * while the service reports playing, so pause or stop ends the loop, and updateSeekBar posts
     * it again when playback resumes.
     */
    private        Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int position;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    // A position of -1 means the player has none yet; the text then shows 0:00
                    // rather than formatting -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // View.postDelayed runs the callback on the UI thread, so the views can be
                        // touched directly on the next tick.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Only the first result is checked, because each request here asks for a single permission. An
     * empty array, as delivered when the request is interrupted, counts as denied.
     */
    private static boolean isPermissionGranted(int[] grantResults)
    {
        return grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachabilityChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the share text for an item. Examples: title "Song", album "A", artist "B", year
     * "1999" gives "Song (A, B, 1999)". Without an album it gives "Song (B, 1999)". With only a
     * year it gives "Song (1999)". With no title the uri alone is used, and a null item gives an
     * empty string.
     */
    private String formatNowPlayingText(AudioItem item)
    {
        String text;
        String album;
        String artist;
        String year;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        if (item != null)
        {
            text = item.title;
            if ((text != null) && (text.length() > 0))
            {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                if ((hasAlbum) || (hasArtist) || (hasYear))
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            text += year;
                        }
                    }
                    text += ")";
                }

                // Items that show their url get it appended after a space, so "Song (B)" becomes
                // "Song (B)", a space, then the url.
                if (item.showsUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else
            {
                // Without a title the url alone becomes the text. It is not appended again, even
                // when showsUrl is true.
                text = item.url;
                if ((text != null) && (text.length() > 0))
                {
                    text = item.url;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }

        // Non-empty text is passed through the listening_to format string. Empty text stays empty,
        // so callers fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to,
                text) : "";
    }

    /**
     * Second step of setting a ringtone, run after write-settings access is confirmed. If storage
     * write permission is missing, the user is either shown an explanation first or asked
     * directly, and the outcome arrives in onRequestPermissionsResult under the same request code.
     * If permission is already held, the ringtone starts at once. requestCode must be one of the
     * SET_AS_* codes; any other value just clears the pending state.
     */
    private void requestWritePermission(int requestCode,
                                        int itemIndex)
    {
        // Stored before any dialog appears, because the explanation dialog's OK button and
        // onRequestPermissionsResult run after this method returns and read the request from these
        // fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The rationale check is true when the user has denied before without choosing not to
            // be asked again. An explanation dialog then comes before the system prompt; otherwise
            // the system prompt is shown at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter, so the
                                        // request code matches what onRequestPermissionsResult
                                        // will compare.
                                        ActivityCompat.requestPermissions(Audio314554.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // showPermissionDialog routes both buttons to this listener,
                                    // so any choice other than OK drops the pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission is already held, so no callback will follow. The action runs now, and the
            // pending state is cleared here instead.
            switch (requestCode)
            {
                case SET_AS_RINGTONE:
                    startSetRingtone(itemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_AS_NOTIFICATION:
                    startSetRingtone(itemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_AS_ALARM:
                    startSetRingtone(itemIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis travels as
     * the MAX_AGE_MILLISECS extra: onCreate and onRestart pass 86400000 ms (24 hours), and
     * onCreate passes 0 while an info dialog is being restored. The outcome arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        intent = new Intent("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.action.LOAD",
                null,
                this,
                Audio314554_PlaylistManager.class);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME",
                "Audio314554_playlist.json");
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back-press and touches outside the dialog, which press neither button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the info dialog for a live item with optional stream data. trackInfoTask and
     * pendingTrackItem are cleared first, so cancelling the progress dialog finds no task to cancel and a later
     * save no longer stores the item. The dialog work itself is posted to handler rather than run
     * inline.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);
                    // ShoutcastInfo.empty() is compared by identity, so the shared empty instance
                    // takes the plain branch, as does null. That is the instance onPrepareDialog
                    // passes when isNewBadHtml reports the url as not new.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getStreamName().length() > 0)
                        {
                            // A non-empty stream name goes two line breaks below the item title,
                            // for example "Song", a blank line, then "Station".
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamName();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline (online is any non-zero value),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate. Each line comes from a format string.
                        trackInfoShoutcast = ((info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                newLine + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners)) +
                                newLine + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)) +
                                newLine + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)) +
                                newLine + getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate)));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live items carry no tag data here, so these stay empty and onPrepareDialog
                    // hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton;

        shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SHUFFLE only recolors with the accent and keeps whatever drawable is set. SEQUENTIAL
            // and any other value reset the standard shuffle drawable and dim it.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local list and the service's list, then updates the icon,
     * persists the mode and shows an optional toast. Null or empty text shows no toast, which is
     * how the options menu changes modes silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String text)
    {
        Playlist servicePlaylist;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list gets its own shuffle only when there is no local list or
            // hasSameOrder reports a difference. A list already in the freshly shuffled local
            // order is therefore not shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is written even when neither list exists yet, so the next playlist built
        // through loadShuffleMode starts in it.
        preferences = getSharedPreferences(ACTIVITY_PREFERENCES,
                MODE_PRIVATE);
        if (preferences != null)
        {
            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(SHUFFLE_MODE,
                        mode.name());
                // commit writes synchronously, so the loadShuffleMode calls in onClick and
                // onPrepareOptionsMenu see the new value immediately.
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator;

        repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // OFF uses the dimmed repeat icon, ONE_TRACK the accented repeat-one icon and
            // ALL_TRACKS the accented repeat icon. Any other value falls back to the OFF look.
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimmedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimmedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local list, and updates the icon, the
     * preferences and the optional toast. The onClick cycle is OFF, then ONE_TRACK, then
     * ALL_TRACKS, then OFF again.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String text)
    {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        preferences = getSharedPreferences(ACTIVITY_PREFERENCES,
                MODE_PRIVATE);
        if (preferences != null)
        {
            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE,
                        mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        boolean shouldShowPlay;

        // shouldShowPlay being true hides play and shows pause. It requires the service to play
        // this activity's own list, so when the service is playing some other list the play button
        // stays visible.
        shouldShowPlay = (playing) && (isPlayingCurrentPlaylist());
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (shouldShowPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (shouldShowPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null value never counts as new. Any non-null value differing from lastBadHtml,
     * including when that field is null, does.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for it exists. CacheSyncTask uses it to clear downloaded flags whose file has
     * gone.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * First step of the set-as chain when Settings.System.canWrite is false. OK opens the system
     * write-settings screen for this package, and onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE then continues to the storage step if access was
     * granted there.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        Intent intent;

                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri opens this app's own entry on the write-settings
                                // screen instead of the full list.
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.melvifen.ringtonetitanic123"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // The toast starts with empty text because showToast sets the real text just before
            // every show.
            if (toast == null)
            {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the updated list to the service while keeping the service's current track and state
     * where the lists correspond. The service receives updatedPlaylist with startPosition 0 in
     * every case except an early return, including when it had no list at all.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist)
    {
        Playlist servicePlaylist;
        int trackIndex;
        AudioItem currentItem;

        if ((audioService != null) && (updatedPlaylist != null))
        {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // When the service list already equals the local list, the index mapping is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // The service holds an unrelated list, so it keeps it untouched and this
                    // method returns without handing anything over.
                    if (!servicePlaylist.matches(updatedPlaylist))
                    {
                        return;
                    }
                    trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the one the service
                    // reports as current; otherwise the current item is looked up in the new list.
                    if ((trackIndex == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())))
                    {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Looks the item up first by identity, then by url. For example, if
                            // the playing item moved from index 3 to 5 in the new list, indexOf
                            // finds 5; if only its url survived, indexOfUrl finds it.
                            trackIndex = updatedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = updatedPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the updated list's own current
                    // index unchanged.
                    if (updatedPlaylist.isValidIndex(trackIndex))
                    {
                        updatedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The updated list takes on the service's playback state, so play or pause
                // indicators stay correct after the swap.
                updatedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void applyToolbarColors(int swatchBodyTextColor)
    {
        ImageView playImage;
        ImageView pauseImage;
        TextView title;
        TextView currentTime;
        ImageView prevImageView;
        ImageView nextImageView;
        ImageView shuffleIndicator;
        ImageView repeatIndicator;
        TextView totalTime;

        // A swatch color of -1 means none is available, so the accent comes from the toolbar
        // theme's primary color. If that theme attribute is also missing, accentColor keeps its
        // current value.
        if (swatchBodyTextColor == -1)
        {
            int colorStyleResID = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (colorStyleResID != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyledTheme(this,
                        colorStyleResID));
            }
        }
        else
        {
            accentColor = swatchBodyTextColor;
        }
        // dimmedColor defaults to the accent and becomes the theme's secondary color when the
        // toolbar theme exists, with the accent passed as that lookup's fallback.
        dimmedColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyledTheme(this,
                    toolbarTheme),
                    accentColor);
        }
        // Transport buttons, title and times take the accent. The shuffle and repeat indicators
        // take the dimmed color until updateShuffleIcon or updateRepeatIcon recolors them for an
        // active mode.
        playImage = findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        pauseImage = findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        title = findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(accentColor);
        }
        currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }
        prevImageView = findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        nextImageView = findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(dimmedColor,
                    PorterDuff.Mode.SRC_IN);
        }
        repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(dimmedColor,
                    PorterDuff.Mode.SRC_IN);
        }
        totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }

    private void startSetRingtone(int index,
                                  final int type)
    {
        String state;
        AudioItem item;
        Intent setRingtoneIntent;

        state = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, playlist present, index valid, item present, not a
        // live stream, and telephony for the ringtone type. Each failure shows its own long toast
        // and stops there.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // Live streams cannot be used as a sound; the message names the requested kind
                    // through getTypeLabel.
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are allowed on devices without one.
                        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        else
                        {
                            // SetRingtoneService gets the item, the playlist folder and the type.
                            // Its result is broadcast as RINGTONE_SET or ERROR to
                            // SetRingtoneReceiver.
                            setRingtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            setRingtoneIntent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtoneIntent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the index as current, hands the local list to the service and starts its play action
     * with TRACK_INDEX. When the service is not bound yet, it binds with the same intent and the
     * connection callback refreshes the UI; otherwise the seek bar is updated at once.
     */
    private void playTrackAt(int itemIndex)
    {
        PlaylistAdapter adapter;
        AudioItem item;
        Intent audioIntent;

        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null)
        {
            item = adapter.getItem(itemIndex);
        }
        // If the adapter has no item at that index, or the service is not connected, nothing
        // plays, but the local current index has still moved.
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoplay(false);
                audioIntent
                        = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                audioIntent.putExtra("net.melvifen.ringtonetitanic123.extra.TRACK_INDEX",
                        itemIndex);
                startService(audioIntent);
                // Dropping the cached title view makes updateSeekBar, which sets the title only
                // while this is null, fetch the new now-playing text from the service.
                trackTitleView = null;
                // Binding here covers a tap that comes before onStart's binding has connected.
                // serviceStartRequested is set so onStart does not bind a second time.
                if (!serviceBound)
                {
                    serviceStartRequested = true;
                    bindService(audioIntent,
                            playbackConnection,
                            BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    private String getTypeLabel(int type)
    {
        String label;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            // Callers pass only the three RingtoneManager types; any other value throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Also keeps the text in statusText, which is saved across recreation and compared with the
     * no_track string by AudioServiceReceiver.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts an expansion of the resource track arrays by the playlist manager and shows the
     * refresh spinner. PlaylistManagerReceiver swaps in the result on PLAYLIST_EXPANDED and hides
     * the spinner then, or on an ERROR_EXPANDING error.
     */
    private void openPlaylistExpander()
    {
        Intent intent;
        Playlist.PlaylistExpander builder;

        intent = new Intent("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio314554_PlaylistManager.class);
        // The descriptor carries the playlist key, the stored shuffle and repeat modes and this
        // activity's class. It is published through the static setCurrentPlaylist before
        // startService is called.
        builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio314554/playlist_794984_417767_314554";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio314554_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio314554_track_files);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio314554_track_titles);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio314554_track_descriptions);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio314554_track_types);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME",
                "Audio314554_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON file once expansion finishes.
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    private void refreshTrackList()
    {
        final PlaylistAdapter adapter;
        SharedPreferences sp;
        int listIndex;
        boolean alreadyPlayingThis;

        if (recyclerView != null)
        {
            // The adapter is created once with this activity as click listener and context-menu
            // creator; later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio314554));
            }
            else
            {
                adapter = ((PlaylistAdapter)
                        recyclerView.getAdapter());
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position that savePlaybackPosition stored as listIndex,
            // defaulting to row 0.
            sp = getPreferences(MODE_PRIVATE);
            if (sp != null)
            {
                listIndex = sp.getInt("listIndex",
                        0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if ((refreshOnConnect) && (playlist != null) &&
                    (audioService != null))
            {
                alreadyPlayingThis = playlist.matches(audioService.getPlaylist());
                // Autoplays track 0 when the service is stopped, or paused on a different list.
                // For example, a service paused on this same list keeps the user's paused track,
                // while a playing service is left alone.
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !alreadyPlayingThis))
                {
                    playTrackAt(0);
                }
                refreshOnConnect = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences;
        Playlist.RepeatMode result;
        String value;

        result = null;
        preferences = getSharedPreferences(ACTIVITY_PREFERENCES,
                MODE_PRIVATE);
        if (preferences != null)
        {
            value = preferences.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // The stored default is "OFF", so result is set whenever the preferences object
            // exists. valueOf throws if a stored name matches no constant.
            result = Playlist.RepeatMode.valueOf(value);
        }
        // This fallback, local list then service then OFF, runs only when getSharedPreferences
        // returns null.
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences
                preferences;
        Playlist.ShuffleMode
                result;
        String             value;

        result = null;
        preferences = getSharedPreferences(ACTIVITY_PREFERENCES,
                MODE_PRIVATE);
        if (preferences != null)
        {
            value = preferences.getString(SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same pattern as loadRepeatMode: stored default SEQUENTIAL, valueOf on the stored
            // name, and the list or service fallback only without a preferences object.
            result = Playlist.ShuffleMode.valueOf(value);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePlaybackPosition()
    {
        int firstVisiblePosition;
        SharedPreferences preference;
        SharedPreferences.Editor editor;

        if (layoutManager != null)
        {
            // A result of -1 means no row is fully visible, for example an empty list, and is
            // stored as 0 so refreshTrackList scrolls to the top.
            firstVisiblePosition
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }
            // Written to the activity-private preferences, not ACTIVITY_PREFERENCES; onPause and
            // the refresh action both call this.
            preference = getPreferences(MODE_PRIVATE);
            if (preference != null)
            {
                editor = preference.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex",
                            firstVisiblePosition);
                    // playlist.playerState must be non-null here, since name() is called on it
                    // directly.
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its list matches the local one. The receivers,
     * transport buttons and seek bar all use it to act only on this activity's own playback.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) apps hold write-settings access at install time, so the check is skipped
     * and treated as granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stopping alone could leave the time hidden in mid-cycle, so it is forced visible. Nothing
     * happens while the time view has not been looked up yet.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE, as on
        // wifi-only devices, reports false.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists, it only records the
     * request in startProgressWhenReady for onCreateOptionsMenu to act on.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred spinner request as well as the visible one, so a later menu creation
     * does not start it again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar()
    {
        // Looked up again on every call because onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled at 0 and still gets the listener below, so
                // a seek applies once a track loads.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Restarts the once-per-second updater, which stops itself whenever playback
                    // is not running.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this list. The
                        // time text follows the drag either way, so dragging on a foreign list
                        // moves just the label.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Buttons are refreshed only in this branch; when the service plays another list
                // the bar is disabled and the buttons keep their state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistFile()
    {
        Intent intent;

        intent = new Intent("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.action.SAVE",
                null,
                this,
                Audio314554_PlaylistManager.class);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME",
                "Audio314554_playlist.json");
        // The playlist is published through the static setter before the SAVE request starts; the
        // manager answers with PLAYLIST_SAVED or ERROR.
        Audio314554_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public final void onItemClick(int pos)
    {
        if (pos >= 0)
        {
            playTrackAt(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item's id is the row position and its group is the action, which is how
     * onContextItemSelected recovers both. Positions that are out of range get no menu items at
     * all.
     */
    @Override
    public final void createContextMenu(ContextMenu contextMenu,
                                              int position)
    {
        AudioItem item;

        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);

                if (item != null)
                {
                    // The info entry is offered only when the item exists; otherwise the header
                    // falls back to a generic title and only the enabled set-as and share entries
                    // follow.
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(INFO_GROUP,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Devices without telephony get no ringtone entry, matching the check in
                // startSetRingtone.
                if (ringtoneMenuEnabled && hasTelephony())
                {
                    contextMenu.add(SET_AS_RINGTONE,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled)
                {
                    contextMenu.add(SET_AS_NOTIFICATION,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled)
                {
                    contextMenu.add(SET_AS_ALARM,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    contextMenu.add(SHARE_GROUP,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio314554_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The write-settings screen returns no meaningful result code, so access is re-checked with
     * canWriteSettings instead of reading resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                // Access was granted, so the stored request moves on to the storage permission
                // step. Both fields must still hold values, which they do unless a dialog cancel
                // cleared them.
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                {
                    requestWritePermission(pendingRequestCode,
                            pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode,
                resultCode,
                data);

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        int viewId;
        Intent intent;

        if (view != null)
        {
            viewId = view.getId();
            // Play hands the local list to the service and plays its current index, or 0 without a
            // list, so the play button can switch the service over from a different list.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // PLAYER_TYPE is sent as 0 here and in onStart, independent of the playerType
                    // field.
                    intent.putExtra("net.melvifen.ringtonetitanic123.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() :
                                    0);
                    intent.putExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays this list it moves tracks itself. Otherwise only the
                // local selection moves and the rows are redrawn, and nothing starts playing.
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode rather than the icon, so it stays in step with
                // the options menu and with other instances of this activity.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (loadRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled;
        int itemIndex;
        AudioItem item;
        String shareText;
        Intent shareIntent;
        Intent intent;
        String uri;
        boolean refresh;
        RecyclerView.Adapter adapter;

        handled = false;
        // The item id carries the playlist row position set in createContextMenu, and the group id
        // selects the action.
        itemIndex = menuItem.getItemId();
        if (itemIndex != -1)
        {
            handled = true;
            switch (menuItem.getGroupId())
            {
                case SET_AS_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        // Chooses where the two-step chain starts: straight to the storage
                        // permission when settings are writable, or to the write-settings screen
                        // first, which leads back to requestWritePermission through
                        // onActivityResult.
                        if (canWriteSettings())
                        {
                            requestWritePermission(SET_AS_RINGTONE,
                                    itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_AS_RINGTONE,
                                    itemIndex);
                        }
                    }
                    break;

                case SET_AS_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermission(SET_AS_NOTIFICATION,
                                    itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION,
                                    itemIndex);
                        }
                    }
                    break;

                case SET_AS_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermission(SET_AS_ALARM,
                                    itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_AS_ALARM,
                                    itemIndex);
                        }
                    }
                    break;

                case SHARE_GROUP:
                    if (shareMenuEnabled)
                    {
                        shareIntent = null;
                        if (playlist != null)
                        {
                            item = playlist.getItem(itemIndex);
                            if (item != null)
                            {
                                // An item with neither title nor url gives empty text, and the
                                // share then falls back to the listening_to string with the app
                                // name.
                                shareText = formatNowPlayingText(item);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this,
                                                    appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        shareText);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Both this group and DELETE_FILE_GROUP play the track at the chosen row.
                case PLAYBACK_GROUP:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case DELETE_FILE_GROUP:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch from pendingTrackItem.
                case INFO_GROUP:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            item.source.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                case KEEP_GROUP:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemIndex);
                        if ((item != null) && item.isDownloadable())
                        {
                            if (!item.source.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    // Bound service: download directly, passing true as the last
                                    // argument. Unbound: start AudioCacheService with a DOWNLOAD
                                    // intent whose AUTOPLAY extra is true. KEEP_AND_PLAY_GROUP
                                    // below follows the same path with false in both places.
                                    audioCacheService.downloadItem(item.url,
                                            false,
                                            true);
                                }
                                else
                                {
                                    intent = new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI",
                                            item.url);
                                    intent.putExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case KEEP_AND_PLAY_GROUP:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemIndex);
                        if ((item != null) && item.isDownloadable())
                        {
                            if (!item.source.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadItem(item.url,
                                            false,
                                            false);
                                }
                                else
                                {
                                    intent = new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI",
                                            item.url);
                                    intent.putExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CANCEL_QUEUE_GROUP:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                // Pause, stop and reset act only when the chosen row is the current track of the
                // list the service is playing; other rows are ignored.
                case PAUSE_GROUP:
                    if ((audioService != null) && (playlist != null))
                    {
                        if ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemIndex)))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case STOP_GROUP:
                    if ((audioService != null) && (playlist != null))
                    {
                        if ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemIndex)))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case RESET_GROUP:
                    // On the current track the player seeks to 0 and the cached progress resets.
                    // On any other row only the cached progress resets, which needs the bound
                    // cache service. The rows are redrawn only if something changed.
                    if ((audioService != null) && (playlist != null))
                    {
                        if ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemIndex)))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUrl(itemIndex),
                                        0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUrl(itemIndex),
                                    0);
                            refresh = true;
                        }
                        else
                        {
                            refresh = false;
                        }
                        if (refresh)
                        {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the item, directly when bound or through a DELETE
                // intent otherwise.
                case DELETE_GROUP:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item.url);
                            }
                            else
                            {
                                intent = new
                                        Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI",
                                        item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups fall through to the superclass, which also receives any item id
                // of -1.
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled)
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores the dialog and menu state,
     * and then picks the playlist source: wait for a manager already busy, load the saved file for
     * an expandable list, or build straight from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Display display;
        boolean restoringTrackInfo;
        Playlist.PlaylistExpander builder;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio314554_activity_title);

        // The control bar lives in a ViewStub, so the controls exist only after this inflate;
        // button lookups must come after it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // Keep the inflated layout's own ID
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The same activity handles every control click; onClick tells the buttons apart by view
        // id.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and reused for the share fallback text.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // True when the info dialog was open, or its info still being fetched, at save time;
            // it changes which max age the playlist load below uses.
            restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY,
                    0);
            // Restores the title text before any service connects, so the bar does not flash
            // empty.
            statusText = savedInstanceState.getString(STATE_STATUS);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Only a fresh create arms the one-time autoplay of track 0.
        refreshOnConnect = savedInstanceState == null;

        // A load or expansion still running from earlier is not started again; its broadcast will
        // deliver the playlist. On a fresh create the expandability flags are computed here, since
        // no saved values exist.
        if (Audio314554_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio314554_track_types,
                        R.array.Audio314554_track_files);
            }
            if (Audio314554_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            // No manager work is running, so expandability is computed from the track type and
            // file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio314554_track_types,
                    R.array.Audio314554_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The saved file is loaded with a 86400000 ms (24 hour) max age, or 0 while an
                // info dialog is being shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        86400000L :
                        0L);
            }
            else
            {
                // A list that needs no expansion is built directly from the four resource arrays
                // with the stored modes and shown at once, with no manager round trip.
                builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio314554/playlist_794984_417767_314554";
                builder = builder.withResources(this,
                        R.array.Audio314554_track_files,
                        R.array.Audio314554_track_titles,
                        R.array.Audio314554_track_descriptions,
                        R.array.Audio314554_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // Theme colors are used until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    /**
     * Dialogs created here are kept by the activity and reused by later showDialog calls until
     * removeDialog discards them; onPrepareDialog fills them before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id)
        {
            // Each creation inflates a fresh view and stores it in trackInfoView, which
            // onPrepareDialog and onSaveInstanceState read.
            case INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info,
                                null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The progress dialog is removed after each fetch, so each showDialog creates it anew.
            case PROGRESS_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling with no task running leaves the dialog and pendingTrackItem
                        // as they are.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        boolean result;
        MenuItem shareMenu;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        // With sharing disabled the share item is removed from the menu entirely rather than
        // hidden.
        if (shareActionEnabled)
        {
            shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(2);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(2);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater,
                menu,
                false);

        return result;
    }

    /**
     * Cancels any running info fetch and drops the service reference so late callbacks find no
     * service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // Stopped, or the blinking current time would keep ticking and hold this activity.
        blinkTimer.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        Intent intent;
        String title;
        String text;
        Intent shareIntent;

        handled = false;
        switch (item.getItemId())
        {
            // The repeat options need a playlist and are otherwise passed to the superclass; the
            // shuffle options below run without one.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            // The shuffle options leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            // This option always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            // Stores the scroll position first, since the expansion replaces the list and
            // refreshTrackList scrolls back to the stored row.
            case R.id.refresh:
                savePlaybackPosition();
                openPlaylistExpander();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Uses the service's now-playing text unless it equals the no_track placeholder, then
            // appends the current item's url when it shows urls.
            case R.id.share:
                text = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.showsUrl()))
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else
                {
                    // Without a service track, falls back to the local current item, formatted as
                    // in the context-menu share.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        text = formatNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Empty text ends up as the listening_to string with the app name, so the share
                // never sends an empty message.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this,
                                    appNameResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        text);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the scroll position, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs on each show. After recreation the activity shows restored dialogs
     * again, so this also restarts a fetch whose pendingTrackItem came back from the bundle.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        TextView titleText;
        TextView descriptionText;
        View heading;
        View line;
        TextView text;
        super.onPrepareDialog(id,
                dialog);

        switch (id)
        {
            case INFO_DIALOG_ID:
                // Nothing is filled unless the dialog is flagged as showing and its view exists.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A missing or empty title shows the track_has_no_title text instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream info and description follow one pattern: a
                    // non-empty value shows its heading, divider and text, and an empty or null
                    // one hides all three.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new text has been laid out;
                                // before layout the view has no content height to scroll into.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for pendingTrackItem. Live items query the stream only when
            // isNewBadHtml reports a new uri, and otherwise show empty stream info. Asset items
            // read tags from an asset descriptor, and all other items from their uri.
            case PROGRESS_DIALOG_ID:
                // Captured as final so the callbacks below name the item, even after
                // pendingTrackItem changes.
                final AudioItem infoItem = pendingTrackItem;
                if (infoItem != null)
                {
                    if (infoItem.source.isLiveStream())
                    {
                        // For a live item whose url isNewBadHtml reports as new, the stream is
                        // queried; otherwise the dialog shows with ShoutcastInfo.empty() and no
                        // network task.
                        if (isNewBadHtml(infoItem.url))
                        {
                            pendingTrackItem = infoItem;
                            RemoteInfoTask.DownloadCallback infoCallback;
                            RemoteInfoTask remoteInfoTask;

                            // The callback hands over to showTrackInfo, which posts its work to
                            // handler and clears the task and pending item.
                            infoCallback = new RemoteInfoTask.DownloadCallback()
                            {
                                @Override
                                public void onShoutcastInfoReceived(ShoutcastInfo info)
                                {
                                    showTrackInfo(infoItem,
                                            info);
                                }
                            };

                            remoteInfoTask = new RemoteInfoTask(infoCallback);
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel the request.
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]
                                    {
                                            infoItem.url
                                    });
                        }
                        else
                        {
                            showTrackInfo(infoItem,
                                    ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = infoItem;
                        // Shared by the asset and uri loaders. It clears the pending state, closes
                        // the progress dialog and opens the info dialog; a null result shows empty
                        // artist, album and year.
                        TrackInfoCallback audioInfoCallback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(PROGRESS_DIALOG_ID);
                                trackInfoTitle = infoItem.title;
                                if (info != null)
                                {
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                }
                                else
                                {
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = infoItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(INFO_DIALOG_ID);
                            }
                        };

                        if (infoItem.isAsset())
                        {
                            AssetInfoTask infoTask;
                            String fileName;
                            String folder;
                            AssetFileDescriptor assetFileDescriptor;

                            infoTask = new AssetInfoTask(audioInfoCallback);
                            trackInfoTask = infoTask;

                            try
                            {
                                // Asset names are relative to the playlist folder when one is set,
                                // for example folder "tracks" and file "a.mp3" give
                                // "tracks/a.mp3".
                                fileName = infoItem.url;
                                folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws IOException for a missing asset, which is handled
                                // below.
                                assetFileDescriptor = getAssets().openFd(fileName);
                                infoTask.execute(new AssetFileDescriptor[]
                                        {
                                                assetFileDescriptor
                                        });
                            }
                            catch (IOException e)
                            {
                                // On failure the pending state is cleared and the progress dialog
                                // removed through a post, so no info dialog appears.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            AudioInfoLoader infoLoader;
                            infoLoader = new AudioInfoLoader(audioInfoCallback);
                            trackInfoTask = infoLoader;
                            infoLoader.execute(new String[]
                                    {
                                            infoItem.url
                                    });
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next loop pass.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem;
        int selectedItem;
        boolean result;
        MenuItem repeatItem;
        SubMenu subMenu;
        MenuItem subMenuItem;

        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Any stored shuffle mode other than SEQUENTIAL checks the on item.
                selectedItem = R.id.shuffle_mode_on;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    selectedItem = R.id.shuffle_mode_off;
                }
                subMenuItem = subMenu.findItem(selectedItem);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                selectedItem = R.id.repeat_mode_off;
                // An unrecognised repeat mode checks the off item.
                switch (loadRepeatMode())
                {
                    case OFF:
                        selectedItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;

                    default:
                        selectedItem = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(selectedItem);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 continue a set-as request with the stored row when granted; a denial ends it
     * silently. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_AS_RINGTONE:
                if (isPermissionGranted(grantResults))
                {
                    startSetRingtone(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_AS_NOTIFICATION:
                if (isPermissionGranted(grantResults))
                {
                    startSetRingtone(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_AS_ALARM:
                if (isPermissionGranted(grantResults))
                {
                    startSetRingtone(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a later request starts clean.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, a restart re-runs expansion when the manager's status reads
     * EXPANDED and reloads the saved file with the 24-hour max age when it reads SAVED. Any other
     * status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        PlaylistStatus status;

        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            status = Audio314554_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                openPlaylistExpander();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle restore)
    {
        super.onRestoreInstanceState(restore);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Records that the activity is passing state to its next instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        View scrollView;
        super.onSaveInstanceState(outState);

        // The pending item is written only when non-null, so onCreate reads null otherwise.
        if (pendingTrackItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO,
                    pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD7HTML,
                lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO,
                showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY,
                        trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE,
                trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST,
                trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR,
                trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY,
                startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION,
                needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        outState.putString(STATE_STATUS,
                statusText);
    }

    /**
     * Binds the playback service unless already bound or requested, registers three receivers, and
     * refreshes the seek bar. Before the service connects, that refresh only disables the bar.
     */
    @Override
    protected void onStart()
    {
        IntentFilter filter;

        super.onStart();

        // Read again on every start so changes made elsewhere apply on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bindService while a binding from playTrackAt or an earlier
        // onStart is still pending.
        if ((!serviceBound) && (!serviceStartRequested))
        {
            serviceStartRequested = true;
            Intent intent = new Intent("net.melvifen.ringtonetitanic123.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE",
                    0);
            bindService(intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so every start registers exactly once.
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("net.melvifen.ringtonetitanic123.broadcast.STATE_CHANGED");
            filter.addAction("net.melvifen.ringtonetitanic123.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.melvifen.ringtonetitanic123.broadcast.POSITION_CHANGED");
            filter.addAction("net.melvifen.ringtonetitanic123.broadcast.TRACK_CHANGED");
            filter.addAction("net.melvifen.ringtonetitanic123.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            filter = new IntentFilter("net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.melvifen.ringtonetitanic123.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            filter = new IntentFilter("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Ends the start sequence by re-reading the seek bar view and syncing it with the service,
        // or disabling it while no service is connected.
        updateSeekBar();
    }

    /**
     * Saves the playlist unless the manager is already writing or expanding, cancels cache sync,
     * unbinds and unregisters what onStart set up, and drops the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion started with
        // SAVE_AFTER_EXPANDING writes the file itself.
        if (playlistExpandable)
        {
            if (!Audio314554_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        // Cancelling interrupts the background loop, which checks isCancelled on each item, and
        // makes onPostExecute skip its redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested binding is undone even if it has not connected yet, or has disconnected.
        // Both flags are reset so the next onStart binds again.
        if (serviceStartRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so updateSeekBar looks them up again, and resets the title
        // from the service, after the next start.
        trackTitleView = null;
        seekBar = null;

        // Any visible or deferred spinner is cleared; onCreate or onRestart shows it again if an
        // expansion is still running.
        hideRefreshAction();
    }

    /**
     * A body color of -1 leaves the control bar background unchanged. The text color, which may
     * also be -1, is handed to applyToolbarColors, which falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBodyColor,
                                        int swatchBodyTextColor)
    {
        LinearLayout layout;

        if (swatchBodyColor != -1)
        {
            toolbarColor = swatchBodyColor;
            layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchBodyTextColor);
    }

    /**
     * Receives the playback service once bound and reconciles its playlist with the activity's.
     */
    private class PlaybackConnection
            implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            Playlist playlistCopy;
            PlaylistAdapter adapter;

            // The binder exposes the service through serviceRef, which must still hold it when
            // this callback runs.
            audioService = (AudioService)
                    ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is paused on connect starts the blinking time at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                playlistCopy = audioService.getPlaylist();
                // A service without a list, or with an empty one, takes the local list and will
                // not autoplay.
                if ((playlistCopy == null) || (playlistCopy.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                }
                else
                {
                    // When the lists match, the activity adopts the service's instance, so the
                    // activity and the service share one list with the same current index and
                    // state.
                    if (playlist.matches(playlistCopy))
                    {
                        playlist = playlistCopy;
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        adapter = ((PlaylistAdapter)
                                recyclerView.getAdapter());
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlistCopy);
                        }
                    }
                }
                // Auto-plays the first track once after a fresh create, under the same check as
                // refreshTrackList.
                if (refreshOnConnect)
                {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    refreshOnConnect = false;
                }
            }
            // Icons are drawn from the stored modes, whether or not a playlist exists yet.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        /**
         * Only the flag is cleared; audioService keeps its last reference until onDestroy.
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    }

    /**
     * Receives the cache service and points it at this activity's own cache file.
     */
    private class AudioCacheConnection
            implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            audioCacheService = (AudioCacheService)
                    ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Switching the cache file on connect means every later cache lookup refers to this
            // activity's playlist.
            audioCacheService.switchCacheFile("Audio314554_cache.dat");
        }

        /**
         * Clears the bound flag and the cache handle; audioCacheService keeps its last reference.
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action;

            action = intent.getAction();
            if (!"net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.melvifen.ringtonetitanic123.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into UI and service updates: LOADED and EXPANDED swap in
     * the new list, NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            Playlist updatedPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            boolean byReference;
            String action;
            String status;

            // byReference stays true only when the service is connected and either has no list or
            // one matching the local list, so the direct service calls below always have a
            // service.
            byReference = true;
            action = intent.getAction();
            if ("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // For example, an unbound service, or one playing another activity's list, sets
                // byReference to false and the service is not handed the new list here.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    byReference = false;
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                updatedPlaylist = Audio314554_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylistFile();
                    // The service that was playing the old local list now receives the new
                    // instance, with startPosition reset to 0.
                    if (byReference)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Only a load re-syncs the seek bar and blinking here; an expansion instead
                    // ends by hiding the spinner.
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be loaded, so the list is rebuilt by expanding the resource
                // arrays.
                openPlaylistExpander();
            }
            else if ("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same decision as for a load; an expanded list is saved by the manager itself, so
                // savePlaylistFile is not called here.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    byReference = false;
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                updatedPlaylist = Audio314554_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (byReference)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by openPlaylistExpander ends here once the expanded list
                // arrives.
                hideRefreshAction();
            }
            else if (!"net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name; valueOf throws if it matches no
                // constant.
                status = intent.getStringExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the control bar and rows, but only while the
     * service plays this activity's list.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action;
            String state;
            String text;
            String message;
            int position;
            RecyclerView.Adapter adapter;

            action = intent.getAction();
            // Broadcasts about another list's playback are ignored, leaving this screen's controls
            // untouched.
            if (isPlayingCurrentPlaylist())
            {
                if ("net.melvifen.ringtonetitanic123.broadcast.STATE_CHANGED".equals(action))
                {
                    state = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.STATE");
                    intent.getIntExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE",
                            0);
                    // The STATE extra holds an AudioService.PlaybackState name and is parsed with
                    // valueOf.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopping resets the bar and time and clears the title, unless it already
                        // shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // updateSeekBar restarts the once-per-second progress updater for the new
                        // or resumed track.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and blinks the current time until a new
                        // state arrives.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the list shows the new playback
                    // state.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.melvifen.ringtonetitanic123.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Seek broadcasts move the bar and time directly, ignored while the bar is not
                    // looked up.
                    if (seekBar != null)
                    {
                        position = intent.getIntExtra("net.melvifen.ringtonetitanic123.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("net.melvifen.ringtonetitanic123.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty or missing text shows no_track. Non-empty text while stopped shows ""
                    // unless the title already reads no_track, matching what the Stopped branch
                    // leaves.
                    text = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.NOW_PLAYING_TEXT");
                    if ((text != null) && (text.length() != 0))
                    {
                        if ((audioService != null) &&
                                (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if (!"net.melvifen.ringtonetitanic123.broadcast.TRACK_CHANGED".equals(action) &&
                        "net.melvifen.ringtonetitanic123.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title when the broadcast carries one.
                    message = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player, then redraws
     * the rows when any entry changed. Its activity field must be set before execute, since
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * The outer activity whose playlist, services and list this task reads.
         */
        Audio314554 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            int size;
            boolean changed;
            CacheItem.CacheState status;
            boolean downloadQueued;
            boolean cacheEnabled;
            AudioItem currentItem;
            AudioItem item;
            String uri;
            boolean isCurrent;
            boolean isSameItem;
            CacheItem cacheItem;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both settings are read once per pass and apply to every item.
                cacheEnabled = CachePrefs.isStorageAvailable();
                downloadQueued = CachePrefs.isAutoDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service plays another list, AudioItem.empty() stands as the current
                    // item, so isSameItem is false for every row.
                    isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isCurrent)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < size; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            uri = item.url;
                            isSameItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded loses that mark when storage is
                                // unavailable or its file no longer exists.
                                if (cacheItem.downloaded &&
                                        !(cacheEnabled && activity.isCachedFilePresent(uri)))
                                {
                                    activity.audioCacheService.setItemDownloaded(uri,
                                            false);
                                    changed = true;
                                }
                                status = cacheItem.state;
                                // Queued entries start downloading when auto-download is allowed
                                // and the item is downloadable and not live. Otherwise an entry
                                // still marked PLAYING or STREAMING that is not the current item
                                // of the playing list is set to STOPPED.
                                if (downloadQueued && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadItem(item.url,
                                                false,
                                                false);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                        ((!isCurrent) || (!isSameItem)))
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            // For example, a paused current track reads PAUSED after the pass.
                            if (isCurrent && isSameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded check runs, since no item can be
                    // current.
                    size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            uri = item.url;
                            if (activity.audioCacheService.containsItem(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    !(cacheEnabled && activity.isCachedFilePresent(uri)))
                            {
                                activity.audioCacheService.setItemDownloaded(uri,
                                        false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The changed flag is boxed because AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed;
            RecyclerView.Adapter adapter;

            changed = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
