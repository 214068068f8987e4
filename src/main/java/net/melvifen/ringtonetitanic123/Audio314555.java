/*
 * Runs a screen that lists audio tracks, drives a bound AudioService through start-service intents
 * and mirrors its state in a controls bar with seek bar, times, title, play and pause buttons, and
 * shuffle and repeat indicators. The playlist is either built at once from resource arrays or
 * loaded or expanded by a playlist manager service, which reports back by broadcast to
 * PlaylistManagerReceiver; the receiver swaps the playlist in and hands it to the service. Context
 * menu entries carry the action in their group id and the track in their item id; they set sounds
 * after a WRITE_SETTINGS and storage permission chain, share, show track info through a waiting
 * dialog and background fetch tasks, or manage cache downloads. Shuffle and repeat modes persist
 * in a named preferences file. onStart binds the service and registers three receivers, and onStop
 * undoes both and saves an expandable playlist.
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

public class Audio314555 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
    private static boolean sFirstRun = true;
    /**
     * Static, so one helper serves every instance; the only use shown is isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a Stopped state
     * or new now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected resets
     * serviceBound alone. Each action that talks to the service checks this for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both set by cacheServiceConnection. While audioCacheService is null, cache actions fall back
     * to start-service intents to AudioCacheService, and isCachedFileAvailable returns false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled before each track.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and reused while that dialog lives;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, restored by a posted scrollTo once the dialog is laid out;
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. They are filled by fillTrackInfo or by the metadata
     * callback, saved in onSaveInstanceState and read back in onCreate, so a recreated activity
     * can redraw an open dialog; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_WAITING), read by
     * onPrepareDialog to pick and start the fetch, cleared when the result arrives or the wait is
     * cancelled, and saved as a Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, cancelled when the waiting dialog is cancelled and in onDestroy.
     */
    TrackInfoLoadTask trackInfoTask;
    /**
     * URL of the last live stream whose info came back null or empty; isNewTrackInfo skips a query
     * for that URL. volatile so a write on one thread is seen by reads on another; it is also kept
     * in the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only when onCreate has no saved state. Whichever of refreshList and onServiceConnected
     * first sees both a playlist and a service uses it to start track 0 and clears it, so the
     * auto-start happens at most once per fresh creation.
     */
    private boolean needsInitialLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options menu refresh item, or null before the menu exists or when the refresh action has
     * been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the menu; set when the playlist is expandable and restored from
     * saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is shown until it is confirmed or cancelled;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheHandle;
    /**
     * Views cached on first lookup; seekBar and trackTitleView are dropped in onStop so later
     * calls look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo.
     */
    int appNameResId = -1;
    /**
     * Sound request waiting on a permission step: code 1 is ringtone, 2 notification, 3 alarm, and
     * the arg is the track position. Both hold -1 when nothing is pending and are reset on denial,
     * cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Re-read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every message, with only its text replaced.
     */
    private Toast toast = null;
    /**
     * ARGB colour ints for active and inactive toolbar icons, both starting as white with 0xDF
     * alpha until applyToolbarColors reads the theme.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested is set when bindService is called, serviceBound when the connection
     * reports. onStart binds only if neither is set, and onStop unbinds whenever a bind was
     * requested, resetting both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the context menu entries and the share action; each is checked both when the menu is
     * built and when an entry is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Phase of the blinking current time; flipped on every BlinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks do their UI work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * On connect, the activity and the service are made to share one playlist. If the service
     * already holds a non-empty playlist that matches ours, the activity adopts the service's
     * instance and gives it to the adapter; with no service playlist, ours is handed to the
     * service. The start offset is then set to 0 and autoplay turned off before any play intent is
     * sent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object, cast here to AudioService;
            // everything below needs it set.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Runs after audioService is set, so the seek bar, times and buttons reflect a track
            // that was already playing.
            updateSeekBar();
            // A service found paused on connect makes the current time blink, as a Paused
            // broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // On a match the service's instance becomes the activity's playlist, so
                    // current index and state are shared rather than copied.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                }

                // True only after a fresh creation. It is cleared so that a later rebind does not
                // restart track 0. As in refreshList, an active session is not interrupted.
                if (needsInitialLoad)
                {
                    // Track 0 starts if the service is stopped, or paused on another playlist. For
                    // example, a service paused on this same playlist keeps its place, while one
                    // paused on a different playlist is replaced.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // Indicators are taken from the saved preferences, not from the adopted playlist.
            updateModeIndicators();
        }

        @Override public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is reset; audioService keeps pointing at the last instance.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it keeps the service reference and restores its
     * cache records from a file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Restore serialized cache info
            audioCacheService.loadCache("Audio314555_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The cache handle is dropped together with the cache service.
            cacheHandle = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible. blinkVisible starts false,
     * so the first tick hides the time, the second shows it, and so on; stopBlinking stops the
     * timer and forces the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling updater: each run copies the service position into the seek bar and time
     * label, then posts itself again after 1000 ms only while the service is playing, so the chain
     * ends on its own once playback pauses or stops. updateSeekBar starts the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition gives -1 when there is no position; the bar then receives -1,
                    // which ProgressBar clamps to its minimum, and the label reads 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Updates the GUI with the new progress every second while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title followed by whichever of album, year and artist are
     * non-empty, in brackets, then the URL when showsUrl allows it. With no title the URL is used
     * alone, without the showsUrl check. For title "Song", no album, year "1997" and artist
     * "Band", the inner text is "Song (1997, Band)", which is then wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item)
    {
        String presentableText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && (title.length() > 0))
            {
                presentableText = title;
                String album = item.album;
                String releaseYear = item.year;
                String artist = item.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (releaseYear != null && releaseYear.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                // The brackets are added only when at least one part exists, so a title with none
                // of them stays bare.
                if (hasAlbum || hasYear || hasArtist)
                {
                    presentableText += " (";
                    if (hasAlbum)
                    {
                        presentableText += album;
                        if (hasYear)
                        {
                            presentableText += ", " + releaseYear;
                        }
                        if (hasArtist)
                        {
                            presentableText += ", " + artist;
                        }
                    }
                    else if (hasYear)
                    {
                        presentableText += releaseYear;
                        if (hasArtist)
                        {
                            presentableText += ", " + artist;
                        }
                    }
                    else if (hasArtist)
                    {
                        presentableText += artist;
                    }
                    presentableText += ")";
                }

                // presentableText already holds a non-empty title here, so a space always
                // separates it from the URL.
                if (item.showsUrl())
                {
                    if (presentableText.length() > 0)
                    {
                        presentableText += " ";
                    }
                    presentableText += item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && (url.length() > 0))
                {
                    presentableText = item.url;
                }
            }
        }

        // A null item, or one with neither title nor URL, gives an empty string, so callers fall
        // back to the app name.
        return presentableText.length() > 0 ? getString(R.string.listening_to, presentableText) : "";
    }

    /**
     * Records the pending request first, since both asynchronous paths read it back later. Without
     * the permission it either shows a rationale dialog whose OK button issues the request, or
     * requests directly; the answer arrives in onRequestPermissionsResult. With the permission
     * already granted it acts at once. Code 3 maps to RingtoneManager.TYPE_ALARM, whose value is
     * 4, so these request codes are not the RingtoneManager type values.
     */
    private void ensureStoragePermission(int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals requestCode here, since
                                        // it was set on entry and is cleared only by the other
                                        // branches.
                                        ActivityCompat.requestPermissions(Audio314555.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button abandons the request, so a
                                        // later result cannot act on a stale track.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            }
            else
            {
                // The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setRingtoneForItem(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after acting, so onActivityResult finds nothing pending and does not repeat
            // the request.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMilliseconds is passed through as
     * the age limit: onRestart and a normal onCreate use 86400000, one day, and onCreate passes 0
     * while track info is involved.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.action.LOAD", null, this, Audio314555_PlaylistManager.class);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", "Audio314555_playlist.json");
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoHandler)
                .setNegativeButton(android.R.string.cancel, yesNoHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Fills the dialog texts from the playlist item and optional stream info.
     * ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as no
     * info. With info, a non-empty stream name is added under the title after two line separators,
     * and five status lines are built; any non-zero online value reads as online. Artist, album
     * and year are always emptied, which hides those sections, and the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String crLf = System.getProperty("line.separator");
            String stationName = shoutcastInfo.getStreamName();
            // An empty stream name leaves the plain item title.
            if (stationName.length() > 0)
            {
                trackInfoTitle = item.title + crLf + crLf + shoutcastInfo.getStreamName();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
                    (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crLf +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + crLf +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + crLf +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + crLf +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for the live-stream info callback. The task and pending item are cleared at
     * once, while the dialog work is posted to the main thread through handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // The dialog has to be shown from the UI thread
            handler.post(new Runnable()
            {
                @Override public final void run()
                {
                    // removeDialog drops the waiting dialog entirely, so the next
                    // showDialog(DIALOG_WAITING) builds it afresh and onPrepareDialog starts a new
                    // fetch.
                    removeDialog(DIALOG_WAITING);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are filled before showDialog because onPrepareDialog reads them
                    // while preparing the dialog.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the icon with the full toolbar text colour; SEQUENTIAL or anything else resets
     * the drawable and uses the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, refreshes the
     * indicator, persists the mode and shows statusText if non-empty. The service's copy is
     * reshuffled only if its order differs from the activity's freshly shuffled one, so when both
     * fields hold the same adopted instance it is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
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
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Modes live in a named preferences file shared with getShuffleMode and getRepeatMode,
        // separate from the per-activity preferences that hold the list position.
        SharedPreferences preferences = getSharedPreferences("net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so indicators and menus that read the mode right
                // afterwards see the new value.
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * OFF and any unknown value use the plain repeat icon in the inactive colour; ALL_TRACKS uses
     * the same icon in the full text colour; ONE_TRACK uses the repeat-one icon in the full text
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, refreshes the indicator,
     * persists it under REPEAT_MODE and shows statusText when non-empty. The service is updated
     * through its setter, the playlist field directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * Exactly one of the two buttons ends up visible: pause only when the caller reports playing
     * and the service is on this activity's playlist, play otherwise. So playback of another
     * playlist still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean trackIsActive = (isPlaying && isServiceTrackActive());
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (trackIsActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (trackIsActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Whether track info should be fetched for this URL (it is not the last one that yielded nothing)
    private boolean isNewTrackInfo(String trackUrl)
    {
        // A null URL returns false, so such an item is never queried and gets empty info.
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is connected and the file at the path it gives for the URL
     * exists; a null or empty URL gives false without asking the service.
     */
    private boolean isCachedFileAvailable(String trackUrl)
    {
        return audioCacheService != null && trackUrl != null && trackUrl.length() > 0
                && new File(audioCacheService.getItemPath(trackUrl)).exists();
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * From API level M on, writing system settings needs the special permission checked by
     * Settings.System.canWrite; below that it is always allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Settings.System.canWrite(this))
                canWrite = true;
            else
                canWrite = false;
        }
        else
            canWrite = true;
        return canWrite;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
     * is treated as present. The result hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony()
    {
        boolean telephonyFound;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            telephonyFound = true;
        else
            telephonyFound = false;
        return telephonyFound;
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package. The screen is started with request code 50, and onActivityResult resumes the
     * request from there; cancelling the dialog clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.melvifen.ringtonetitanic123"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    /**
     * Ignores null or empty text; otherwise reuses the single toast so repeated messages replace
     * one another.
     */
    private void showToast(String statusText)
    {
        if (statusText != null && statusText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Audio314555.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Hands playlist to the service, first aligning it with what the service is doing. When the
     * service's playlist differs from the activity's but matches the new one, the new playlist's
     * current index is moved to the service's current track. When it matches neither, the method
     * returns and the service keeps its playlist. With no service playlist, the new one is set
     * directly.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // Callers have already stored playlist in this.playlist, so this compares the
                // service's copy with the same object being handed over.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    if (!servicePlaylist.matches(playlist))
                    {
                        return;
                    }

                    // Position the new playlist on the track the service is on
                    int track = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is still the service's
                    // current item; otherwise the current item is searched by item, then by URL.
                    // Example: the service plays item X at index 4, and X sits at index 2 in the
                    // new playlist, so the new playlist's index becomes 2.
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            track = playlist.indexOf(currentItem);
                            if (track == -1)
                            {
                                track = playlist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                            track = -1;
                    }

                    // A -1 or out-of-range result leaves the new playlist's index as it was.
                    if (playlist.isValidIndex(track))
                        playlist.setCurrentIndex(track);
                }

                // Copied whenever the service has a playlist, including when the two are equal.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * -1 means read the text color from the toolbar theme. inactiveIconColor is the theme's disabled
     * shade of it, used for indicators that are off.
     */
    private void applyToolbarColors(int textColor)
    {
        // With -1 and no toolbar theme attribute, the current toolbarTextColor is kept.
        if (textColor == -1)
        {
            int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0)
            {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyledTheme(this, toolbarThemeResourceId));
            }
        }
        else
        {
            toolbarTextColor = textColor;
        }
        // Starts equal to the text colour, which stays in place when the toolbar theme attribute
        // is absent.
        inactiveIconColor = toolbarTextColor;
        int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0)
        {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyledTheme(this, toolbarThemeResourceId), toolbarTextColor);
        }

        // Each view is null-checked, since the controls bar may not have been inflated.
        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarTextColor);
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(toolbarTextColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(toolbarTextColor);
    }

    /**
     * Validates a request and delegates setting the sound to SetRingtoneService. Checks run in
     * order: external storage mounted, a playlist present, a valid position, not a live stream,
     * and, for the ringtone type only, telephony present; each failure shows a long toast. The
     * service receives the item, the playlist folder and the type, and its outcome is broadcast
     * back to SetRingtoneReceiver.
     */
    private void setRingtoneForItem(int position, final int ringtoneType)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                final AudioItem item;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;

                if (item != null)
                {
                    // Live streams are refused, naming the sound type in the message.
                    boolean isStreaming = item.source.isLiveStream();
                    if (isStreaming)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts the track at trackIndex through the service. The local current index is set first,
     * even when the rest is skipped; the play intent is sent only if the adapter has an item there
     * and the service reference exists. The playlist is handed over before the intent so the
     * service plays from this list.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoplay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.melvifen.ringtonetitanic123.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar reread the now-playing
            // text from the service.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                // The play intent is reused for binding, and serviceBindRequested is set so
                // onStart does not bind a second time.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types
     * handled.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives into the saved
     * state.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A template
     * carrying the key, the saved modes and this class name is handed over through the manager's
     * static setCurrentPlaylist before the EXPAND intent, which names the arrays and the JSON file
     * and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and the receiver stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio314555_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio314555/playlist_794984_417767_314555";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio314555_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314555_track_files);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314555_track_titles);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314555_track_descriptions);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314555_track_types);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", "Audio314555_playlist.json");
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: creates the adapter on first use, otherwise swaps its playlist,
     * then scrolls to the row saved by saveListPosition, or row 0 if none. It also performs the
     * one-time auto-start of a fresh creation, with the same rule as onServiceConnected, once a
     * service is present.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314555));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Needs a service; if it is not yet connected the flag stays set and
            // onServiceConnected handles the auto-start.
            if (needsInitialLoad && playlist != null && audioService != null)
            {
                boolean trackIsActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackIsActive))
                {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Returns the repeat mode saved by setRepeatMode, defaulting to OFF. Because getString
     * supplies a default, mode is non-null whenever preferences are returned, and the fallbacks to
     * the playlist or service run only without them. valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode name; the writer shown stores mode.name().
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            String savedMode = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode saved under PLAYLIST_MODE, with SEQUENTIAL
     * as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            String savedMode = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it, plus the playlist's
     * player state and current index. findFirstCompletelyVisibleItemPosition gives NO_POSITION
     * when no row is fully visible, for example on an empty list, and that is saved as 0.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this activity's. Controls use it to choose between
     * steering the service and only moving the local selection, and the service receiver uses it
     * to ignore broadcasts about other playlists.
     */
    private boolean isServiceTrackActive()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The timer may stop in its hidden phase, so the view is forced visible; nothing happens
     * before currentTimeView has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the refresh menu item with a progress layout. Without the item yet, the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // Started once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Zeroes the bar and the current time label, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Resyncs the seek bar with the service; the bar is always looked up again. It is enabled only
     * when the service is on this playlist: then, if the service has a track, max becomes the
     * duration, position and total time are copied and the progress loop starts when playing, a
     * listener lets a user drag seek the service, and the buttons are updated. Otherwise the bar
     * is disabled and the buttons are left as they are.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServiceTrackActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view is the signal, from playTrackAt or onStop, that the title
                    // must be reread.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 means an unknown duration and shows 0:00; setMax above still received
                    // that value.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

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
                    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser skips changes made by setProgress in code, so the updater's own
                        // writes never seek. The label follows the drag even when the service has
                        // moved to another playlist.
                        if (fromUser && audioService != null)
                        {
                            if (isServiceTrackActive())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to save to
     * the JSON file; the PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.action.SAVE", null, this, Audio314555_PlaylistManager.class);
        intent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", "Audio314555_playlist.json");
        Audio314555_PlaylistManager.setCurrentPlaylist(playlist);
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
     * Both modes come from preferences, not from the playlist.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * An invalid position or a missing playlist leaves the menu empty.
     */
    @Override
    public final void createContextMenu(ContextMenu menu, int position)
    {
        // The item id of each entry is the track position, the group id is the action
        if (playlist != null && playlist.isValidIndex(position))
        {
            // Groups added here: 6 track info, only for a non-null item, then 1 ringtone, 2
            // notification, 3 alarm and 4 share, each behind its flag; onContextItemSelected
            // dispatches on these numbers.
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneForItem.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio314555_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activities are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. Its
     * result code is not used; canWriteSettings is checked again instead. If writing is now
     * allowed and a request is pending, the chain continues to the storage permission step,
     * otherwise the request is dropped. super runs for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                {
                    ensureStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the controls bar. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist; pause and stop only send intents. Prev and next go to the
     * service when it is on this playlist, else they only move the local selection and redraw the
     * list. The shuffle indicator toggles the mode and the repeat indicator cycles it.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Nothing happens until the service has connected.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.melvifen.ringtonetitanic123.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value onStart passes when binding.
                    intent.putExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isServiceTrackActive())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Without an active service the playlist only changes its current index,
                        // and the redraw moves the highlighted row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isServiceTrackActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                final int messageResourceId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    messageResourceId = R.string.audio_shuffle_is_on;
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    messageResourceId = R.string.audio_shuffle_is_off;
                }

                setShuffleMode(mode, getString(messageResourceId));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Example: from OFF one tap gives ONE_TRACK, a second ALL_TRACKS, a third OFF
                // again; any other value is left unchanged.
                switch (mode)
                {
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
    }

    /**
     * Dispatches a context entry by its group id. Ringtone, notification and alarm need
     * WRITE_SETTINGS, then storage permission, then setRingtoneForItem; share builds text with
     * describeTrack; track info starts the waiting dialog. Other groups download, cancel, play,
     * pause, stop, restart or delete cache entries for the track. An item id of -1 or an unknown
     * group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        // The item id is the track position and the group id is the chosen action
        int track = item.getItemId();
        if (track == -1)
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            boolean canWriteSettings;
            int group = item.getGroupId();
            switch (group)
            {
                case 1:
                    // Without WRITE_SETTINGS the settings dialog comes first; onActivityResult
                    // later resumes with the same code and track.
                    if (ringtoneMenuEnabled)
                    {
                        canWriteSettings = canWriteSettings();
                        if (canWriteSettings)
                        {
                            ensureStoragePermission(1, track);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        canWriteSettings = canWriteSettings();
                        if (canWriteSettings)
                        {
                            ensureStoragePermission(2, track);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        canWriteSettings = canWriteSettings();
                        if (canWriteSettings)
                        {
                            ensureStoragePermission(3, track);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null)
                            {
                                String presentableText = describeTrack(audioItem);
                                // An item with neither title nor URL yields empty text, which
                                // falls back to the app name.
                                if (presentableText.length() == 0)
                                {
                                    presentableText = getString(R.string.listening_to, AppInfo.getAppName(Audio314555.this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, presentableText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            audioItem.source.isLiveStream();
                            // onPrepareDialog for DIALOG_WAITING reads pendingTrackItem to decide
                            // how to fetch, so it must be set before showDialog.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_WAITING);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            // A connected cache service is called directly; otherwise an intent
                            // starts AudioCacheService with the URL and the autoplay flag. Group
                            // 11 asks for playback after the download, group 12 does not.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.url, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download without playing
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the connected cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null)
                    {
                        boolean trackIsActive = playlist.matches(audioService.getPlaylist());
                        // Only the row that is the current track of the service's playlist can be
                        // paused; other rows are ignored.
                        if (trackIsActive && playlist.isCurrentIndex(track))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null)
                    {
                        boolean trackIsActive = playlist.matches(audioService.getPlaylist());
                        if (trackIsActive && playlist.isCurrentIndex(track))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Restart
                    if (audioService != null && playlist != null)
                    {
                        boolean update = false;
                        // On the active current track the service seeks to 0 and the stored
                        // progress is reset; for any other row only the stored progress is reset,
                        // which needs the cache service. The list redraws only if something
                        // changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUrl(track), 0);
                            }
                            update = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUrl(track), 0);
                            update = true;
                        }

                        if (update)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, then obtains the
     * playlist. With the playlist manager idle, an expandable playlist is loaded from its file
     * asynchronously, while a plain one is built from the resource arrays at once and shown. With
     * the manager busy, its result arrives later as a broadcast, and only the flags and spinner
     * are set here. Volume keys, the ad banner, the display rotation and the toolbar colours come
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio314555_activity_title);

        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            // If inflation yields no view, the stub is hidden.
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // recyclerView is used without null checks throughout, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean getTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(PAYLOAD_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PAYLOAD_LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(PAYLOAD_GETTING_TRACK_INFO);
            // True when a fetch was in progress or the dialog was open at save time.
            getTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(PAYLOAD_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PAYLOAD_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PAYLOAD_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PAYLOAD_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PAYLOAD_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PAYLOAD_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PAYLOAD_TRACK_INFO_SCROLL_Y, 0);
            // The saved title is put back on the title view straight away.
            statusText = savedInstanceState.getString(PAYLOAD_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(PAYLOAD_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(PAYLOAD_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PAYLOAD_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            getTrackInfo = false;
        }

        needsInitialLoad = (savedInstanceState == null);
        // Only one load or expansion runs at a time: while the manager is busy, this creation
        // waits for its broadcast instead of starting another.
        if (!Audio314555_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio314555_track_types, R.array.Audio314555_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Accept a saved playlist of any age while track info is being shown, else one up to a day old
                startPlaylistLoad(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio314555/playlist_794984_417767_314555";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio314555_track_files, R.array.Audio314555_track_titles, R.array.Audio314555_track_descriptions, R.array.Audio314555_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                // The built playlist is shown at once; no manager broadcast follows in this
                // branch.
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy, expandability is recomputed; after
                // recreation the saved values stand.
                boolean hasNewPlaylist = Playlist.isExpandable(this, R.array.Audio314555_track_types, R.array.Audio314555_track_files);
                playlistExpandable = hasNewPlaylist;
                needRefreshAction = hasNewPlaylist;
            }

            if (Audio314555_PlaylistManager.isExpanding(this))
            {
                // Only an expansion shows the spinner; a load in progress does not.
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to read the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs this activity manages. showDialog reuses the track info dialog once
     * built, while the waiting dialog is removed after each use and rebuilt; other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear showingTrackInfo, so a later
                                // onPrepareDialog or save does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_WAITING:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a fetch runs cancels the task, forgets the item and
                        // removes the dialog so the next request builds a fresh one; with no task
                        // the cancel only dismisses it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
     * Inflates the options menu. The share item is forced to show as an action when sharing is
     * enabled and removed otherwise; the refresh item is kept only when needRefreshAction is set,
     * and a spinner deferred by startRefreshAnimation is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Stored before startRefreshAnimation runs, which needs the item non-null.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference.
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

    /**
     * Handles the options menu. Most cases count as handled; the shuffle items and unknown ids
     * leave handled false so super also sees them, and the repeat items do so only when there is
     * no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved first so the rebuilt list can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.share:
                String presentableText = "";
                // With a loaded service track, the text comes from the service's now-playing text,
                // unless it is the no_track placeholder, plus the URL when allowed; otherwise it
                // comes from the playlist's current item. Empty text falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        presentableText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (presentableText.length() > 0)
                        {
                            presentableText += " ";
                        }
                        presentableText += currentItem.url;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        presentableText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (presentableText.length() == 0)
                {
                    presentableText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, presentableText);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false so super also receives the item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so refreshList can restore it after recreation or a
     * refresh.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For track info, each of artist, album, year, stream
     * info and description is shown with its heading and divider when its text is non-empty and
     * hidden otherwise, and the title falls back to track_has_no_title. For the waiting dialog,
     * the fetch for pendingTrackItem starts here; with no item the dialog is removed in a posted
     * runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Filled only while showingTrackInfo is set; otherwise the views keep what they last
            // held.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackInfoTitleView = trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        trackInfoTitleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (trackInfoArtistHeadingView != null)
                    {
                        trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLineView != null)
                    {
                        trackInfoArtistLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistTextView != null)
                    {
                        trackInfoArtistTextView.setText(trackInfoArtist);
                        trackInfoArtistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoArtistHeadingView != null)
                    {
                        trackInfoArtistHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLineView != null)
                    {
                        trackInfoArtistLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistTextView != null)
                    {
                        trackInfoArtistTextView.setVisibility(View.GONE);
                    }
                }

                final View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (trackInfoAlbumHeadingView != null)
                    {
                        trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLineView != null)
                    {
                        trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumTextView != null)
                    {
                        trackInfoAlbumTextView.setText(trackInfoAlbum);
                        trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoAlbumHeadingView != null)
                    {
                        trackInfoAlbumHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLineView != null)
                    {
                        trackInfoAlbumLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumTextView != null)
                    {
                        trackInfoAlbumTextView.setVisibility(View.GONE);
                    }
                }

                View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView trackInfoYearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (trackInfoYearHeadingView != null)
                    {
                        trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLineView != null)
                    {
                        trackInfoYearLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearTextView != null)
                    {
                        trackInfoYearTextView.setText(trackInfoYear);
                        trackInfoYearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoYearHeadingView != null)
                    {
                        trackInfoYearHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLineView != null)
                    {
                        trackInfoYearLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearTextView != null)
                    {
                        trackInfoYearTextView.setVisibility(View.GONE);
                    }
                }

                View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (trackInfoShoutcastHeadingView != null)
                    {
                        trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLineView != null)
                    {
                        trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastTextView != null)
                    {
                        trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                        trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoShoutcastHeadingView != null)
                    {
                        trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLineView != null)
                    {
                        trackInfoShoutcastLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastTextView != null)
                    {
                        trackInfoShoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (trackInfoDescriptionHeadingView != null)
                    {
                        trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLineView != null)
                    {
                        trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionTextView != null)
                    {
                        trackInfoDescriptionTextView.setText(trackInfoDescription);
                        trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once laid out
                            scrollView.post(new Runnable()
                            {
                                @Override public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (trackInfoDescriptionHeadingView != null)
                    {
                        trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLineView != null)
                    {
                        trackInfoDescriptionLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionTextView != null)
                    {
                        trackInfoDescriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_WAITING)
        {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                // Three fetch routes: live streams query remote stream info unless this URL is the
                // last known bad one, assets are read from the app's assets, and other items are
                // read by URL.
                if (trackItem.source.isLiveStream())
                {
                    if (isNewTrackInfo(trackItem.url))
                    {
                        pendingTrackItem = trackItem;
                        RemoteInfoTask shoutcastInfoTask = new RemoteInfoTask(new RemoteInfoTask.DownloadCallback()
                        {
                            @Override public void onShoutcastInfoReceived(ShoutcastInfo shoutcastInfo)
                            {
                                // Remember streams without info so they are not queried again
                                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                                {
                                    lastBadHtml = trackItem.url;
                                }
                                showTrackInfo(trackItem, shoutcastInfo);
                            }
                        });
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{trackItem.url});
                    }
                    else
                    {
                        // A known-bad stream skips the query and shows only the playlist data.
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback metadataListener = new TrackInfoCallback()
                    {
                        // Shared by the asset and URL routes. The task and item are cleared on the
                        // calling thread, the fields and dialog on the main thread. A null info or
                        // an empty title falls back to the playlist's title, and null info empties
                        // album, artist and year.
                        @Override public void onTrackInfo(final TrackInfo info)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override public final void run()
                                    {
                                        removeDialog(DIALOG_WAITING);
                                        trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : trackItem.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetMetadataTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetMetadataTask;
                        try
                        {
                            String assetFilename = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and URL "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch then shows the playlist data alone.
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override public final void run()
                                    {
                                        // Show what is known from the playlist
                                        removeDialog(DIALOG_WAITING);
                                        fillTrackInfo(trackItem, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        AudioInfoLoader urlMetadataTask = new AudioInfoLoader(metadataListener);
                        trackInfoTask = urlMetadataTask;
                        urlMetadataTask.execute(new String[]{trackItem.url});
                    }
                }
            }
            else
            {
                // With no item there is nothing to fetch, so the dialog is removed in a posted
                // runnable.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override public final void run()
                        {
                            removeDialog(DIALOG_WAITING);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat entries matching the saved modes each time the menu is shown;
     * an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleModeMenu = shuffle.getSubMenu();
            if (shuffleModeMenu != null)
            {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(menuItemId);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatModeMenu = repeat.getSubMenu();
            if (repeatModeMenu != null)
            {
                int menuItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(menuItemId);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers requests made by ensureStoragePermission with codes 1 to 3. A grant sets the
     * matching sound for pendingRequestArg; a denial, or an empty result array from an interrupted
     * request, does nothing. Other codes go to super. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed by the manager's last status:
     * after an expansion it expands again, after a save it reloads the saved file if under one day
     * old, and any other status leaves it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio314555_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The pending item is stored only when non-null, and the
     * scroll offset is taken from the live dialog only while it is showing; otherwise onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable(PAYLOAD_GETTING_TRACK_INFO, pendingTrackItem);
        outState.putString(PAYLOAD_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(PAYLOAD_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PAYLOAD_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PAYLOAD_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PAYLOAD_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PAYLOAD_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PAYLOAD_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PAYLOAD_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PAYLOAD_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PAYLOAD_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(PAYLOAD_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PAYLOAD_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(PAYLOAD_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service and registers the three receivers, each only if onStop has undone
     * it. updateSeekBar runs last; while audioService is still null the bar is disabled.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind already sent by playTrackAt is not repeated.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("net.melvifen.ringtonetitanic123.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver fields are null after onStop, so each start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter localFilter = new IntentFilter("net.melvifen.ringtonetitanic123.broadcast.STATE_CHANGED");
            localFilter.addAction("net.melvifen.ringtonetitanic123.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("net.melvifen.ringtonetitanic123.broadcast.POSITION_CHANGED");
            localFilter.addAction("net.melvifen.ringtonetitanic123.broadcast.TRACK_CHANGED");
            localFilter.addAction("net.melvifen.ringtonetitanic123.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, localFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter localFilter = new IntentFilter("net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("net.melvifen.ringtonetitanic123.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, localFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter localFilter = new IntentFilter("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, localFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding; an expansion
        // from expandPlaylist saves on its own through SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio314555_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no redraw
            // follows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBindRequested)
        {
            // A requested binding is undone even if it has not connected yet, or has
            // disconnected. Both flags are reset so that onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so they are looked up again, and the null title view makes
        // updateSeekBar reread the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spinner request.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none and leaves the controls background unchanged; the text colour is
     * applied either way, and -1 there makes applyToolbarColors read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int lightenMutedSwatch, int textColor)
    {
        if (lightenMutedSwatch != -1)
        {
            toolbarColor = lightenMutedSwatch;
            // The controls root must be a LinearLayout carrying this id, or the cast fails.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog ids for showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING = 3;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String PAYLOAD_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String PAYLOAD_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PAYLOAD_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PAYLOAD_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PAYLOAD_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PAYLOAD_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PAYLOAD_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PAYLOAD_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PAYLOAD_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PAYLOAD_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PAYLOAD_STATUS_TEXT = "StatusText";
    private static final String PAYLOAD_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PAYLOAD_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PAYLOAD_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the named preferences file holding the shuffle and repeat mode names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.melvifen.ringtonetitanic123.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's static current playlist, re-apply the saved modes, align it with the service and
     * redraw; LOADED also saves it back and resyncs the seek bar. NOT_LOADED falls back to an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the swap, so it compares the service with the old playlist:
                // true when the service exists and has no playlist or one matching the old.
                // Example: a service still on the old list gets the new one; a service on some
                // other list is left alone.
                boolean serviceWillUpdate = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio314555_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Saved preferences win over any modes stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();

                    // The loaded playlist, with its new modes, is written back to the file.
                    savePlaylist();

                    if (serviceWillUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isServiceTrackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist: it is rebuilt from the resource arrays, and
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            }
            else if ("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceWillUpdate = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio314555_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (serviceWillUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stopped whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if ("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, ignoring all of them while the service is
     * on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isServiceTrackActive())
            {
                if ("net.melvifen.ringtonetitanic123.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.STATE");
                    intent.getIntExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws otherwise,
                    // including for null.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing shows the pause button and a zeroed time before playback
                        // begins.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped blanks the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing resyncs the bar, which also restarts the one-second updater.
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

                    // The list is redrawn after every state change so its rows can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.melvifen.ringtonetitanic123.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("net.melvifen.ringtonetitanic123.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("net.melvifen.ringtonetitanic123.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackText = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; non-empty text is blanked while the
                    // service is stopped, unless the title already reads no_track.
                    if (trackText != null && trackText.length() != 0)
                    {
                        // Keep the title cleared while stopped
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackText = "";
                        }
                    }
                    else
                    {
                        trackText = getString(R.string.no_track);
                    }
                    setTrackTitle(trackText);
                }
                else if ("net.melvifen.ringtonetitanic123.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("net.melvifen.ringtonetitanic123.broadcast.ERROR".equals(action))
                {
                    // Error text replaces the title.
                    String error = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.ERROR_MESSAGE");
                    if (error != null)
                    {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the disk and with playback. For each
     * track, a record marked downloaded whose file is gone, or whose storage is unavailable, is
     * marked not downloaded; a QUEUED record starts downloading when auto-download is allowed;
     * stale play states are reset; and the current track gets STREAMING, PLAYING or PAUSED. It
     * returns whether anything changed. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio314555 activity;

        @Override protected final Object doInBackground(Object[] unused)
        {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final boolean storageAvailable = CachePrefs.isStorageAvailable();
                final boolean downloadAllowed = CachePrefs.isAutoDownloadAllowed();

                if (activity.audioService != null)
                {
                    final boolean playlistMatchesService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty placeholder is compared
                    // instead of its current item.
                    final AudioItem currentItem = playlistMatchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistCount = activity.playlist.size();
                    // The loop checks isCancelled before each track, so the cancel in onStop ends
                    // it early.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++)
                    {
                        final AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            final String trackUrl = playlistItem.url;
                            final boolean playlistTracksCurrentTrack = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(trackUrl))
                            {
                                final CacheItem cache = activity.audioCacheService.getItem(trackUrl);
                                // A downloaded file that can no longer be found is no longer cached
                                if (cache.downloaded && !(storageAvailable && activity.isCachedFileAvailable(trackUrl)))
                                {
                                    activity.audioCacheService.setItemDownloaded(trackUrl, false);
                                    result = true;
                                }

                                final CacheItem.CacheState state = cache.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadItem(playlistItem.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatchesService || !playlistTracksCurrentTrack))
                                {
                                    // Rows other than the service's current track, or every row
                                    // when the service is on another playlist, lose a PLAYING or
                                    // STREAMING state.
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Applied whether or not the track has a cache record.
                            if (playlistMatchesService && playlistTracksCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the missing-file check runs.
                    final int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String trackUrl = item.url;
                            if (activity.audioCacheService.containsItem(trackUrl)
                                    && activity.audioCacheService.getItem(trackUrl).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(trackUrl)))
                            {
                                activity.audioCacheService.setItemDownloaded(trackUrl, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(result);
        }

        @Override protected final void onCancelled()
        {
        }

        @Override protected final void onPostExecute(Object object)
        {
            final Boolean result = (Boolean)object;
            // Redraws only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
