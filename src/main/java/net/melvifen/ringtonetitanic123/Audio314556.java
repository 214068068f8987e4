/*
 * Drives a playlist screen for audio. It builds or loads a playlist, binds to AudioService to play
 * it, and mirrors playback in a seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators. In onCreate the playlist is either built straight from resource arrays or, when
 * expandable, requested from Audio314556_PlaylistManager, which answers through broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the service and registers the receivers, and
 * onStop undoes both, so the references to the service and to views are only meaningful between
 * those calls. The activity and the service share Playlist objects, and shuffle and repeat modes
 * are stored in shared preferences and pushed into both. Long-pressing a track opens a context
 * menu whose group id picks an action and whose item id carries the list index.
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

public class Audio314556 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	private static boolean sVerbose = true;
	private static AndromoActivity.ActivityHelper sThemeHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means the app name index has not been looked up yet. onCreate fills it once, and it is
	 * later used to build the default share text.
	 */
	int appNameIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int iconColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested is
	 * set as soon as bindService is called, so onStart does not bind a second time while the
	 * connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Last text passed to setTrackTitleText, even when the view was missing. It is saved across
	 * recreation and compared with the no_track text in AudioServiceReceiver.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private CacheHandle cacheConnectionHandle;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the resource track list must be expanded by the playlist manager. It chooses
	 * between loading or expanding through the manager and building the playlist directly, and it
	 * decides whether a playlist is saved in onStop.
	 */
	private boolean playlistExpandable;
	// Show track information
	private View trackInfoView;
	/**
	 * Contents of track info dialog 2, including its scroll offset. They are saved and restored
	 * across recreation so the dialog can be rebuilt with the same text and position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	// Track Info Task
	AudioItem pendingTrackInfoItem;
	/**
	 * pendingTrackInfoItem is non-null while a track info load should be running behind progress
	 * dialog 3. trackInfoTask is the running loader, which is cancelled on destroy or when that
	 * dialog is cancelled.
	 */
	TrackInfoLoadTask trackInfoTask;
	/**
	 * A stream URL compared against before fetching stream metadata. A live stream whose URL
	 * equals it opens the info dialog with empty metadata instead of fetching.
	 */
	volatile String lastBadHtml;
	// Audio Menu Options
	private boolean showRingtoneMenu = true;
	/**
	 * Switches for the context menu entries and the share action. Each one is checked both when
	 * the menu is built and when its entry is selected.
	 */
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true; // Button, not menu
	// Ringtone receiver
	private SetRingtoneReceiver setRingtoneReceiver;
	// Playlist manager
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * needsPlaylistLoad is true only on a fresh start and makes the first playable moment start
	 * track 0. retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in
	 * onPause.
	 */
	private boolean needsPlaylistLoad;
	private boolean retainingInstance;
	// Permissions
	private int pendingPermissionRequest = -1;
	/**
	 * The pending permission flow: request code 1, 2 or 3 (ringtone, notification, alarm) and the
	 * track index it applies to. Both are -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	// Refresh icon
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a refresh progress request made before the refresh menu item
	 * existed. needRefreshAction decides whether that item is kept in the options menu at all.
	 * Both are saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	// Toast
	private Toast toast = null; // Keep one toast object so as to avoid queuing messages
	// Seek bar blinking
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private BlinkTimer blinkHelper;

	{
		// Each tick toggles the current time label between visible and invisible.
		// blinkVisible holds which state comes next, so starting from false the first
		// tick hides the label and the next shows it. Code that stops blinking also forces the
		// label visible, because stopping may leave it hidden.
		blinkHelper = new BlinkTimer(new Runnable() {
			@Override public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	}
	// Rotation
	private int displayRotation = -1;
	// Service connection
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs once bindService has connected. It takes the service from the binder, refreshes the
		// controls and reconciles playlists. If the service already holds a non-empty playlist
		// from the same source, the activity adopts that object so both work on one playlist.
		// Otherwise the activity's playlist is handed to the service. On a fresh start it also
		// begins playback at track 0.
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Cast binder to local implementation
			ServiceBinder audioBinder = (ServiceBinder) binder;
			// Set reference to activity
			audioService = (AudioService) audioBinder.serviceRef.get();
			serviceBound = true;
			// Update seek bar and current time
			updateSeekBar();
			// Set correct state in UI if paused
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A service that is already paused should show the blinking time label, matching
				// the Paused handling in AudioServiceReceiver.
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			// Initialize service with playlist
			// Check if not initialized/changed
			// If not tell service about playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist counts as uninitialized and is replaced
				// below. A non-empty one from a different source is left playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoplay(false);
						// The adapter must point at the adopted object as well, otherwise the list
						// would show the current track from a stale playlist.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoplay(false);
				}

				// Clearing the flag makes the automatic start happen once. Whichever of this
				// callback and refreshAdapter first sees both a playlist and a service does it,
				// and only if the service is stopped, or paused on another playlist.
				if (needsPlaylistLoad) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					needsPlaylistLoad = false;
				}
			}
			// Shuffle/repeat
			updateShuffleIndicator(loadShuffleMode());
			// Both indicators are read from preferences rather than from the service, so the
			// user's stored choice decides what they show.
			updateRepeatIndicator(loadRepeatMode());
		}

		// Only the flag is cleared here. audioService keeps its last reference until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	// Cache connection receiver
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Binding callback for the cache service. On connect it loads the cache file kept for this
		// screen.
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Cast to local implementation
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			// Set reference to activity
			audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheBound = true;
			// Initialize cache service
			audioCacheService.loadCache("Audio314556_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionHandle = null;
		}
	};
	// Progress runnable
	private Runnable progressRunnable = new Runnable() {
		// Updates the seek bar and the time label from the service position, then re-posts itself
		// every 1000 ms while the service reports playing. It therefore stops by itself after a
		// pause or stop. A position of -1 is labelled 0:00.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekLoc = audioService.getPosition();
					if (seekLoc != -1) {
						seekBar.setProgress(seekLoc);
						setCurrentTimeText(TimeFormatter.format(seekLoc));
					} else {
						seekBar.setProgress(seekLoc);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	//-----------------------------------------------
	// Lifecycle
	//-----------------------------------------------
	@Override public void onCreate(Bundle savedInstanceState) {
		// Parent call
		super.onCreate(savedInstanceState);
		// Set title
		setToolbarTitle(R.string.Audio314556_activity_title);
		// Inflate the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub is replaced by music_controls. An inflated id of -1 lets the inflated root keep
		// the id from its own layout. If inflation returns no view, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Every control button present in the layout routes its clicks to onClick, which branches
		// on the view id.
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

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get app name index
		if (appNameIndex == -1) {
			// Looked up only while the index is still -1, so a value that is already known is not
			// fetched again.
			appNameIndex = AppInfo.getAppNameResId(this);
		}

		// Restore activity state
		boolean gettingTrackInfo = false;
		// Reads back the keys written by onSaveInstanceState. A saved pending item means a track
		// info load was in progress when the activity was torn down, and it affects the playlist
		// load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key must match the one written in onSaveInstanceState character for character,
			// or the stored URL is lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Saved state means the activity is being recreated, so the automatic start of track 0 is
		// skipped.
		needsPlaylistLoad = savedInstanceState == null;

		// Check if the playlist manager already has the playlist
		// If not, load or build it
		if (Audio314556_PlaylistManager.isLoading(this)) {
			// The manager still holds a playlist, so the activity waits for its broadcasts instead
			// of building one. On a fresh start it still works out whether the playlist is
			// expandable, which decides whether the refresh menu item is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio314556_track_types,
						R.array.Audio314556_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Check if playlist is being loaded by the PlaylistManager
			if (Audio314556_PlaylistManager.isLoading(this)) {
				// A load that is still running shows the refresh progress now or, if the menu is
				// not built yet, as soon as it is.
				showRefreshIcon();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio314556_track_types,
					R.array.Audio314556_track_files);
			// If the playlist is expandable
			// Start up PlaylistManager to load the saved playlist
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. It is passed as the
				// MAX_AGE_MILLISECS extra of the load request. While a track info dialog is
				// showing or loading, 0 is passed instead.
				long maxLoadAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || gettingTrackInfo) {
					maxLoadAge = 0;
				}
				startPlaylistLoad(maxLoadAge);
			} else {
				// Build the playlist from the resources
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored shuffle and repeat modes, and it is shown at once through
				// refreshAdapter.
				pe.key = "Audio314556/playlist_794984_417767_314556";
				Playlist.PlaylistExpander expander = pe.withResources(
						this,
						R.array.Audio314556_track_files,
						R.array.Audio314556_track_titles,
						R.array.Audio314556_track_descriptions,
						R.array.Audio314556_track_types
				);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}

		// Set volume control stream to media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);

		// Get current screen rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// 0xffffffff tells applyToolbarColors to take the icon color from the toolbar theme.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses to open the system
	 * write-settings screen. If writing settings is now allowed, the pending ringtone request
	 * continues into the storage permission step. Otherwise the pending request is dropped.
	 */
	@Override protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Returning from settings intent for CanWriteSettings
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestSavePermission(
							pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels a running track info load, drops the service reference and stops the blinking. The
	 * service binding and the receivers are released in onStop.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		// Cancel track info load task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// Stopped, or the blinking current time would keep ticking and hold this activity.
		blinkHelper.stop();
	}

	/**
	 * Dialog 2 shows track info, and its fields are filled in onPrepareDialog. Dialog 3 is an
	 * indeterminate progress dialog shown while track info loads, and preparing it is what starts
	 * the load.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// Get the View from xml so that we can access the
				// controls inside of it
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// the text views and the scroll view inside it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// Create the dialog with listeners that clear the showing flag
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Both ways of dismissing the dialog clear showingTrackInfo, so a
							// later recreation does not reopen it.
							@Override public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				// "Getting Track Info" progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				// With message
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Indeterminate progress bar
				progressDialog.setIndeterminate(true);
				// Cancel on click outside or back button
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog stops the loader and forgets the pending
					// item, so no result will open the info dialog. removeDialog discards the
					// dialog, so it is built fresh next time.
					@Override public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;
							removeDialog(3);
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
	 * Share is shown as an always-visible action when showShareAction is set. The refresh item
	 * survives only when needRefreshAction is true. Its reference is kept so showRefreshIcon and
	 * hideRefreshIcon can act on it, and a progress request made before the menu existed is
	 * replayed here.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate activity options menu
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Set visibility of share menu item
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Need refresh action?
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshIcon();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Parent call
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The shuffle items fall through to the superclass after changing the mode. The repeat items
	 * return true only when a playlist exists.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// "Go to current track" button
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.shuffle_mode_off:
				// "Shuffle mode: Off" button
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				// "Shuffle mode: On" button
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// "Repeat mode: Off" button
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				// "Repeat mode: Single" button
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				// "Repeat mode: All" button
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			// Stopping is delegated to the service through the intent for its stop action.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			// Share text is chosen in this order: the service's now-playing text followed by the
			// URL of a web-link item, then a description of the playlist's current track, then a
			// line naming the app. For example, a prepared service playing title T from web link U
			// gives the listening_to text for T, a space, and U.
			case R.id.share:
				// Share dialog is triggered here
				String shareTrackInfo = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareTrackInfo = getString(R.string.listening_to, title);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.showsUrl()) {
						if (shareTrackInfo.length() > 0) {
							shareTrackInfo += " ";
						}
						shareTrackInfo += playingItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareTrackInfo = describeTrack(playlist.getCurrentItem());
				}
				// Use default text if track information is not available
				if (shareTrackInfo.length() == 0) {
					shareTrackInfo = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(
						Intent.EXTRA_TEXT,
						shareTrackInfo
				);
				startActivity(sendIntent);
				return true;
			// The list position is stored before re-expanding, so refreshAdapter can scroll back
			// to it when the expanded playlist arrives.
			case R.id.refresh:
				// Save current playlist position and refresh from file resources
				savePlaylistPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				return true;
			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position and the current track are written to preferences every time the screen
	 * leaves the foreground.
	 */
	@Override protected void onPause() {
		// Update last index on currently visible track
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is about to be shown, so the info dialog always reflects the
	 * current field values.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Show song info
			if (showingTrackInfo && trackInfoView != null) {
				// Fill in title
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or null title falls back to the track_has_no_title string, so the
					// dialog never opens without a title.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Fill in artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				// Each optional section (artist, album, year, stream data, description) has a
				// heading, a divider line and a text view. All three are shown together when the
				// field is non-empty and hidden together otherwise.
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				// Fill in album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				// Fill in year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				// Fill in Shoutcast data
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				// Fill in description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Scroll to restored Y position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted rather than applied at once, so it runs after
							// this preparation has set the new description text. It restores the
							// offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Progress dialog for getting track info
			// Get track info
			final AudioItem item = pendingTrackInfoItem;
			// Each loader reports back through loadListener, which calls showTrackInfoDialog. A
			// missing item means there is nothing to load.
			if (item != null) {
				// Listener
				final RemoteInfoTask.DownloadCallback loadListener =
						new RemoteInfoTask.DownloadCallback() {
							@Override public void onShoutcastInfoReceived(ShoutcastInfo info) {
								// Show track info dialog
								showTrackInfoDialog(item, info);
							}
						};
				// The file loaders report tags, which this screen does not show.
				final TrackInfoCallback infoCallback =
						new TrackInfoCallback() {
							@Override public void onTrackInfo(TrackInfo ignored) {
								showTrackInfoDialog(item, ShoutcastInfo.empty());
							}
						};
				if (item.source.isLiveStream()) {
					// Live streams are queried for stream metadata unless their URL equals
					// lastBadHtml. In that case the dialog opens at once with empty metadata.
					if (isNewLastBadHtml(item.url)) {
						// Create a stream track info task
						pendingTrackInfoItem = item;
						RemoteInfoTask task = new RemoteInfoTask(loadListener);
						trackInfoTask = task;
						task.execute(item.url);
					} else {
						// Show track info dialog without getting web data
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					// Bundled assets are read through a file descriptor. The path is prefixed with
					// the playlist's audio folder when one is set, so folder a and uri t.mp3 give
					// a/t.mp3.
					if (item.isAsset()) {
						// Create a local track info task
						AssetInfoTask task = new AssetInfoTask(infoCallback);
						trackInfoTask = task;
						try {
							String assetFilePath = item.url;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetFilePath = audioFolder + "/" + assetFilePath;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetFilePath);
							task.execute(fd);
						} catch (IOException e) {
							// If the asset cannot be opened, the load state is cleared and the
							// progress dialog is removed.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								// The removal is posted so it runs after the current dialog
								// preparation has finished, not from inside it.
								handler.post(new Runnable() {
									@Override public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						// Tracks that are neither streams nor assets are loaded by URI through
						// AudioInfoLoader.
						AudioInfoLoader audioInfoLoader =
								new AudioInfoLoader(infoCallback);
						trackInfoTask = audioInfoLoader;
						audioInfoLoader.execute(item.url);
					}
				}
			} else {
				// With no pending item there is nothing to load, so the progress dialog is removed
				// again by the same posted call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the shuffle and repeat modes stored in preferences, so
	 * the menu shows the same values as the indicator buttons.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Check current setting for shuffle mode
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				// Check current setting for shuffle mode
				int shuffleModeOptionId = R.id.shuffle_mode_on;
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeOptionId = R.id.shuffle_mode_off;
				}
				MenuItem shuffleModeOption =
						subMenu.findItem(shuffleModeOptionId);
				if (shuffleModeOption != null) {
					shuffleModeOption.setChecked(true);
				}
			}
		}
		// Check current setting for repeat mode
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				// Check current setting for repeat mode
				int repeatModeOptionId = R.id.repeat_mode_off;
				switch (loadRepeatMode()) {
					case OFF:
						break;
					case ONE_TRACK:
						repeatModeOptionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeOptionId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeOption =
						subMenu.findItem(repeatModeOptionId);
				if (repeatModeOption != null) {
					repeatModeOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 come from requestSavePermission and map to ringtone, notification
	 * and alarm. pendingTrackIndex holds the track index chosen in the context menu. The
	 * pending pair is cleared whatever the outcome, including denial or an empty result array.
	 */
	@Override public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the user returns from another screen, an expanded playlist is expanded again. A saved
	 * one is reloaded with the same one-day maximum age used in onCreate.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		//
		// Reload or re-expand the playlist when returning to the activity
		//
		if (playlistExpandable) {
			AdHelper.refresh();
			// Get the playlist manager status
			PlaylistStatus status = Audio314556_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000*60*60*24);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets retainingInstance before delegating. onPause clears it again.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog scroll offset is captured only while
	 * the info dialog is showing; otherwise the last stored trackInfoScrollY is written unchanged.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		//
		// Save activity state
		//
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * bindRequested prevents a second bindService call in the gap before onServiceConnected sets
	 * serviceBound. Receivers are created and registered only while null, and onStop unregisters
	 * and nulls them, so every start registers each receiver once.
	 */
	@Override protected void onStart() {
		super.onStart();
		//
		// Bind and start audio service
		//
		// Get the initial player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind audio service
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;

				// Get an intent to start the service
				Intent startIntent = new Intent(
						"net.melvifen.ringtonetitanic123.audio.action.START",
						null, this, AudioService.class);
				startIntent.putExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE", 0);

				// Start and bind service
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Receive broadcasts from service
		if (audioServiceReceiver == null) {
			// Playback broadcasts from AudioService, handled by AudioServiceReceiver.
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

		// Receive broadcasts from SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.melvifen.ringtonetitanic123.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Receive broadcasts from playlist manager
		if (playlistManagerReceiver == null) {
			// Create filter and add actions
			IntentFilter filter = new IntentFilter(
					"net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Set up the controls
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager reports that it is busy. Unbinding also
	 * resets bindRequested so the next onStart binds again. trackTitleView and seekBar are nulled
	 * so they are looked up afresh.
	 */
	@Override protected void onStop() {
		super.onStop();
		//
		// Save the expandable playlist unless
		// the playlist manager is busy
		//
		if (playlistExpandable) {
			if (!Audio314556_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		//
		// Cancel cache sync task
		//
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (bindRequested) {
			// unbind from the service, even if it has not connected yet or has disconnected
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// Hide refresh icon if visible
		hideRefreshIcon();
	}

	/**
	 * A primary color of 0xffffffff is ignored for the control bar background. The dark color is
	 * then passed to applyToolbarColors, where 0xffffffff again means the toolbar theme decides.
	 */
	@Override protected void onToolbarSwatchReady(int primaryColor, int primaryDark) {
		if (primaryColor != 0xffffffff) {
			toolbarColor = primaryColor;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primaryDark);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout. audio_main must contain the music_controls stub and the recycler that
	 * onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		// Set the activity layout
		setContentView(R.layout.audio_main);
	}

	//-----------------------------------------------
	// Implementation of ItemClickListener
	//-----------------------------------------------
	@Override public void onItemClick(int index) {
		// Negative indexes are ignored. A valid tap starts that track through playTrack.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	//-----------------------------------------------
	// Implementation of ContextMenuCreator
	//-----------------------------------------------
	@Override public void createContextMenu(ContextMenu contextMenu, int index) {
		// Each entry's group id names the action and its item id carries the list index, which
		// onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification
		// sound, 3 alarm sound and 4 share. An invalid index adds no entries.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6,
						index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that report telephony.
			if (showRingtoneMenu && hasTelephony()) {
				contextMenu.add(1,
						index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				contextMenu.add(2,
						index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				contextMenu.add(3,
						index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				contextMenu.add(4,
						index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//-----------------------------------------------
	// Analytics
	//-----------------------------------------------
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio314556_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() { return false; }

	/**
	 * Parent navigation is offered only with the material theme.
	 */
	@Override protected boolean isParentReachable() {
		return sThemeHelper.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() { return true; }

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	// Custom Methods for the Application State
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	//-----------------------------------------------
	// Set text views
	//-----------------------------------------------
	private void setCurrentTimeText(String timeString) {
		// The text setters look their view up lazily and cache it. onStop and playTrack null some
		// of these caches so the views are looked up again.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives recreation and can
	 * be compared with no_track in AudioServiceReceiver.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	//-----------------------------------------------
	// Play track from the specified index
	//-----------------------------------------------
	private void playTrack(int index) {
		// Update current position
		if (playlist != null) {
			// Selects the index in the playlist, hands the playlist to the service and sends a
			// play intent with TRACK_INDEX. Nothing is sent without a service or when the adapter
			// has no item at that index.
			playlist.setCurrentIndex(index);
		}

		// Get current track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			// Send play intent to audio service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoplay(false);

			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("net.melvifen.ringtonetitanic123.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes updateSeekBar, which sets the title only when
			// that cache is null, show the service's now-playing text.
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind, so onServiceConnected can
			// refresh the controls.
			if (!serviceBound) {
				// Bind service
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	//-----------------------------------------------
	// Analytics
	//-----------------------------------------------
	private static String getAnalyticsEventName() {
		// Lowercases the name, so Audio_event becomes audio_event.
		String eventName = "Audio" + "_event";
		return eventName.toLowerCase();
	}

	//-----------------------------------------------
	// Describe track
	//-----------------------------------------------
	private String describeTrack(AudioItem item) {
		// Builds share text as title (artist, album, year), leaving out missing parts and dropping
		// the brackets when all three are missing, then appends the URI of web links. Title T with
		// artist A and year Y gives T (A, Y); title T with only album B gives T (B). An item
		// without a title uses its URI. A non-empty result is wrapped in the listening_to string;
		// an empty one stays empty, so callers fall back to the app name.
		String description = "";
		if (item != null) {
			description = item.title;
			if (description != null && description.length() > 0) {
				// Build track description by appending artist, album and year
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				// Append track URL if present
				if (item.showsUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.url;
				}
			} else {
				// Construct track description using the URL/file path if available
				String trackUrl = item.url;
				if (trackUrl != null && trackUrl.length() > 0) {
					description = item.url;
				} else {
					description = "";
				}
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	//-----------------------------------------------
	// Get type name - for Toast messages
	//-----------------------------------------------
	private String getRingtoneTypeName(int type) {
		// Maps a RingtoneManager type to its display name for messages. Any other value throws
		// IllegalArgumentException, so callers must pass one of the three types.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	//-----------------------------------------------
	// Has telephony
	//-----------------------------------------------
	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as telephony being present. Only PHONE_TYPE_NONE
		// counts as absent, which hides the ringtone menu entry and blocks setting a ringtone.
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			// Unknown, assume it has telephony capability
			return true;
		} else {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				// Device has no telephony capability
				return false;
			} else {
				// Device has telephony capability
				return true;
			}
		}
	}

	//-----------------------------------------------
	// Set as Ringtone
	//-----------------------------------------------
	private void setAsRingtone(int index, int type) {
		// First check if external storage is mounted
		String extStoreState = Environment.getExternalStorageState();
		// Checks in order that external storage is mounted, that a playlist exists, that the index
		// selects an item, that the item is not a live stream, and that a ringtone is set only on
		// a device with telephony. When all pass, SetRingtoneService receives the item, the
		// playlist's audio folder and the type. Every failure shows a toast instead.
		if (Environment.MEDIA_MOUNTED.equals(extStoreState)) {
			if (playlist != null) {
				// Get the selected track
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Check that it is not a streaming
					// source since these cannot be used as ringtone
					if (item.source.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Set ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	//-----------------------------------------------
	// Apply colors
	//-----------------------------------------------
	private void applyToolbarColors(int shadeColor) {
		// Icon color from the toolbar theme unless a shade color is given
		if (shadeColor == 0xffffffff) {
			// iconColor comes from the toolbar theme when shadeColor is 0xffffffff and a theme is
			// set. Otherwise it is shadeColor itself. With no theme and the default shade, the
			// previous iconColor is kept.
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyledTheme(this, theme));
			}
		} else {
			iconColor = shadeColor;
		}
		// Check if a toolbar theme is applied
		tintColor = iconColor;
		// tintColor starts as iconColor and is replaced by the theme's tint derived from iconColor
		// when a toolbar theme is applied.
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyledTheme(this, theme), iconColor);
		}
		// ---- Player ----
		ImageView playImageView = findViewById(R.id.play);
		// Play, pause, previous, next and the labels use iconColor. The shuffle and repeat
		// indicators use tintColor, which their update methods treat as the off look.
		if (playImageView != null) {
			playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(iconColor);
		}
		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(iconColor);
		}
		ImageView prevImageView = findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(iconColor);
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	// Utility Methods
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	private boolean canWriteSettings() {
		// Before Android M no special permission is needed to write system settings, so the result
		// is always true there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
				true : Settings.System.canWrite(this);
	}

	//-----------------------------------------------
	// Is service playing playlist
	//-----------------------------------------------
	private boolean isServicePlayingPlaylist() {
		// True only when a service is present and its playlist has the same source as the
		// activity's. Most receivers and controls act only in that case.
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml. A null URL gives false.
	 */
	private boolean isNewLastBadHtml(String newHtml) {
		if (newHtml != null) {
			// Check if the URL matches the current failed URL
			if (! newHtml.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	//-----------------------------------------------
	// Check if a cached copy of the track exists
	//-----------------------------------------------
	private boolean isFileCached(String uri) {
		// True when the cache service is present, the uri is non-empty and a file exists at the
		// cache path the service maps that uri to.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	//-----------------------------------------------
	// Show toast
	//-----------------------------------------------
	private void showToast(String message) {
		// Reuses a single Toast so that rapid messages replace the visible text instead of
		// queueing. Null and empty messages are skipped.
		if (message != null && message.length() > 0) {
			// Show Toast using one toast object
			// So that we don't queue messages
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	//-----------------------------------------------
	// Expand playlist
	//-----------------------------------------------
	private void expandPlaylist() {
		//
		// Start PlaylistManager to expand playlist
		//
		// Build intent
		Intent eIntent = new Intent(
				"net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio314556_PlaylistManager.class);
		// Expander information
		Playlist.PlaylistExpander pe =
				new Playlist.PlaylistExpander(this);
		// Gives Audio314556_PlaylistManager an expander with this screen's playlist name, modes
		// and class, then starts its EXPAND action with the resource array ids and the file name.
		// The manager is asked to save after expanding and answers with PLAYLIST_EXPANDED or
		// ERROR. The expander is set before the intent is sent.
		pe.key = "Audio314556/playlist_794984_417767_314556";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = loadShuffleMode();
		pe.repeatMode = loadRepeatMode();
		pe.activityClassName = this.getClass().getName();
		// Set the expander
		Audio314556_PlaylistManager.setCurrentPlaylist(pe.build());
		// Expand playlist
		eIntent.putExtra(
				"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio314556_track_files
		);
		eIntent.putExtra(
				"net.melvifen.ringtonetitanic123.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio314556_track_titles
		);
		eIntent.putExtra(
				"net.melvifen.ringtonetitanic123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio314556_track_descriptions
		);
		eIntent.putExtra(
				"net.melvifen.ringtonetitanic123.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio314556_track_types
		);
		eIntent.putExtra(
				"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", "Audio314556_playlist.json");
		eIntent.putExtra(
				"net.melvifen.ringtonetitanic123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Start service
		startService(eIntent);
		// Show refresh icon
		showRefreshIcon();
	}

	//-----------------------------------------------
	// Refresh playlist adapter
	//-----------------------------------------------
	private void refreshAdapter() {
		// Creates the adapter on first use or points the existing one at the current playlist,
		// then scrolls to the list index saved by savePlaylistPosition (0 if none). On a fresh
		// start it plays track 0 when the service is stopped, or is paused on a different
		// playlist. A paused track from this playlist is therefore not restarted.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this, this, this,
								playlist, R.layout.audio_list_row_audio314556)
				);
			} else {
				PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Scroll to the saved list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int savedListIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedListIndex);
				}
			}
			// Start playing the first track on a fresh start
			// if the service is stopped, or paused on another playlist
			if (needsPlaylistLoad && playlist != null && audioService != null) {
				boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistLoaded)) {
					playTrack(0);
				}
				needsPlaylistLoad = false;
			}
		}
	}

	//-----------------------------------------------
	// Load saved repeat mode
	//-----------------------------------------------
	private Playlist.RepeatMode loadRepeatMode() {
		// Reads REPEAT_MODE from preferences, defaulting to OFF. The stored string must be the
		// name of an enum constant, or valueOf throws. The playlist, then the service, then OFF
		// are consulted only when no preferences object is returned.
		Playlist.RepeatMode mode = null;
		// Read saved repeat mode
		SharedPreferences settings = getSharedPreferences(
				"net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String repeatModeString = settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		// Get repeat mode from playlist or service
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	//-----------------------------------------------
	// Load saved shuffle mode
	//-----------------------------------------------
	private Playlist.ShuffleMode loadShuffleMode() {
		// Reads PLAYLIST_MODE from preferences, defaulting to SEQUENTIAL. The stored string must
		// be the name of an enum constant, or valueOf throws. The playlist, then the service, then
		// SEQUENTIAL apply only when no preferences object is returned.
		Playlist.ShuffleMode mode = null;
		// Read saved shuffle mode
		SharedPreferences settings = getSharedPreferences(
				"net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String shuffleModeString = settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		// Get shuffle mode from playlist or service
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	//-----------------------------------------------
	// Save playlist position
	//-----------------------------------------------
	private void savePlaylistPosition() {
		// Stores the first fully visible row, saving -1 (nothing fully visible) as 0, plus the
		// playlist's player state and current track index. commit writes synchronously before
		// returning.
		if (layoutManager != null) {
			int savedVisibleListIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// If savedListIndex is -1
			// Then nothing is completely visible
			// But we still want to save a valid value
			if (savedVisibleListIndex == -1) {
				savedVisibleListIndex = 0;
			}
			// Save the last list index
			SharedPreferences savePrefs = getPreferences(MODE_PRIVATE);
			if (savePrefs != null) {
				SharedPreferences.Editor editor = savePrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", savedVisibleListIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	//-----------------------------------------------
	// Save playlist
	//-----------------------------------------------
	private void savePlaylist() {
		//
		// Start PlaylistManager service
		// And save the playlist
		//
		Intent saveIntent = new Intent(
				"net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.action.SAVE",
				null, this, Audio314556_PlaylistManager.class);
		// Hands the current playlist to the manager and asks it to write the JSON file. The
		// manager answers with PLAYLIST_SAVED, which the receiver ignores.
		saveIntent.putExtra(
				"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", "Audio314556_playlist.json");
		Audio314556_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	//-----------------------------------------------
	// Start playlist load
	//-----------------------------------------------
	private void startPlaylistLoad(long maxLoadAge) {
		// Load saved playlist
		Intent loadIntent = new Intent(
				"net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.action.LOAD",
				null, this, Audio314556_PlaylistManager.class);
		// Asks the manager to load the saved JSON playlist, passing maxLoadAge in milliseconds. It
		// answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist.
		loadIntent.putExtra(
				"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", "Audio314556_playlist.json");
		loadIntent.putExtra(
				"net.melvifen.ringtonetitanic123.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
		startService(loadIntent);
	}

	//-----------------------------------------------
	// Start progress if refresh icon present
	//-----------------------------------------------
	private void showRefreshIcon() {
		// Acts on the refresh item if the options menu has been built. Otherwise it sets
		// startProgressWhenReady, so onCreateOptionsMenu repeats the call once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	//-----------------------------------------------
	// Hide refresh icon
	//-----------------------------------------------
	private void hideRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// The deferred request is always cleared, so a later menu build does not start progress
		// again.
		startProgressWhenReady = false;
	}

	//-----------------------------------------------
	// Update seek bar
	//-----------------------------------------------
	private void updateSeekBar() {
		// The seek bar is looked up each time because onStop nulls it. The bar is enabled only
		// while the service plays this playlist. When prepared, its maximum is the duration and
		// its progress the current position, with -1 labelled 0:00, and progressRunnable is
		// scheduled one second later while playing. User drags seek the service and move the time
		// label.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int seekLimit = audioService.getDuration();
					seekBar.setMax(seekLimit);
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitleText(title);
					}
					int seekLoc = audioService.getPosition();
					if (seekLoc != -1) {
						seekBar.setProgress(seekLoc);
						setCurrentTimeText(TimeFormatter.format(seekLoc));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					seekLimit = audioService.getDuration();
					if (seekLimit != -1) {
						setTotalTimeText(TimeFormatter.format(seekLimit));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(
									SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										// The service is seeked only while it still plays this
										// playlist. The label follows the drag either way.
										if (isServicePlayingPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTimeText(
												TimeFormatter.format(progress));
									}
								}
							}

							@Override public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override public void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	//---------------------------------------------
	// Update play/pause buttons
	//---------------------------------------------
	private void updatePlayPauseButtons(boolean playing) {
		//
		// Only show as playing if the service
		// is playing this playlist
		//
		playing = playing && isServicePlayingPlaylist();
		//
		// Update play button
		//
		if (playButton == null) {
			// Exactly one of play and pause is shown. Pause appears only when playing is true and
			// the service plays this playlist.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		//
		// Update pause button
		//
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	//---------------------------------------------
	// Update shuffle indicator
	//---------------------------------------------
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current icon and draws it in iconColor. Every other mode sets the
		// shuffle icon in tintColor, the off look.
		ImageButton shuffleIndicatorImageView = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorImageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicatorImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicatorImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicatorImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	//---------------------------------------------
	// Update repeat indicator
	//---------------------------------------------
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the repeat icon in tintColor. ONE_TRACK shows the repeat-one icon and
		// ALL_TRACKS the repeat icon, both in iconColor.
		ImageView repeatIndicatorImageView = findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImageView != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicatorImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicatorImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicatorImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicatorImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicatorImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	//---------------------------------------------
	// Set repeat mode
	//---------------------------------------------
	private void setRepeatMode(Playlist.RepeatMode mode,
							   String toastMessage) {
		// Set repeat mode in service
		if (audioService != null) {
			// Applies the mode to the service, the activity's playlist and the indicator, then
			// stores it under REPEAT_MODE, where loadRepeatMode reads it. A non-empty toastMessage
			// is shown last.
			audioService.setRepeatMode(mode);
		}
		// Update playlist repeat mode
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Update repeat indicator
		updateRepeatIndicator(mode);
		// Save repeat mode in preferences
		SharedPreferences sharedpreferences =
				getSharedPreferences("net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor =
					sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Display toast message if specified
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	//---------------------------------------------
	// Set shuffle mode
	//---------------------------------------------
	private void setShuffleMode(Playlist.ShuffleMode mode,
								String toastMessage) {
		// Update playlist shuffle mode
		if (playlist != null) {
			// Sets the mode on the activity's playlist and shuffles it when shuffling is turned
			// on. The mode is then mirrored into the service playlist and stored under
			// PLAYLIST_MODE.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Update shuffle mode in service playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled only when its order differs from the activity's.
			// When both are the same object, it was shuffled just above and keeps that order.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		// Update shuffle indicator
		updateShuffleIndicator(mode);
		// Save shuffle mode in preferences
		SharedPreferences sharedpreferences =
				getSharedPreferences("net.melvifen.ringtonetitanic123.AudioActivity", MODE_PRIVATE);
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor =
					sharedpreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Display toast message if specified
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	//---------------------------------------------
	// Hand a new playlist to the service,
	// keeping the current track where possible
	//---------------------------------------------
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. When the service holds a different playlist object,
		// that playlist must share newPlaylist's source or the method returns without handing
		// anything over. The current track is carried over, and the player state is copied from
		// the service.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkConsistency();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					// Keep the index if the current item is located there
					// Otherwise try to find the current track in the new playlist
					int index = currentPlaylist.getCurrentIndex();
					// The old index is kept if it still names the service's current item.
					// Otherwise the item is searched for in newPlaylist by identity, then by URI.
					// For example, if the playing item sits at 5 in the new list, indexOf returns
					// 5 and it becomes current. If nothing is found, the index is -1, and when
					// isValidIndex rejects it the new list's index is left unchanged.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							index = newPlaylist.indexOf(currentServiceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentServiceItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	// Permissions
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	//-----------------------------------------------
	// Save ringtone
	//-----------------------------------------------
	private void requestSavePermission(int requestCode, int trackIndex) {
		// Save request and track info
		pendingPermissionRequest = requestCode;
		// Stores the request code (1 ringtone, 2 notification, 3 alarm) and the track index as
		// pending. It then acts at once if storage write permission is held, shows a rationale
		// dialog whose positive button requests it, or requests it directly.
		// onRequestPermissionsResult finishes a request that goes to the system.
		pendingTrackIndex = trackIndex;
		// Check for WRITE_EXTERNAL_STORAGE permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			//
			// WRITE_EXTERNAL_STORAGE permission was granted
			//
			switch(requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request was handled here with no result callback to come, so the pending pair is
			// cleared now.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		} else {
			//
			// Permission has not been granted
			//
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//
				// Provide an additional rationale to the user.
				//
				showConfirmDialog(getString(R.string.file_save_permission_request),
						// Request permission if the user accepts the dialog
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code is passed on, so
										// onRequestPermissionsResult can map it to the right
										// ringtone type.
										ActivityCompat.requestPermissions(Audio314556.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				//
				// WRITE_EXTERNAL_STORAGE permission has not been granted yet. Request it directly.
				//
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
	}

	//-----------------------------------------------
	// Request write settings permission
	//-----------------------------------------------
	private void requestWriteSettingsPermission(
			final int requestCode, final int trackIndex) {
		// Save request and track info
		pendingPermissionRequest = requestCode;
		// Stores the pending request, then asks the user to open the system write-settings screen
		// for this package. Declining or cancelling clears the pending pair.
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				// Open the write settings screen if the user accepts the dialog
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.melvifen.ringtonetitanic123"));
								// Request code 50 is matched in onActivityResult, which resumes
								// the pending request from there.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	//-----------------------------------------------
	// Show confirm dialog
	//-----------------------------------------------
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Builds and shows a message dialog. The callers' click listeners branch on
		// BUTTON_POSITIVE and BUTTON_NEGATIVE, and their cancel listeners clear the pending
		// request.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	//-----------------------------------------------
	// Fill in track info
	//-----------------------------------------------
	private void showTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
		// With real metadata, a non-empty song title is added after a blank line below the item
		// title. The stream text lists, one per line, online or offline status (nonzero
		// streamStatus means online), current and unique listeners, peak, maximum and bitrate.
		// Null or empty metadata leaves only the item title. Artist, album and year are always
		// cleared, and the description comes from the item.
		if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getStreamName().length() > 0) {
				trackInfoTitle = item.title + lineSeparator +
						lineSeparator + trackInfo.getStreamName();
			} else {
				trackInfoTitle = item.title;
			}
			// Fill in Shoutcast data
			trackInfoShoutcast =
					((trackInfo.online != 0) ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline))
							+ lineSeparator +
							getString(R.string.metadata_current_listeners,
									trackInfo.currentListeners, trackInfo.uniqueListeners)
							+ lineSeparator +
							getString(R.string.metadata_peak_listeners,
									trackInfo.peakListeners)
							+ lineSeparator +
							getString(R.string.metadata_max_listeners,
									trackInfo.maxListeners)
							+ lineSeparator +
							getString(R.string.metadata_bitrate,
									trackInfo.bitrate);
		} else {
			// Fill with default information
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Reset other parts not handled by Shoutcast
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// Fill in description
		trackInfoDescription = item.description;
	}

	//-----------------------------------------------
	// Show track info dialog
	//-----------------------------------------------
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		// Called through the loaders' listener. Task state is cleared at once, while the dialog
		// work is posted to the main-thread handler. That work removes the progress dialog, fills
		// the fields, resets the scroll to the top and shows dialog 2.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					showTrackInfo(item, info);
					// Reset scrolling position and show dialog
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewLastBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.melvifen.ringtonetitanic123.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from Audio314556_PlaylistManager. LOADED and EXPANDED swap in the manager's
	 * playlist while keeping the stored shuffle and repeat modes, and hide the refresh progress.
	 * NOT_LOADED falls back to expanding from resources, ERROR_EXPANDING hides the refresh
	 * progress, and SAVED needs nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the service has no playlist or the same playlist
				boolean playlistLoaded = false;
				// Checked against the old playlist before it is replaced. It is true when the
				// service has no playlist or plays one from the same source, and in that case the
				// new playlist is handed to the service below.
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist))) {
					playlistLoaded = true;
				}
				// Save shuffle and repeat modes
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Use new playlist
				Playlist newPlaylist = Audio314556_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Update UI to new playlist
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded playlist, now carrying the current modes, is handed back to the
					// manager to be saved.
					savePlaylist();
					if (playlistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Update
					updateSeekBar();
					// Blinking resumes when the service is paused on this playlist, as in
					// onServiceConnected.
					if (audioService != null &&
							isServicePlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
				// Loading has finished, so the progress shown in onCreate for a running load is
				// stopped.
				hideRefreshIcon();
			} else if ("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt by expanding the resource list.
				expandPlaylist();
			} else if ("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if the service has no playlist or the same playlist
				boolean playlistLoaded = false;
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist))) {
					playlistLoaded = true;
				}
				// Save shuffle and repeat modes
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Use new playlist
				Playlist newPlaylist = Audio314556_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Update UI to new playlist
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (playlistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion has finished, so the progress started by expandPlaylist is stopped.
				hideRefreshIcon();
			} else if ("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignore event
			} else if ("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs
				// handling here.
				String playlistStatusString =
						intent.getStringExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Hide refresh icon
							hideRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	//---------------------------------------------------------------------------------
	// Synchronizes the cache state of the playlist items with the preferences
	// and the player state
	//---------------------------------------------------------------------------------
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio314556 activity;

		/**
		 * Reconciles the cache entries of the playlist's items with the settings and the player,
		 * off the main thread. Entries whose files are no longer kept are marked uncached, and
		 * queued items are downloaded when that setting is on. Stale PLAYING or STREAMING states
		 * become STOPPED, and the service's current item gets PLAYING, STREAMING or PAUSED. It
		 * returns whether anything changed.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCachedTracks = CachePrefs.isStorageAvailable();
				boolean downloadCachedTracks = CachePrefs.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, no item should match, so the empty
					// item is compared against instead.
					AudioItem itemToPlay = playlistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled, which onStop does.
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isPlayingItem = item.isSameAs(itemToPlay);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(uri);
								// A cached entry stays cached only when tracks are kept and its
								// file exists. Otherwise it is marked uncached.
								if (cacheItem.downloaded && !(keepCachedTracks && activity.isFileCached(uri))) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items are downloaded without autoplay. Live streams and
								// non-cacheable items never are.
								if (downloadCachedTracks && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.downloadItem(item.url, false, false);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) &&
										(!playlistLoaded || !isPlayingItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Done after the stale-state check, so the playing item always ends in
							// its current playback state.
							if (playlistLoaded && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached flags are reconciled.
					int listSize = activity.playlist.size();
					changed = false;
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.containsItem(uri) &&
									activity.audioCacheService.getItem(uri).downloaded &&
									!(keepCachedTracks && activity.isFileCached(uri))) {
								activity.audioCacheService.setItemDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//-----------------------------------------------------------------------
	// Broadcast Receiver - Handle state of audio playback
	//-----------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors service broadcasts into the controls, ignoring them unless the service plays
		 * this playlist. After any state change the list is redrawn, so row state follows
		 * playback.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only handle broadcasts while the service plays this playlist
			if (isServicePlayingPlaylist()) {
				if ("net.melvifen.ringtonetitanic123.broadcast.STATE_CHANGED".equals(action)) {
					// Event for state change
					String stateString = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.STATE");
					intent.getIntExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// Preparing shows the last title, shows pause early, stops blinking with
						// the label left visible, and resets position and time to zero.
						case Preparing:
							// Show last title
							if (audioService != null) {
								setTrackTitleText(
										audioService.getNowPlayingText()
								);
							}
							// Set up the controls
							updatePlayPauseButtons(true);
							// Stop blinking
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Playing refreshes duration, position and title through updateSeekBar,
						// which also restarts progressRunnable.
						case Playing:
							// Set up the controls
							updateSeekBar();

							updatePlayPauseButtons(true);
							// Stop blinking
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// A pause makes the time label blink until playback resumes or stops.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();  // Start blinking
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							// Stop blinking
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Clear the title unless it is the "no track" text
							if (statusText != null && (!statusText.equals(
									getString(R.string.no_track)))) {
								// Stopping clears the title unless it already shows the no_track
								// text.
								setTrackTitleText("");
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.melvifen.ringtonetitanic123.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekLoc = intent.getIntExtra("net.melvifen.ringtonetitanic123.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekLoc);
						setCurrentTimeText(TimeFormatter.format(seekLoc));
					}
				} else if ("net.melvifen.ringtonetitanic123.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Other text is blanked while the service is
					// stopped, unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						AudioService.PlaybackState state = AudioService.PlaybackState.Playing;
						if (audioService != null) {
							state = audioService.getPlaybackState();
						}
						// Ignore the now playing text while stopped
						if (state == AudioService.PlaybackState.Stopped &&
								(statusText != null) && (!statusText.equals(
										getString(R.string.no_track)))) {
							nowPlayingText = "";
						}
					}

					setTrackTitleText(nowPlayingText);
				} else if ("net.melvifen.ringtonetitanic123.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("net.melvifen.ringtonetitanic123.broadcast.ERROR".equals(action)) {
					//
					// Handle general error
					//
					String errorMessage = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	// Cache Service Receiver
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	//---------------------------------------------------------------------------------
	// Handle play/pause/stop/previous/next
	//---------------------------------------------------------------------------------
	@Override public void onClick(View view) {
		// Play hands the playlist to the service and starts at its current index (0 without a
		// playlist). Pause and stop go straight to the service. Previous and next go through the
		// service when it plays this playlist; otherwise they only move the playlist's current
		// index and redraw the list, without starting playback.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// First update the playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null, Audio314556.this, audioService.getClass());
					playIntent.putExtra("net.melvifen.ringtonetitanic123.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.melvifen.ringtonetitanic123.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null, Audio314556.this, audioService.getClass())
					);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null, Audio314556.this, audioService.getClass())
					);
				}
			} else if (viewId == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					// Let the service play the previous track
					Intent prevIntent = new Intent(
							audioService.getPrevAction(),
							null, Audio314556.this, audioService.getClass());
					startService(prevIntent);
				} else {
					// Move to previous track
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					// Let the service play the next track
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null, Audio314556.this, audioService.getClass());
					startService(nextIntent);
				} else {
					// Move to next track
					if (playlist != null) {
						playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// First load shuffle mode and then save the next mode
				Playlist.ShuffleMode mode = loadShuffleMode();
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
				// the new mode.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Change to shuffle
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					// Change to sequential
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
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

	//---------------------------------------------------------------------------------
	// Handle context menu
	//---------------------------------------------------------------------------------
	@Override public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the list index set in createContextMenu, and the group id picks the
		// action. Groups 1 to 3 first need the write-settings permission on Android M and later,
		// then storage permission, before setAsRingtone runs. Handled groups return true even when
		// a flag or null check skips the action. Unknown groups and an item id of -1 go to the
		// superclass.
		boolean consumed;
		int listIndex = menuItem.getItemId();
		if (listIndex != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					// Ringtone
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestSavePermission(1, listIndex);
						} else {
							requestWriteSettingsPermission(1, listIndex);
						}
					}
					break;
				case 2:
					// Notification sound
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestSavePermission(2, listIndex);
						} else {
							requestWriteSettingsPermission(2, listIndex);
						}
					}
					break;
				case 3:
					// Alarm sound
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestSavePermission(3, listIndex);
						} else {
							requestWriteSettingsPermission(3, listIndex);
						}
					}
					break;
				case 4:
					// Share
					if (showShareMenu) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(listIndex);
							if (item != null) {
								String trackDescription = describeTrack(item);
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameIndex));
								}
								// Build intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Track info is loaded by showing progress dialog 3, whose preparation starts the
				// loader for pendingTrackInfoItem.
				case 6:
					// Track info
					if (playlist != null) {
						final AudioItem item = playlist.getItem(listIndex);
						if (item != null) {
							item.source.isLiveStream();
							pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				// Downloads go through the bound cache service or, when it is not bound, through a
				// DOWNLOAD intent to AudioCacheService. Group 11 plays after downloading and group
				// 12 does not. Live streams and non-cacheable items are skipped.
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(listIndex);
						if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(
										item.url, false, true);
							} else {
								// Start the cache service with a download request
								Intent cacheIntent
										= new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI", item.url);
								cacheIntent.putExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download only
					if (playlist != null) {
						AudioItem item = playlist.getItem(listIndex);
						if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(
										item.url, false, false);
							} else {
								// Start the cache service with a download request
								Intent cacheIntent
										= new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(
										"net.melvifen.ringtonetitanic123.extra.FROM_URI", item.url);
								cacheIntent.putExtra(
										"net.melvifen.ringtonetitanic123.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13:
					// Delete local file
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(listIndex);
						if (item != null) {
							audioCacheService.cancelDownload(item.url);
						}
					}
					break;
				case 14:
					playTrack(listIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(listIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only when the service plays this playlist and the chosen
				// row is its current track.
				case 16:
					// Pause the current track
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(listIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoplay(false);
						startService(
								new Intent(audioService.getPauseAction(),
										null, Audio314556.this, audioService.getClass())
						);
					}
					break;
				case 17:
					// Stop the current track
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(listIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoplay(false);
						startService(
								new Intent(audioService.getStopAction(),
										null, Audio314556.this, audioService.getClass())
						);
					}
					break;
				// Rewind seeks to 0 when the row is the service's current track, and it also
				// resets the cached position. Otherwise only the cached position is reset, which
				// needs the cache service. The list is redrawn when either happened.
				case 18:
					// Rewind the track
					if (audioService != null && playlist != null) {
						boolean listUpdated;
						if (playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(listIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUrl(listIndex), 0);
							}
							listUpdated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(listIndex), 0);
							listUpdated = true;
						} else {
							listUpdated = false;
						}
						// Update display if necessary
						if (listUpdated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletion goes through the cache service or, without it, through a DELETE intent
				// to AudioCacheService.
				case 19:
					// Delete file
					if (playlist != null) {
						AudioItem item = playlist.getItem(listIndex);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.url);
							} else {
								// Start the cache service with a delete request
								Intent cacheIntent
										= new Intent("net.melvifen.ringtonetitanic123.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI", item.url);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}

			consumed = true;
		} else {
			consumed = super.onContextItemSelected(menuItem);
		}

		return consumed;
	}
}
