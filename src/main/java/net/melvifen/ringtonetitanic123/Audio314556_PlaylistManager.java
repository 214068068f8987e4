/*
 * Runs playlist jobs one at a time on a background worker: loading a stored playlist, expanding
 * the current one from string-array resources, and saving it to file storage. Each job writes its
 * progress to a volatile field and to shared preferences, so other components can read it through
 * the static status queries. The result is announced by broadcast, and a playlist that is loaded
 * or expanded successfully becomes the static current playlist. A cancel request is handled in
 * onStartCommand on the main thread, while the worker checks the cancel flags after loading or
 * expanding.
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

public class Audio314556_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance and is shared with every caller in the process.
	 * It is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread. setStatus keeps the shared preferences copy in step with it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * The running loader and expander are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The name passed to super is used for the worker thread. A no-argument constructor is needed
	 * so the system can create the service.
	 */
	public Audio314556_PlaylistManager() {
		super("Audio314556_PlaylistManager");
	}

	/**
	 * Static method returns the playlist that is currently loaded in the app. If none, then null.
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from persistent storage.
	 *
	 * @param filename The filename of the playlist.
	 * @param maxAgeMs The maximum accepted age of the stored playlist; 0 or less accepts any age.
	 *
	 * @return The loaded playlist, or null if it is missing, stale or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		// Stored in the field before open so that a cancel request arriving mid-read can reach it.
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// The time is taken before open, so age is measured from the start of the request.
				// For example, with maxAgeMs 86400000 and a timestamp saved 90000000 ms earlier,
				// age exceeds the limit and the result is STALE.
				long currentTime = System.currentTimeMillis();
				loader.open(
						this,
						filename
				);
				// If the header read is cancelled, the status stays as the caller set it (LOADING);
				// if it fails, it becomes ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					// A timestamp in the future gives a negative age and also counts as stale, but
					// only when a positive limit is set.
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running service. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()
					)
			);
		}

		return status;
	}

	/**
	 * The extras for filename and playlist id are added only when they are non-null, but the
	 * current status is always sent.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS",
				status.name()
		);
		if (filename != null) {
			broadcastIntent.putExtra(
					"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME",
					filename
			);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"net.melvifen.ringtonetitanic123.PlaylistManager.extra.PLAYLIST_ID",
					playlistId
			);
		}

		sendBroadcast(broadcastIntent);

	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during save all fall through to
	 * ERROR_SAVING and an error broadcast. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
				} else {
					return;
				}

				setStatus(PlaylistStatus.SAVED);

				// Broadcast
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME",
						filename
				);
				sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(
				"net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						status.name()
				);
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService for loading playlists, generating expanded data, and saving expanded data to file storage.
	 *
	 * @param intent	Contains details of the work to be performed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService calls this on its single worker thread for each queued intent in turn, so
		// jobs never overlap.
		if (intent != null) {
			// Load playlist data from file storage
			final String action = intent.getAction();
			if ("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME"
				);
				// If the caller gives no max age, the default of 86400000 ms (24 hours) is used.
				long maxAge = intent.getLongExtra(
						"net.melvifen.ringtonetitanic123.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L // Default: 86400000 = 24 hours
				);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(
							filename,
							maxAge
					);
					// Cancellation is checked after loading because onStartCommand can cancel on
					// the main thread while loadPlaylist runs.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// When null, the NOT_LOADED broadcast carries whatever status loadPlaylist
						// left, such as STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set the static playlist data only when successfully loaded
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(
										"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME",
										filename
								);
								sendBroadcast(broadcastIntent);
							}

						} else {
							// Broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS",
									status.name()
							);
							broadcastIntent.putExtra(
									"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME",
									filename
							);
							sendBroadcast(broadcastIntent);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				// If instructed, expand the loaded playlist, and optionally save with another filename
			} else if ("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.action.EXPAND".equals(action)) {

				// The requested resource ids default to 0 when the intent does not supply them.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expanded = null;

				Playlist playlist = getCurrentPlaylist();
				String baseId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpand = false;

				if (playlist != null) {
					baseId = playlist.id;
					filesResId = intent.getIntExtra(
							"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILES_RES_ID",
							0
					);
					titlesResId = intent.getIntExtra(
							"net.melvifen.ringtonetitanic123.PlaylistManager.extra.TITLES_RES_ID",
							0
					);
					descriptionsResId = intent.getIntExtra(
							"net.melvifen.ringtonetitanic123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
					);
					trackTypesResId = intent.getIntExtra(
							"net.melvifen.ringtonetitanic123.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
					);

					filename = intent.getStringExtra(
							"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME"
					);
					// A null filename passes this test, so saveAfterExpand can still be true. In
					// that case savePlaylist rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(
								"net.melvifen.ringtonetitanic123.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false
						);
					}

					// This check catches a cancel that arrived before expansion started. It
					// returns without changing the current playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources r = getResources();
							if (r != null) {
								expander = new Playlist.PlaylistExpander(
										playlist.id,
										playlist.title
								);
								if (expander != null) {
									// Carry the base playlist's details over to the expanded one
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.language = playlist.language;
									expander.version = playlist.version;
									// Builds the expanded playlist from four parallel string
									// arrays: files, titles, descriptions and track types.
									expanded = expander.expand(
											r.getStringArray(filesResId),
											r.getStringArray(titlesResId),
											r.getStringArray(descriptionsResId),
											r.getStringArray(trackTypesResId)
									).build();
								}
							}
						}
					}
					// The expander is checked again because it may have been cancelled from the
					// main thread while expand ran.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the static playlist data only when successfully expanded
						setCurrentPlaylist(expanded);
						broadcastIntent.putExtra(
								"net.melvifen.ringtonetitanic123.PlaylistManager.extra.PLAYLIST_ID",
								expanded.id
						);
						sendBroadcast(broadcastIntent);

						// The save runs only after the EXPANDED broadcast, and it moves the status
						// on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(
									expanded,
									filename
							);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}

				} else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast has no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				// Save the currently loaded playlist to file storage
			} else if ("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current at the time this intent is handled.
				// savePlaylist reports an error if there is none.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(
								"net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME"
						)
				);

				// Cancel: handled in onStartCommand
			} else if ("net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.action.CANCEL".equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as startService is called, before the intent is
		// queued. That lets it interrupt a job still running on the worker. super then queues the
		// CANCEL intent, which onHandleIntent ignores.
		if (intent != null && "net.melvifen.ringtonetitanic123.Audio314556.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
