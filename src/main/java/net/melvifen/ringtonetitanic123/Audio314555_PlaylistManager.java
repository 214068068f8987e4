/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that other code reads and
 * replaces through getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so other components can poll
 * progress with readStatus and the is... helpers without binding to the service. Outcomes go out
 * as broadcasts (loaded, not loaded, expanded, saved, error) carrying the filename, playlist id or
 * status name as extras. A CANCEL intent is caught in onStartCommand on the main thread, where it
 * sets a flag, cancels the active loader or expander and stops the service; onDestroy also cancels
 * work still pending or running.
 */
package net.melvifen.ringtonetitanic123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314555_PlaylistManager extends IntentService {
	
	/**
	 * Extra keys shared by request intents and result broadcasts; receivers read EXTRA_STATUS,
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID from the broadcasts sent here.
	 */
	static final String 
		EXTRA_MAX_AGE_MILLISECS = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILENAME = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS";
	
	/**
	 * Playlist last loaded from a file or last expanded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Preference file that holds the last status name under PREFS_LAST_STATUS, so readStatus can
	 * report progress from any context.
	 */
	final static String MANAGER_PREFS = "net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager";
	private final static String PREFS_LAST_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; it is checked after a load finishes and before an expand
	 * begins.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio314555_PlaylistManager() {
		super("Audio314555_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Opens the file first, which gives the loader its timestamp, and reads the body only when the
	 * data is young enough. It returns null for stale, missing, failed or cancelled loads. A
	 * cancelled load that has not failed sets no status here, so LOADING from the caller remains.
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAgeMs) {
		Playlist playlist = null;
		
		// 1st load Playlist's fields
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long elapsedMs = currentMillis - loader.timestamp;
					// With the default one-day limit of 86400000 ms, a file stamped 90000000 ms
					// ago is STALE. A limit of zero or less turns the age check off.
					if (playlistMaxAgeMs > 0L && (elapsedMs < 0 || elapsedMs > playlistMaxAgeMs)) {	// Negative ages are treated as stale too.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences managerPrefs = context.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if (managerPrefs != null && managerPrefs.contains(PREFS_LAST_STATUS)) {
			String statusName = managerPrefs.getString(PREFS_LAST_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}
	
	/**
	 * Carries the current status name, so a receiver can tell which failure occurred; the filename
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			statusIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(statusIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. An IOException
	 * from the loader ends the same way, with the filename sent in the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;

					setStatus(PlaylistStatus.SAVED);

					Intent statusIntent = new Intent();
					statusIntent.setAction("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_SAVED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(statusIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * commit() writes synchronously, so once this returns a readStatus call from another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_LAST_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a load or an expand is under way, going by the last status stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() ||  expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When no maximum age is supplied, it defaults to 86400000 ms, which is 24 hours.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading before a cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}				
					else if (playlist != null) {
						if (playlist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;	// Pre-sets the current playlist.
							statusIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							sendBroadcast(statusIntent);
						}
					}
					else {
						Intent statusIntent = new Intent();
						statusIntent.setAction("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						statusIntent.putExtra(EXTRA_STATUS, status.name());
						statusIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						sendBroadcast(statusIntent);
					}
				}
			}
		
			else if ("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, because the static field can be replaced from other code
				// while the expand runs.
				Playlist playlist = currentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.id;					
					// A missing resource id extra reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a filename that is not the empty string; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander is seeded with the source playlist's id, title and
							// metadata, then expanded from four parallel string arrays taken from
							// resources.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.category = playlist.category;
								playlistExpander.language = playlist.language;
								playlistExpander.description = playlist.description;
								playlistExpander.version = playlist.version;
								expandedPlaylist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// Cancellation is tested before the result, since the expander may have been
					// cancelled partway through expand.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	// 'currentPlaylist' could be a different Playlist after expanding.
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {					
							Intent statusIntent = new Intent();
							statusIntent.setAction("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;	// Pre-sets the current playlist.
							statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(statusIntent);
						}
						// The save runs after the EXPANDED broadcast, and its SAVING and SAVED or
						// ERROR_SAVING statuses then replace EXPANDED.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			
			else if ("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist also sets SAVING itself when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if ("net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach work already
		// running in onHandleIntent. The intent still goes to super and later arrives at
		// onHandleIntent as a no-op.
		if (intent != null && "net.melvifen.ringtonetitanic123.Audio314555.PlaylistManager.action.CANCEL".equals(intent.getAction())) {		
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which checks the loader and expander again.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
