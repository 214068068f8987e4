/*
 * Runs playlist work on a background IntentService queue: LOAD, EXPAND and SAVE intents each set a
 * status, run a Playlist loader or expander, and report the outcome in broadcasts that carry the
 * filename, playlist id or status. Each status change goes into a field and is also committed to
 * private shared preferences, so the static status queries can read it from any context. A loaded
 * or expanded playlist is kept in a static field shared across instances, and EXPAND and SAVE work
 * on that field, so a LOAD or EXPAND must have filled it first. A CANCEL intent is acted on in
 * onStartCommand, before it is queued, by flagging the service and cancelling the current loader
 * and expander.
 */
package net.melvifen.ringtonetitanic123;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314552_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of the static accessors; set by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread and replaces these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a CANCEL sets this, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, used in broadcast extras and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio314552_PlaylistManager() {
		super("Audio314552_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. On
	 * cancel no status is set here, so the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the age is measured from the moment of the
				// request.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Both cases return null. onHandleIntent then sees a cancel through
				// loader.isCancelled() and reports CANCELLED_LOADING, and it reports a failure as
				// NOT_LOADED with ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				long playlistAge = now - loader.timestamp;

				// A zero or negative limit turns off the age check. Otherwise a future timestamp
				// (negative age) also counts as stale. With the default limit of 86400000 ms, a
				// file written 25 hours ago has an age of 90000000 and is STALE, so this returns
				// null.
				if ((maxAgeMilliseconds > 0) && (playlistAge < 0L || playlistAge > maxAgeMilliseconds)) {
					// STALE
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// FRESH
					playlist = loader.readPlaylist(this);
					// FRESH is set even if readPlaylist returns null, and the caller then
					// broadcasts NOT_LOADED with FRESH.
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				// NOT_FOUND
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				// ERROR_LOADING
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets any component check progress without a service instance and returns UNKNOWN when no
	 * status has been stored. The stored string must name a PlaylistStatus constant, because
	 * valueOf throws IllegalArgumentException for any other text.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS",  PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	/**
	 * The status extra carries whatever setStatus last stored, so callers set the status before
	 * calling this. A null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio314552_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once. Otherwise the status moves from
	 * SAVING to SAVED and PLAYLIST_SAVED is broadcast, and an IOException gives ERROR_SAVING plus
	 * the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// ERROR_SAVING
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a later onDestroy or CANCEL acts on this saving
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			// ERROR_SAVING
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is left to finish. Otherwise a loader that is still running or
		// pending is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Each action sets its starting status before any work, so the static queries report
			// it while the work runs.
			if ("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME");
				// The default limit is 86400000 ms, which is 24 hours.
				long maxAgeMilliseconds = intent.getLongExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					// ERROR_LOADING
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// The result is reported only if no cancel reached the service, the loader or an
				// expander from an earlier intent. Otherwise CANCELLED_LOADING replaces the status
				// that loadPlaylist set.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
					if (playlist != null) {
						// LOADED
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// NOT_LOADED
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing was loaded, for example
						// STALE or NOT_FOUND.
						broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// CANCELLED_LOADING
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPANDING
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist stored by LOAD or by an earlier EXPAND. With none
				// stored, it ends in ERROR_EXPANDING with no filename or id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistToExpandId = playlistToExpand.id;
					// All four extras must name string-array resources, because each id is passed
					// to getStringArray.
					int filenamesResId = intent.getIntExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILES_RES_ID", 0);
					int namesResId = intent.getIntExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME");
					// A save follows only when the flag is set and the filename is not empty. A
					// null filename still passes here, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						// CANCELLED_EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expand runs, so a CANCEL
							// or onDestroy on the main thread can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filenamesResId);
								String[] namesArray = resources.getStringArray(namesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								// Metadata is copied from the source playlist, and the tracks are
								// built from the four arrays.
								expander.category = playlistToExpand.category;
								expander.version = playlistToExpand.version;
								expander.description = playlistToExpand.description;
								expander.language = playlistToExpand.language;

								expandedPlaylist = expander.expand(filesArray, namesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancel takes priority over a built result, so a cancelled expansion never
					// replaces currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						// CANCELLED_EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
						return;
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						// ERROR_EXPANDING
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				}
				else {
					// ERROR_EXPANDING
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE stores currentPlaylist. If no playlist is held, savePlaylist fails with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This is handled here on the main thread because IntentService runs queued intents
			// one at a time, so a queued CANCEL would only arrive after the running LOAD or EXPAND
			// had finished.
			if ("net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// Stopping the service leads to onDestroy, which again cancels any loader or
				// expander that is still running or pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on, so it is also queued and reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
