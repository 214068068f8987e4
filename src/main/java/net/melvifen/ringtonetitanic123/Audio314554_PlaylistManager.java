/*
 * An IntentService that loads, expands and saves a playlist kept in a static field, and reports
 * each outcome by broadcast. Every step records a PlaylistStatus both in the status field and in
 * private shared preferences, so other components can poll it through readStatus and the is...
 * helpers without holding the service. LOAD reads a file through a PlaylistLoader and rejects it
 * when older than a maximum age. EXPAND builds a new playlist from the current one plus four
 * string-array resources through a PlaylistExpander, and can chain a save. SAVE writes the current
 * playlist. CANCEL is acted on in onStartCommand on the main thread, where it flags the loader and
 * expander the worker thread is using.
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

public class Audio314554_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; only a successful LOAD or EXPAND, or
	 * setCurrentPlaylist, replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL in onStartCommand; nothing here clears it, so every later LOAD and
	 * EXPAND on this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can reach whichever
	 * loader or expander the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio314554_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio314554_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancelled
	 * loader leaves the status as it was; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// With the default 86400000 ms, a file saved 2 hours ago gives 7200000 and reads
				// as FRESH; one saved 30 hours ago, or stamped in the future so the difference is
				// negative, is STALE and not read; maxAge of 0 or less skips the check.
				long timeSinceSaved = now - loader.timestamp;
				if (maxAge <= 0L || (timeSinceSaved >= 0L && timeSinceSaved <= maxAge)) {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Works from any ContextWrapper because it reads the value setStatus writes, giving UNKNOWN
	 * when none has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Callers set the failure status first, so the STATUS extra carries the reason; null filename
	 * or id are simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Status is set to
	 * SAVING before the loader is created, which makes onDestroy leave this write alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
				// Returning here keeps the success path from reaching the error tail; an
				// IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored value is in place before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * These read the stored status rather than the field, so they report the last step any
	 * instance recorded, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus val = readStatus(ctx);
		return (val == PlaylistStatus.LOADING || val == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus val = readStatus(ctx);
		return (val == PlaylistStatus.SAVING || val == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress runs on; the expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME");
				// Default maximum age is 24 hours in milliseconds.
				final long maxAgeMillisecs = intent.getLongExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The load is discarded if any cancel arrived meanwhile, and CANCELLED_LOADING
					// replaces whatever status loadPlaylist set.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							// loaded successfully
							if (newPlaylist != null) {
								// broadcast message indicating the
								// playlist is available
								Intent i = new Intent();
								i.setAction("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful load replaces the shared playlist; every other
								// outcome keeps the previous one.
								currentPlaylist = newPlaylist;
								i.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							// broadcast message indicating the
							// playlist is not available
							Intent i = new Intent();
							i.setAction("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist.
							i.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails before any loader is made.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once, so the expansion works from one consistent source even if the static
				// field changes meanwhile.
				final Playlist src = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (src != null) {
					playlistId = src.id;
					final int filesResId = intent.getIntExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty check, in which case the later
					// savePlaylist call reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));
					// Checked before any resources are read, so a cancel that came before this
					// intent costs no work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					} else if (src != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(src.id, src.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = src.description;
								expander.category = src.category;
								expander.version = src.version;
								expander.language = src.language;
								// The four arrays are handed over together with the source's
								// metadata copied onto the expander, and build produces the new
								// playlist.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before newPlaylist, so a cancel during expand discards even a playlist that
					// was built.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// EXPANDED!
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							// broadcast message indicating the
							// playlist is available
							Intent i = new Intent();
							i.setAction("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(i);
						}
						// The save sets SAVING and then SAVED or ERROR_SAVING, so the stored
						// EXPANDED status does not last.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when there is no current playlist, so the error broadcast carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist src = currentPlaylist;
				final String filename = intent.getStringExtra("net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(src, filename);
			} else if ("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while work already queued is still running on the worker.
			if ("net.melvifen.ringtonetitanic123.Audio314554.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
