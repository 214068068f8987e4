/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, mirrors a bound
 * AudioService in a seek bar, time labels and play, pause, shuffle and repeat controls, and lets
 * the user share a track, cache it, view its details or set it as ringtone, notification or alarm
 * sound. The shared `playlist` field is either built here from resource arrays or loaded, expanded
 * and saved by Audio314552_PlaylistManager, whose broadcasts replace it and reconcile it with the
 * service's own list. onStart binds the player and registers three broadcast receivers, and onStop
 * saves the list and undoes both, so service callbacks and view updates are only live between
 * those two calls.
 */
package net.melvifen.ringtonetitanic123;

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
 * The activity is its own click listener, row-selection listener and context-menu builder, so
 * refreshList hands `this` three times to the PlaylistAdapter, and a row tap or long press comes
 * back here as onTrackSelected or buildContextMenu with the row position.
 */
public class Audio314552
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
    /**
     * Managed dialog ids for showDialog. Showing DIALOG_WAITING makes onPrepareDialog start the
     * info lookup for pendingTrackItem, and the lookup's result then fills the track info fields
     * and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING = 3;

    /**
     * The three sound requests double as the value kept in pendingPermissionRequest and as the
     * request code of the storage permission request, so onRequestPermissionsResult can switch on
     * the code to know which sound type to set. REQUEST_CAN_SET_RINGTONE instead marks the return
     * from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    private static final int REQUEST_SET_AS_NOTIFICATION = 2;
    private static final int REQUEST_SET_AS_ALARM = 3;
    private static final int REQUEST_CAN_SET_RINGTONE = 50;

    /**
     * Context menu groups: buildContextMenu puts the action into the group id and the playlist
     * position into the item id, and onContextItemSelected reads the two back, so a new action
     * needs a distinct group number here and a case there.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_QUEUE = 12;
    private static final int MENU_GROUP_STOP_CACHING = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED_COPY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * 24 hours × 60 minutes × 60 seconds × 1000 ms = 86,400,000; onCreate and onRestart pass it as
     * the maximum age of the saved playlist file when asking the manager to load it.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * File name for getSharedPreferences that holds the shuffle and repeat modes, kept apart from
     * any playlist; the list scroll position, playback state and current track go instead into the
     * activity's own getPreferences file under the three keys below.
     */
    private static final String ACTIVITY_PREFERENCES = "net.melvifen.ringtonetitanic123.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Keys used in the instance-state Bundle by onSaveInstanceState and read back in onCreate;
     * together they keep the track info dialog contents, the pending lookup item, the last failed
     * page, the status text and the refresh-action flags across recreation.
     */
    private static final String PREFS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREFS_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREFS_PENDING_AUDIO_ITEM = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREFS_STATUS_TEXT = "StatusText";
    private static final String PREFS_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PREFS_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREFS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The playlist file name travels with every load, save and expand request; the cache file name
     * is handed to the cache service each time it connects; the key is set on every
     * PlaylistExpander this activity builds.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio314552_playlist.json";
    private static final String AUDIO_CACHE_FILENAME = "Audio314552_cache.dat";
    private static final String PLAYLIST_KEY = "Audio314552/playlist_794984_417767_314552";

    /**
     * Action and extra names for requests to Audio314552_PlaylistManager. The five broadcast
     * actions below are the replies, registered as the playlistReceiver filter in onStart and
     * dispatched in PlaylistManagerReceiver.
     */
    private static final String ACTION_LOAD = "net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = "net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.ERROR";

    /**
     * Start-command actions for AudioCacheService, used only on the paths where no bound
     * cacheService is at hand; when it is bound, onContextItemSelected calls its methods directly
     * instead.
     */
    private static final String ACTION_DOWNLOAD = "net.melvifen.ringtonetitanic123.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "net.melvifen.ringtonetitanic123.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "net.melvifen.ringtonetitanic123.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "net.melvifen.ringtonetitanic123.extra.AUTOPLAY";

    /**
     * ACTION_START is the action on the intent used to bind AudioService in onStart. The five
     * broadcast actions form playerReceiver's filter and are handled in AudioServiceReceiver.
     */
    private static final String ACTION_START = "net.melvifen.ringtonetitanic123.audio.action.START";
    private static final String EXTRA_TRACK_INDEX = "net.melvifen.ringtonetitanic123.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYBACK_STATE = "net.melvifen.ringtonetitanic123.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "net.melvifen.ringtonetitanic123.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.melvifen.ringtonetitanic123.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.melvifen.ringtonetitanic123.extra.ERROR_MESSAGE";
    private static final String ACTION_BROADCAST_PLAYER_STATE_CHANGED = "net.melvifen.ringtonetitanic123.broadcast.STATE_CHANGED";
    private static final String ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.melvifen.ringtonetitanic123.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_BROADCAST_PLAYER_POSITION_CHANGED = "net.melvifen.ringtonetitanic123.broadcast.POSITION_CHANGED";
    private static final String ACTION_BROADCAST_TRACK_CHANGED = "net.melvifen.ringtonetitanic123.broadcast.TRACK_CHANGED";
    private static final String ACTION_BROADCAST_PLAYER_ERROR = "net.melvifen.ringtonetitanic123.broadcast.ERROR";

    /**
     * Extras that setAsSound places on the SetRingtoneService intent, and the two broadcast
     * actions that SetRingtoneReceiver is registered for in onStart.
     */
    private static final String EXTRA_AUDIO_ITEM = "net.melvifen.ringtonetitanic123.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.melvifen.ringtonetitanic123.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_BROADCAST_RINGTONE_SET = "net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_BROADCAST_RINGTONE_ERROR = "net.melvifen.ringtonetitanic123.SetRingtoneService.ERROR";

    /**
     * Starts at -1 and is filled in onCreate from AppInfo; the share paths use it to name the app
     * in their fallback text.
     */
    int appNameResId;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so a later
     * start begins clean.
     */
    private Audio314552.CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Mirrors the cacheConnection state; set on connect and cleared on disconnect together with
     * cacheHandle.
     */
    private boolean cacheBound;
    /**
     * True while the track info dialog is on screen: set just before showDialog, cleared by the
     * dialog's button and cancel handlers, saved across recreation, and used in onCreate to choose
     * the load age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. It must be set before DIALOG_WAITING is shown because
     * onPrepareDialog reads it to choose the lookup; it is cleared when a result arrives, when the
     * wait is cancelled and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Texts that onPrepareDialog puts into the track info dialog; a null or empty value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    int trackInfoScrollY;
    /**
     * URL whose remote info lookup last failed, so isNewHtml skips a second attempt for it;
     * volatile so that a write made from the lookup's callback thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, kept so the waiting dialog's cancel handler and onDestroy can cancel
     * it; set to null once a result is handled.
     */
    TrackInfoLoadTask trackInfoTaskRef;
    /**
     * Static, so every instance of this activity shares one helper for the theme check in
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private static boolean isFirstLaunch = true;
    /**
     * The requested sound action and the playlist position it applies to, held while a permission
     * dialog or the settings screen is open; -1 in both means nothing pending. The grant, denial,
     * cancel and result paths each reset them.
     */
    private int pendingPermissionRequest = -1, pendingTrackIndex = -1;
    /**
     * progressWhenReady defers showing refresh progress until the menu item exists; needsRefresh
     * is true only on a fresh start and lets the first service connection or list refresh play
     * track 0 once; needRefreshAction keeps the refresh menu item; blinkVisible is the visibility
     * the blinker applies next.
     */
    private boolean progressWhenReady,
            retainingInstance,
            needsRefresh,
            needRefreshAction,
            playlistExpandable,
            blinkVisible;
    /**
     * Created in the constructor, which runs on the main thread, so posts through it run there;
     * task callbacks use it to remove dialogs, show toasts and open the info dialog.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Assigned when the binding connects and cleared only in onDestroy, so a non-null value does
     * not prove the binding is live; serviceBound tells that.
     */
    private AudioService playerService;
    private PlayerType playerType;
    /**
     * bindRequested stops a second bindService call while one is waiting for its connection;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound,
            bindRequested;
    private AudioCacheService cacheService;
    private CacheHandle cacheHandle;
    private AudioServiceReceiver playerReceiver;
    private ServiceConnection playerConnection,
            cacheConnection;
    /**
     * The list this screen shows. It can be swapped for the service's instance on connect or for
     * the manager's result in PlaylistManagerReceiver, so code here compares lists with matches
     * rather than by reference.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, saved in the Bundle so the title can be restored after
     * recreation, and compared with the no-track string before a title is blanked.
     */
    private String statusText;
    /**
     * Looked up lazily and cached by the setters; onStop clears trackTitleView, and playTrackAt
     * clears it so the next updateSeekBar reads the new title from the service.
     */
    private TextView
            currentTimeView,
            totalTimeView,
            trackTitleView;
    private SeekBar seekBar;
    private ImageButton
            playButton,
            pauseButton;
    private View trackInfoView;
    /**
     * Flashes the current-time label while playback is paused; started and stopped from the
     * connection callback, the state broadcasts and the playlist receiver.
     */
    private BlinkTimer blinker;
    /**
     * Refreshes the seek bar and time label once a second while the service reports playing.
     */
    private Runnable progressUpdater;
    private Toast toast;
    /**
     * Tints for the control buttons (defaultColor) and the shuffle and repeat indicators
     * (activeColor); applyToolbarTheme recomputes both from the theme or the toolbar swatch.
     */
    private int defaultColor, activeColor, toolbarColor;
    /**
     * Feature switches, all set true in the constructor; they decide both which context menu
     * entries appear and whether the matching action runs.
     */
    private boolean
            canSetRingtone,
            canSetNotificationSound,
            canSetAlarmSound,
            canShare,
            showShareItem;
    /**
     * The refresh menu item, or null while the menu is not built or the item was removed;
     * showRefreshAction and hideRefreshAction act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Builds the two service connections and the two runnables here because they capture this
     * instance's fields and must exist before onStart binds; everything else gets its starting
     * value so lifecycle code can test for -1, null or false.
     */
    public Audio314552() {
        appNameResId = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        defaultColor = (int) 0xdfffffff;
        activeColor = (int) 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        canSetRingtone = true;
        canSetNotificationSound = true;
        canSetAlarmSound = true;
        canShare = true;
        showShareItem = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name_1, IBinder service) {
                // The binder carries a reference to the running service; its get() gives the
                // AudioService whose state this screen mirrors.
                ServiceBinder binder = (ServiceBinder) service;
                playerService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                // Position, duration and play state can be read now, so the controls are refreshed
                // straight away.
                updateSeekBar();

                // Blink the current position if paused.
                if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // Reconciles the two lists: a non-empty service list that matches ours replaces
                // our instance, so screen and player share one object and one current index; an
                // empty or missing service list receives ours; a different non-empty list is left
                // playing untouched.
                if (playlist != null && playerService != null) {
                    Playlist p = playerService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        // Use the service's copy if it holds the same playlist.
                        if (playlist.matches(p)) {
                            playlist = p;
                            playerService.startPosition = 0;
                            playerService.setAutoplay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(p);
                        }
                    } else {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                        playerService.setAutoplay(false);
                    }

                    // On a fresh start the first connection that finds a playlist plays track 0
                    // under the same check as refreshList; clearing the flag keeps refreshList
                    // from starting it a second time.
                    if (needsRefresh) {
                        if (playerService.isStopped() || playerService.isPaused() && !playlist.matches(playerService.getPlaylist()))
                            playTrackAt(0);
                        needsRefresh = false;
                    }
                }

                // Ensure indicators are correct after Activity change.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name_1) {
                // Only the flag changes; playerService keeps its reference until onDestroy, so
                // code that needs a live binding must check serviceBound.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name_1, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                // Points the cache service at this activity's cache file on every connection, so
                // cache lookups use this playlist's data.
                cacheService.switchCacheFile(AUDIO_CACHE_FILENAME);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name_1) {
                cacheBound = false;
                // A pending cache task is dropped because it cannot run once the cache service is
                // gone.
                cacheHandle = null;
            }
        };
        // Each tick applies blinkVisible and then inverts it: starting from false, the first tick
        // hides the label, the second shows it, and so on. Nothing happens before setCurrentTime
        // has looked the label up.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // A position of -1 means the service has none, and the label then shows 0:00. The repost
        // goes through seekBar, so the chain ends at the next tick once onStop has nulled seekBar
        // or playback has stopped.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (playerService != null) {

                    if (seekBar != null) {
                        int msec = playerService.getPosition();
                        if (msec != -1) {
                            seekBar.setProgress(msec);
                            setCurrentTime(TimeFormatter.format(msec));
                        } else {
                            seekBar.setProgress(msec);
                            setCurrentTime("0:00");
                        }

                        // Reschedule if still playing.
                        if (playerService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * @return the "listening to" text describing the specified AudioItem.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" leaving out empty parts and appends the URL when
        // the item shows it; without a title the URL alone is used. Example: title Song, artist
        // Ann, no album, year 1999 gives "Song (Ann, 1999)". A null item, or one with neither title
        // nor URL, gives an empty string, so callers fall back to the app name.
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                text = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean
                        foundArtist = artist != null && artist.length() > 0,
                        foundAlbum = album != null && album.length() > 0,
                        foundYear = year != null && year.length() > 0;
                if (foundArtist || foundAlbum || foundYear) {
                    text += " (";
                    if (foundArtist) {
                        text += artist;
                        if (foundAlbum) {
                            text += ", " + album;
                        }
                        if (foundYear) {
                            text += ", " + year;
                        }
                    } else if (foundAlbum) {
                        text += album;
                        if (foundYear) {
                            text += ", " + year;
                        }
                    } else if (foundYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showsUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the action and track first, because when a request is needed the answer arrives later
     * in onRequestPermissionsResult, which reads pendingTrackIndex as the track position. When
     * storage writing is already granted the sound is set at once and the pair cleared.
     */
    private void requestStoragePermissionForSound(int action, int trackIndex) {
        pendingPermissionRequest = action;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
        ) {
            // When the platform asks for a rationale, the user sees the explanation first; only
            // the positive button sends the request, with the stored action as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Re-request
                                        ActivityCompat.requestPermissions(Audio314552.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                        break;
                                    // The default label sits on the negative case, so any button
                                    // other than positive also drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The action doubles as request code, which onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            switch (action) {
                case REQUEST_SET_AS_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_AS_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_AS_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file no older than maxAge. The reply
     * comes back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which makes
     * the receiver start an expand instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent pl = new Intent(
                ACTION_LOAD,
                null,
                this,
                Audio314552_PlaylistManager.class);
        pl.putExtra(EXTRA_FILENAME,
                AUDIO_PLAYLIST_FILENAME);
        pl.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                maxAge);
        startService(pl);
    }

    /**
     * Callers pass one click handler that tells the buttons apart by the button constant, plus a
     * cancel handler; in both callers a decline or a dismissal clears the pending permission pair.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Can be reached from an info task callback, so the task and item references are cleared at
     * once while all view work is posted to the handler. With real ShoutcastInfo the station name
     * goes under the title and a status block is built; otherwise only title and description are
     * shown. Artist, album and year are blanked so onPrepareDialog hides their sections.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo sci) {
        trackInfoTaskRef = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Must remove dialog within UI Thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING);
                    // ShoutcastInfo.empty() marks "no data" and is compared by reference, so an
                    // empty result and a failed lookup both take the plain branch.
                    if (sci != null && sci != ShoutcastInfo.empty()) {
                        String linefeed = System.getProperty("line.separator");
                        if (sci.getStreamName().length() > 0) {
                            // Example: title Radio and name Live give Radio, a blank line, then
                            // Live, using the platform line separator.
                            trackInfoTitle = item.title + linefeed + linefeed + sci.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (sci.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + linefeed + getString(R.string.metadata_current_listeners,
                                sci.currentListeners, sci.uniqueListeners)
                                + linefeed + getString(R.string.metadata_peak_listeners,
                                sci.peakListeners)
                                + linefeed + getString(R.string.metadata_max_listeners,
                                sci.maxListeners)
                                + linefeed + getString(R.string.metadata_bitrate,
                                sci.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Updates the graphic showing current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // The button is looked up on every call, so this does nothing before the controls stub is
        // inflated or when the layout has no shuffle indicator.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode for playlist shuffling.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Applies the mode to our list and to the service's list, shuffling each when shuffle is
        // turned on. The service list is shuffled separately only when there is no local list or
        // sameAs says it differs from ours, then the mode is stored independent of any list.
        Playlist p;
        if (playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (playerService != null) {
            p = playerService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !p.hasSameOrder(playlist) : true) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Always remember the setting independent of the playlist.
        SharedPreferences prefs = getSharedPreferences(
                ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes before returning, so getShuffleMode called right after reads the
                // new value.
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so only the indicator toggle in onClick shows a toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Picks icon and tint per mode; ONE_TRACK switches to the repeat-one icon, and the other modes
     * use the plain repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode r) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (r) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its setter while our list's field is set directly; the
     * choice is then stored in the same preference file as the shuffle mode, so it survives a
     * playlist change.
     */
    private void setRepeatMode(Playlist.RepeatMode r, String toastMessage) {
        if (playerService != null)
            playerService.setRepeatMode(r);
        if (playlist != null)
            playlist.repeatMode = r;
        updateRepeatIndicator(r);

        // Always remember the setting independent of the playlist.
        SharedPreferences prefs = getSharedPreferences(
                ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, r.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Pause is shown and play hidden only when playing and the service holds our list; while the
     * service plays some other list this screen still offers play. Both buttons are looked up
     * lazily and exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * @return whether the URL differs from the last one that failed.
     */
    private boolean isNewHtml(String url) {
        // A null URL is not new; with no failure recorded, any non-null URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * @return whether the cached file for the URI exists on disk.
     */
    private boolean isCachedFile(String uri) {
        // Returns false without a bound cache service or a URI; otherwise checks that a file
        // exists at the path the cache service gives for the URI. CacheSyncTask calls this from
        // its background thread.
        if (cacheService != null && uri != null && uri.length() > 0) {
            File file = new File(cacheService.getItemPath(uri));
            return file.exists();
        }
        return false;
    }

    /**
     * Stores the pending pair and offers to open the system write-settings screen for this
     * package; the return lands in onActivityResult under REQUEST_CAN_SET_RINGTONE, which carries
     * on to the storage permission step.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex) {
        pendingPermissionRequest = action;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.melvifen.ringtonetitanic123"));
                                startActivityForResult(intent, REQUEST_CAN_SET_RINGTONE);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is made lazily and reused, its text replaced for each message; null or empty
     * messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so only a real row starts playback.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row: each entry carries the action as its group and the
     * position as its id. An invalid position gives an empty menu, a null item gets the generic
     * header and no info entry, and the ringtone entry needs a device with telephony.
     */
    @Override
    public final void createContextMenu(ContextMenu menu, int position) {
        boolean hasItem = playlist != null && playlist.isValidIndex(position);
        if (hasItem) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotificationSound) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314552_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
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
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result code is not used: canWriteSettings is checked again, and if granted the stored
     * request moves on to the storage permission step; otherwise the pair is cleared and nothing
     * is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CAN_SET_RINGTONE:
                boolean granted = canWriteSettings();
                if (granted) {
                    // We've got the required permissions, so resume setting the ringtone.
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionForSound(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // The user didn't grant permission, so cancel the operation.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our list to the service and starts it at the list's current index, or 0 without a
     * list. Previous and next go to the service when it holds our list; otherwise they only move
     * our list's cursor and redraw the rows without playing. Shuffle toggles; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;

                    // The command is a start intent built from the service's own play action and
                    // class, carrying the track index and player type 0.
                    Intent play = new Intent(
                            playerService.getPlayAction(),
                            null,
                            this,
                            playerService.getClass());
                    play.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(play);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent pause = new Intent(
                            playerService.getPauseAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent stop = new Intent(
                            playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent prev = new Intent(
                            playerService.getPrevAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent next = new Intent(
                            playerService.getNextAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Just toggle between the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode r = getRepeatMode();
                // Rotate the modes.
                switch (r) {
                    case OFF:
                        r = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(r,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        r = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(r,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        r = Playlist.RepeatMode.OFF;
                        setRepeatMode(r,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the row position and the group id the action; a position of -1 or an
     * unknown group is passed to super, and every known group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Only stores the item and shows the waiting dialog; the lookup itself starts in
                // onPrepareDialog, which reads pendingTrackItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.source.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_WAITING);
                        }
                    }
                    break;
                // Setting a sound takes two grants in turn: write-settings first, through the
                // settings screen when missing, then storage. The stored action and position carry
                // the request through both steps.
                case MENU_GROUP_RINGTONE:
                    if (canSetRingtone) {
                        boolean granted = canWriteSettings();
                        if (granted) {
                            requestStoragePermissionForSound(REQUEST_SET_AS_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (canSetNotificationSound) {
                        boolean granted = canWriteSettings();
                        if (granted) {
                            requestStoragePermissionForSound(REQUEST_SET_AS_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (canSetAlarmSound) {
                        boolean granted = canWriteSettings();
                        if (granted) {
                            requestStoragePermissionForSound(REQUEST_SET_AS_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_AS_ALARM, position);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (canShare) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // At a minimum, show "Listening to ..."
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Only cacheable, non-stream items are downloaded. A bound service is called
                // directly with true as the last argument; otherwise a DOWNLOAD start intent with
                // AUTOPLAY true is sent. QUEUE below does the same with false in both places.
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.url, false, true);
                            } else {
                                Intent download = new Intent(
                                        ACTION_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra(EXTRA_FROM_URI, audioItem.url);
                                download.putExtra(EXTRA_AUTOPLAY, true);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_QUEUE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.url, false, false);
                            } else {
                                Intent download = new Intent(
                                        ACTION_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra(EXTRA_FROM_URI, audioItem.url);
                                download.putExtra(EXTRA_AUTOPLAY, false);
                                startService(download);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_STOP_CACHING:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_CACHED_COPY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds our list and the row is
                    // selectable; otherwise the entry does nothing.
                    if (playerService != null && playlist != null
                            && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.startPosition = 0;
                        playerService.setAutoplay(false);
                        Intent pause = new Intent(
                                playerService.getPauseAction(),
                                null,
                                this,
                                playerService.getClass());
                        startService(pause);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (playerService != null && playlist != null
                            && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.startPosition = 0;
                        playerService.setAutoplay(false);
                        Intent stop = new Intent(
                                playerService.getStopAction(),
                                null,
                                this,
                                playerService.getClass());
                        startService(stop);
                    }
                    break;
                case MENU_GROUP_RESET_PROGRESS:
                    // When the service holds our list and the row is selectable the player also
                    // seeks to 0; otherwise only the stored progress is reset, which needs the
                    // cache service. Rows are redrawn only if something was reset.
                    boolean refresh = false;
                    if (playerService != null && playlist != null) {
                        if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playerService.startPosition = 0;
                            playerService.setAutoplay(false);
                            playerService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(
                                        playlist.getUrl(position), 0);
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUrl(position), 0);
                                refresh = true;
                            }
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                // Deletes the cached copy through the bound service, or sends a DELETE start
                // intent when it is not bound.
                case MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent deleteOne = new Intent(
                                        ACTION_DELETE,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteOne.putExtra(EXTRA_FROM_URI, audioItem.url);
                                startService(deleteOne);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Sets up views and controls, restores saved state, then obtains a playlist: built here from
     * resources, loaded in the background, or awaited from a manager already at work. Service
     * binding and receivers come later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio314552_activity_title);

        // Inflates the controls bar into the stub; if inflation gives nothing, the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recycler = findViewById(R.id.recycler);

        // Support row caching.
        recycler.setHasFixedSize(true);

        // Declare the layout.
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // Restore state.
        boolean pendingInfo;
        // Restores the dialog texts, pending lookup and flags; pendingInfo records whether track
        // info was on screen or still being fetched.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PREFS_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PREFS_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(PREFS_PENDING_AUDIO_ITEM);
            pendingInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PREFS_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(PREFS_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREFS_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREFS_PLAYLIST_IS_EXPANDABLE);
        } else {
            pendingInfo = false;
        }
        // Only a fresh start, without saved state, may auto-play track 0 once both list and
        // service are ready.
        needsRefresh = savedInstanceState == null;

        // When the manager is idle and a cached playlist exists, it is loaded in the background
        // with a one-day age, or 0 while track info was showing or pending. Without one the list
        // is built here from the four resource arrays and shown at once. While the manager is busy
        // its broadcast delivers the list, and refresh progress shows if it is expanding.
        if (!Audio314552_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio314552_track_types, R.array.Audio314552_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist in the background and create it if needed.
                startPlaylistLoad(!showingTrackInfo && !pendingInfo
                        ? MILLISECS_PER_DAY
                        : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio314552_track_files,
                        R.array.Audio314552_track_titles,
                        R.array.Audio314552_track_descriptions,
                        R.array.Audio314552_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio314552_track_types, R.array.Audio314552_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio314552_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarTheme derive the colors from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates its view into trackInfoView, which onPrepareDialog fills on every
     * show; its button and cancel both clear showingTrackInfo. DIALOG_WAITING is an indeterminate
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface alert, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAITING:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the lookup and removes the dialog, so the
                        // next show builds it again and onPrepareDialog starts a fresh lookup.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING);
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

    /**
     * Share is forced into the toolbar with its icon when enabled, else removed. Refresh stays
     * only when needRefreshAction; a progress request made before the menu existed is applied once
     * the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info lookup and drops the pending item; unbinding was already done in
     * onStop, so only the service reference is cleared here, and the blinking is stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }

        pendingTrackItem = null;

        // serviceBound is handled in onStop().

        playerService = null;
        // Stopped, or the blinking current time would keep ticking and hold this activity.
        blinker.stop();
    }

    /**
     * Share text prefers the service's current title, unless it is the no-track text, plus the
     * URL; otherwise it describes our list's current item, and with no text it falls back to the
     * app name. Repeat entries need a list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (playerService != null && playerService.hasTrack()) {
                    String trackTitle = playerService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);

                    AudioItem nowPlaying = playerService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.showsUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += nowPlaying.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = describeItem(currentItem);
                    }
                }
                // At a minimum, show "Listening to ..."
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so super also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            // The scroll position is saved before the manager is asked to rebuild the list.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stop = new Intent(
                            playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO it fills the five sections, hiding each heading, divider and text
     * whose value is empty. For DIALOG_WAITING it starts the lookup for pendingTrackItem, or with
     * no item removes the dialog and shows an error.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView Title = trackInfoView.findViewById(R.id.title_text);
                if (Title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        Title.setText(trackInfoTitle);
                    } else {
                        Title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView field = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (field != null) {
                        field.setText(trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (field != null)
                        field.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                field = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (field != null) {
                        field.setText(trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (field != null)
                        field.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                field = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (field != null) {
                        field.setText(trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (field != null)
                        field.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                field = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (field != null) {
                        field.setText(trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (field != null)
                        field.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                field = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (field != null) {
                        field.setText(trackInfoDescription);
                        field.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        ScrollView trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
                        if (trackInfoScroller != null) {
                            final ScrollView scrollView = trackInfoScroller;
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            trackInfoScroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (field != null)
                        field.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_WAITING) {
            // Streams fetch remote info unless this URL failed before; other items read tag data
            // from an asset or their URL in a background task.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    String htmlURI = item.url;

                    // If it did not fail before, try to load the stream info.
                    if (isNewHtml(htmlURI)) {
                        pendingTrackItem = item;
                        RemoteInfoTask.DownloadCallback listener = new RemoteInfoTask.DownloadCallback() {
                            @Override
                            public final void onShoutcastInfoReceived(ShoutcastInfo info) {

                                // On failure the item's URL is recorded as the failed page,
                                // and the dialog still opens with the item's own title and
                                // description.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    // Remember the page so it is not requested again.
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                } else {
                                    showTrackInfo(item, info);
                                }
                            }
                        };
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        trackInfoTaskRef = infoTask;
                        infoTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {

                            // References are cleared where the callback runs; dialog and toast
                            // work is posted to the handler.
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            // Close in UI Thread.
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_WAITING);
                                        // An error or missing info shows a toast and no dialog.
                                        if (info == null) {
                                            Toast.makeText(Audio314552.this, R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                    };
                    // Assets are opened here, prefixed by the list's folder when it has one:
                    // folder tones and url a.mp3 give tones/a.mp3. A failed open reports the same
                    // error as a failed lookup.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTaskRef = infoTask;

                        try {
                            // Load the asset in background thread.
                            String assetFullPath = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetFullPath = folder + "/" + assetFullPath;
                            AssetFileDescriptor infoFd = getAssets().openFd(assetFullPath);
                            infoTask.execute(new AssetFileDescriptor[]{infoFd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_WAITING);
                                        Toast.makeText(Audio314552.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        AudioInfoLoader infoTask = new AudioInfoLoader(listener);
                        trackInfoTaskRef = infoTask;
                        infoTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_WAITING);
                        Toast.makeText(Audio314552.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects preferences rather than one list.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subItem = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode r = getRepeatMode();
                int repeatModeID = R.id.repeat_mode_off;
                switch (r) {
                    case OFF:
                        repeatModeID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = submenu.findItem(repeatModeID);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingTrackIndex holds the track position here. A denial or empty result sets nothing,
     * and the pair is cleared in every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_AS_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_AS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable list, the manager's last status decides: EXPANDED runs a
     * new expand, SAVED a load with one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio314552_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MILLISECS_PER_DAY);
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

    /**
     * Marks that the instance is kept across a configuration change; onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the pending item we're getting info about.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable(PREFS_PENDING_AUDIO_ITEM, pendingTrackItem);

        savedInstanceState.putString(PREFS_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(PREFS_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(PREFS_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(PREFS_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PREFS_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(PREFS_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE and registers the three receivers; the flag and
     * null checks prevent a second bind or registration. The controls update now and again when
     * the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to player service to catch state changes in case it's still playing.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_START,
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Catch state changes in the player.
        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_BROADCAST_PLAYER_STATE_CHANGED);
            filter.addAction(ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_BROADCAST_PLAYER_POSITION_CHANGED);
            filter.addAction(ACTION_BROADCAST_TRACK_CHANGED);
            filter.addAction(ACTION_BROADCAST_PLAYER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null)
                registerReceiver(playerReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_BROADCAST_RINGTONE_SET);
            filter.addAction(ACTION_BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves the list unless the manager is already saving or expanding, cancels cache sync, then
     * unbinds and unregisters what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio314552_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A requested binding is undone even if it has not connected yet, or has disconnected.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Ensure it doesn't try to update after view has been hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A toolbar color of -1 means none; otherwise the controls bar takes it as background, and
     * then all tints are recomputed from the primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, 0 when the list is empty, plus our list's playback state
     * and current index; refreshList scrolls back to that row.
     */
    private void savePreferences() {
        LinearLayoutManager lm = layoutManager;
        if (lm != null) {
            int firstCompletelyVisiblePosition =
                    lm.findFirstCompletelyVisibleItemPosition();
            // If list is empty, index may be -1.
            if (firstCompletelyVisiblePosition == -1)
                firstCompletelyVisiblePosition = 0;

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt(PREFS_LIST_INDEX, firstCompletelyVisiblePosition);
                    if (playlist != null) {
                        e.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        e.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Without a swatch the default color comes from the toolbar_theme attribute; the active color
     * is that theme's secondary color, falling back to the default. Controls take the default tint
     * and the mode indicators the active one.
     */
    private void applyToolbarTheme(int primaryColor) {

        if (primaryColor == -1) {
            int actionBarThemeColor = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (actionBarThemeColor != 0)
                defaultColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.obtainStyledTheme(this, actionBarThemeColor));
        } else {
            defaultColor = primaryColor;
        }

        activeColor = defaultColor;

        int currentThemeResID = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (currentThemeResID != 0) {
            activeColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainStyledTheme(this, currentThemeResID), defaultColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(defaultColor);

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(defaultColor);

        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        // Call updateShuffleIndicator() and updateRepeatIndicator() afterwards
        // to show the mode colors.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(defaultColor);
    }

    /**
     * Sets a track as a sound of the device.
     *
     * @param trackIndex index of the item in the playlist shown.
     * @param ringtoneType one of RingtoneManager.TYPE_ALARM,
     *                     RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_RINGTONE.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // External storage must be mounted; streams are refused, and a ringtone is refused on
        // devices without telephony. SetRingtoneService gets the item, the list's folder and the
        // sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(
                            Audio314552.this,
                            SetRingtoneService.class);
                    intent.putExtra(EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; nothing happens if the layout has no total-time
     * label.
     */
    private void setTotalTime(String value) {
        TextView totalTimeView = this.totalTimeView;
        if (totalTimeView == null)
            this.totalTimeView = totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        TextView currentTimeView = this.currentTimeView;
        if (currentTimeView == null)
            this.currentTimeView = currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Plays the track at the specified index.
     */
    private void playTrackAt(int trackIndex) {

        // Handle the original playlist.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item is read through the adapter after moving our list's cursor; without an item or
        // a service only the cursor moves. After the play command, trackTitleView is cleared so
        // updateSeekBar reads the new title, and the service is bound with the same intent if not
        // already bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        // Handle the player's playlist.
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoplay(false);

            Intent play = new Intent(
                    playerService.getPlayAction(),
                    null,
                    this,
                    playerService.getClass());
            play.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(play);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is kept even when no title view exists, so the text can be restored later.
     */
    private void setTrackTitle(String value) {
        // Save the status in case we change layouts that require updating.
        statusText = value;

        TextView trackTitle = trackTitleView;
        if (trackTitle == null)
            trackTitleView = trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setText(value);
        }
    }

    /**
     * Gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types, which are
     * the only values the callers pass.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds a list with the key and stored modes, hands it to the manager through
     * setCurrentPlaylist, then starts the expand with the four resource array ids, the file name
     * and save-after set. Refresh progress shows until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent expand = new Intent(
                ACTION_EXPAND,
                null,
                getApplicationContext(),
                Audio314552_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio314552_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra(
                EXTRA_FILES_RES_ID,
                R.array.Audio314552_track_files);
        expand.putExtra(
                EXTRA_TITLES_RES_ID,
                R.array.Audio314552_track_titles);
        expand.putExtra(
                EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio314552_track_descriptions);
        expand.putExtra(
                EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio314552_track_types);
        expand.putExtra(EXTRA_FILENAME,
                AUDIO_PLAYLIST_FILENAME);
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter, later calls swap its list; then the saved row is
     * scrolled to. On a fresh start with list and service present, track 0 plays when the service
     * is stopped, or paused on a different list: isStopped() || (isPaused() && !samePlaylist).
     */
    private void refreshList() {
        if (recycler != null) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter == null) {
                recycler.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio314552));
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) recycler.getAdapter();
                if (audioAdapter != null)
                    audioAdapter.setPlaylist(playlist);
            }

            // Get and apply last saved position in list.
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                int topItem = p.getInt(PREFS_LIST_INDEX, 0);
                LinearLayoutManager lm = layoutManager;
                if (lm != null)
                    lm.scrollToPosition(topItem);
            }

            if (needsRefresh && playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);

                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF, so the fallbacks below run only when no preferences
     * object exists. valueOf throws IllegalArgumentException for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode r = null;

        // Always remember the setting independent of the playlist.
        SharedPreferences prefs = getSharedPreferences(
                ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            r = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // As a fallback, use the current status of play queue if there is one.
        if (r == null) {
            if (playlist != null)
                r = playlist.repeatMode;
            else if (playerService != null)
                r = playerService.getRepeatMode();
            else
                r = Playlist.RepeatMode.OFF;
        }

        return r;
    }

    /**
     * Same rule as getRepeatMode: the stored name wins, SEQUENTIAL by default, and list or service
     * values apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode m = null;

        // Always remember the setting independent of the playlist.
        SharedPreferences prefs = getSharedPreferences(
                ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            m = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // As a fallback, use the current status of play queue if there is one.
        if (m == null) {
            if (playlist != null)
                m = playlist.shuffleMode;
            else if (playerService != null)
                m = playerService.getShuffleMode();
            else
                m = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return m;
    }

    /**
     * True whenever the service's list matches ours, whether it is playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return playerService != null &&
                playlist != null &&
                playlist.matches(playerService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager operator = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return operator == null || operator.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, progressWhenReady makes onCreateOptionsMenu apply the progress
     * later.
     */
    private void showRefreshAction() {
        MenuItem m = refreshMenuItem;
        if (m != null) {
            android.support.v4.view.MenuItemCompat.setActionView(m, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            // Wait for it to be created.
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        MenuItem m = refreshMenuItem;
        if (m != null)
            android.support.v4.view.MenuItemCompat.setActionView(m, (View) null);
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops only once the label has been looked up, and leaves it visible whatever phase the blink
     * was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the newly loaded playlist to the player service, keeping the track
     * the service is currently on.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Hands the newly delivered list to the service. Unless the service's list is the same
        // instance as ours, a service list that matches the new one has its playing track located
        // in the new list. The playback state is copied over before the new list replaces the
        // service's.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list unrelated to the new one is left alone.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item playing;
                    // otherwise the new list is searched by item, then by URL. Example: the
                    // service is on index 3 but that item sits at 5 in the new list, so indexOf
                    // gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            playerService.getCurrentItem())) {
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Finds the seek bar anew on each call, since onStop nulls it. It is enabled only while the
     * service holds our list; the maximum is the duration in milliseconds, and the listener seeks
     * on user drags.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int msec = playerService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    msec = playerService.getDuration();
                    if (msec != -1) {
                        setTotalTime(TimeFormatter.format(msec));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Refresh the progress bar if still playing.
                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar view, int value, boolean fromUser) {
                        // Programmatic progress changes are ignored; user drags update the label,
                        // and they seek only when the service holds our list.
                        if (fromUser) {
                            if (playerService != null) {
                                if (isServicePlayingPlaylist())
                                    playerService.seekTo(value);

                                setCurrentTime(TimeFormatter.format(value));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The intent carries only the file name; the list itself goes to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE,
                null,
                this,
                Audio314552_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, AUDIO_PLAYLIST_FILENAME);
        Audio314552_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates controls from player broadcasts, ignoring all of them while the service holds a list
     * other than ours.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the message if the player isn't using the activity's current list.
            if (isServicePlayingPlaylist()) {
                if (ACTION_BROADCAST_PLAYER_STATE_CHANGED.equals(action)) {
                    String playbackStateText = intent.getStringExtra(
                            EXTRA_PLAYBACK_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws on a missing or unknown state string.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(playbackStateText);
                    switch (playbackState) {
                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // If there is a track, ensure it's cleared until updated.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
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
                    // All rows are redrawn after every state change.
                    RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                    if (recyclerAdapter != null)
                        recyclerAdapter.notifyDataSetChanged();
                } else if (ACTION_BROADCAST_PLAYER_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if (ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String trackTitle = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // Empty text shows the no-track string; while the service is stopped a real
                    // title is blanked until the next update.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (playerService != null &&
                                playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // If there is a track, ensure it's cleared until updated.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (ACTION_BROADCAST_PLAYER_ERROR.equals(action)) {
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_BROADCAST_RINGTONE_SET.equals(action)) {
                ACTION_BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's list, apply the stored modes, merge it into the
     * service and show it; NOT_LOADED starts an expand; an error hides progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; a service with no list also counts as ours.
                boolean serviceUsedOurPlaylist = playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().matches(playlist));

                // Use previous user choices.
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode m = getShuffleMode();
                Playlist p = Audio314552_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = m;

                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back straight away through the manager.
                    savePlaylist();

                    if (serviceUsedOurPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    updateSeekBar();

                    if (playerService != null && isServicePlayingPlaylist()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Go straight to expanding it.
                expandPlaylist();
            } else if (ACTION_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean serviceUsedOurPlaylist = playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().matches(playlist));

                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode m = getShuffleMode();
                Playlist p = Audio314552_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = m;

                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsedOurPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // Ends the progress started by expandPlaylist or shown in onCreate.
                hideRefreshAction();
            } else if (ACTION_BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do.
            } else if (ACTION_BROADCAST_ERROR.equals(action)) {
                String status = intent.getStringExtra(EXTRA_STATUS);

                if (status != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Aligns cache entries with the files on disk and with the player's state in the background;
     * doInBackground reports whether any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the rows as they are.
            if (!isCancelled() && changed && recycler != null) {
                // Refresh the list to show what changed.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Boolean doInBackground(Void... parameters) {
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                boolean downloadComplete = CachePrefs.isStorageAvailable();
                boolean downloadQueued = CachePrefs.isAutoDownloadAllowed();

                if (playerService != null) {
                    boolean usingUs = playlist.matches(playerService.getPlaylist());
                    // When the service holds another list, emptyItem is used so no row counts as
                    // current.
                    AudioItem currentItem = usingUs
                            ? playerService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.url;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            if (cacheService.containsItem(sourceUri)) {
                                CacheItem cacheItem = cacheService.getItem(sourceUri);
                                if (cacheItem.downloaded) {
                                    // An entry marked downloaded is marked otherwise when its file
                                    // is missing, or in every case when keepCache is off.
                                    boolean fileExists = downloadComplete && isCachedFile(sourceUri);
                                    if (!fileExists) {
                                        cacheService.setItemDownloaded(sourceUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With prefetch on, queued entries for cacheable non-stream items
                                // are sent to download again.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLiveStream())
                                            cacheService.downloadItem(item.url, false, false);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark on a row that is not current
                                        // is reset to STOPPED.
                                        if (!usingUs || !itemIsCurrent) {
                                            cacheService.setItemStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current row gets STREAMING, PLAYING or PAUSED from the service's
                            // live state; a stopped service leaves it unchanged.
                            if (usingUs) {
                                if (itemIsCurrent) {
                                    if (playerService.isPlaying()) {
                                        if (playerService.isStreaming()) {
                                            cacheService.setItemStatus(sourceUri,
                                                    CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            cacheService.setItemStatus(sourceUri,
                                                    CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (playerService.isPaused()) {
                                        cacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded-file check runs.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.url;

                            if (cacheService.containsItem(sourceUri)) {
                                CacheItem cacheItem = cacheService.getItem(sourceUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = downloadComplete && isCachedFile(sourceUri);
                                    if (!fileExists) {
                                        cacheService.setItemDownloaded(sourceUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }

}
