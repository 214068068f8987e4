package net.melvifen.ringtonetitanic123;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class performs and stores the loading, expanding and saving of the
 * current playlist.
 */
public class Audio314551_PlaylistManager extends IntentService {

	/** Actions, broadcasts and extras used by this service. */
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = "net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = "net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = "net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.action.CANCEL";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = "net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_MAX_PLAYLIST_AGE = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_FILES_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_TITLES_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_DESCRIPTIONS_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_TRACK_TYPES_RES_ID = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_SAVE_AFTER_EXPANDING = "net.melvifen.ringtonetitanic123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** The parameters for the default preferences file. */
	public static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "net.melvifen.ringtonetitanic123.Audio314551.PlaylistManager";
	/**
	 * The preferences file can only be read by this app.
	 */
	public static final int PLAYLIST_MANAGER_SHARED_PREFERENCES_MODE = android.content.Context.MODE_PRIVATE;
	public static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/** The currently loaded, expanded or saved playlist. */
	private static Playlist currentPlaylist = null;
	
	/** The current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Receives cancellation notification. */
	private volatile boolean cancelled;
	
	/** Task for loading and saving the playlist. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Task for expanding the playlist. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Class constructor. */
	public Audio314551_PlaylistManager() {
		super( "Audio314551_PlaylistManager" );
	}
	
	/**
	 * Retrieves the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return ( currentPlaylist );
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			
			// If it's a load request...
			if ( PLAYLIST_MANAGER_ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				
				final String filename = intent.getStringExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME );
				// Default age limit is 86400000 ms, which is 24 hours. A value of 0 or less
				// switches off the freshness check in loadPlaylist.
				final long maxPlaylistAge = intent.getLongExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_MAX_PLAYLIST_AGE, 86400000L );
				
				// If we don't have a filename...
				if ( ( filename == null ) || ( "".equals( filename ) ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					final Playlist newPlaylist = loadPlaylist( filename, maxPlaylistAge );
					
					// If we have been cancelled...
					if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if ( ( newPlaylist == null ) ) {
						final Intent localIntent = new Intent();
						localIntent.setAction( PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED );
						localIntent.addCategory( Intent.CATEGORY_DEFAULT );
						localIntent.putExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS, status.name() );
						localIntent.putExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename );
						
						sendBroadcast( localIntent );
					} else {
						
						// Broadcast confirmation of the playlist being loaded.
						if ( newPlaylist != null ) {
							final Intent localIntent = new Intent();
							localIntent.setAction( PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED );
							localIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist() see the new one. The status
							// stays FRESH as set by loadPlaylist.
							Audio314551_PlaylistManager.setCurrentPlaylist( newPlaylist );
							localIntent.putExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename );
							
							sendBroadcast( localIntent );
						}
					}
				}
				
			}
			// else if it's an expand request...
			else if ( PLAYLIST_MANAGER_ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				
				// Reads the static field once, so the rest of this request works on one playlist
				// even if it is replaced meanwhile.
				final Playlist loadedPlaylist = currentPlaylist;
				
				// If we don't have a current playlist...
				if ( loadedPlaylist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				} else {
					final String playlistId = loadedPlaylist.id;
					
					// Get the details of the resources to load into the new playlist.
					final int filesResId = intent.getIntExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_TRACK_TYPES_RES_ID, 0 );
					
					// Get the filename we'll use to store the expanded playlist.
					final String filename = intent.getStringExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME );
					
					// An empty filename turns saving off. A null filename still passes through
					// here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ( "".equals( filename ) ) ? false : intent.getBooleanExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_SAVE_AFTER_EXPANDING, false );
					
					// If we've been cancelled...
					final Playlist newPlaylist;
					
					// The cancel flag is written from onStartCommand on the main thread. It is
					// volatile so this worker thread sees the change.
					if ( cancelled ) {
						newPlaylist = null;
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, loadedPlaylist.id );
						return;
					} else {
						final Resources resources = getResources();
						if ( ( loadedPlaylist == null ) || ( resources == null ) ) {
							newPlaylist = null;
						} else {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// while addTracks is running.
							expander = new Playlist.PlaylistExpander( loadedPlaylist.id, loadedPlaylist.title );
							if ( expander == null ) {
								newPlaylist = null;
							} else {
								final String[] files = resources.getStringArray( filesResId );
								final String[] titles = resources.getStringArray( titlesResId );
								final String[] descriptions = resources.getStringArray( descriptionsResId );
								final String[] trackTypes = resources.getStringArray( trackTypesResId );
								
								// Copy the playlist details into the expander.
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.category = loadedPlaylist.category;
								playlistExpander.version = loadedPlaylist.version;
								playlistExpander.language = loadedPlaylist.language;
								newPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					
					// If we've been cancelled, return a relevant status to the
					// calling activity.
					if ( ( expander != null ) && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if ( newPlaylist == null ) {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					} else {
						setStatus( PlaylistStatus.EXPANDED );
						
						// Broadcast confirmation of the playlist being expanded.
						if ( newPlaylist != null ) {
							final Intent localIntent = new Intent();
							localIntent.setAction( PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED );
							localIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// Set before broadcasting for the same reason as after a load.
							Audio314551_PlaylistManager.setCurrentPlaylist( newPlaylist );
							localIntent.putExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id );
							
							sendBroadcast( localIntent );
						}
						
						// If we need to store the expanded playlist...
						if ( saveAfterExpanding ) {
							// Runs after the EXPANDED broadcast. savePlaylist then sends its own
							// SAVED or error broadcast and overwrites the status.
							savePlaylist( newPlaylist, filename );
						}
						
					}
				}
			}
			// else if it's a save request...
			else if ( PLAYLIST_MANAGER_ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				
				final String filename = intent.getStringExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME );
				// Saves whatever playlist is current. A null playlist or a null or empty filename
				// gives ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			// else if it's a cancel request...
			else if ( PLAYLIST_MANAGER_ACTION_CANCEL.equals( action ) ) {
				// Do nothing here - this is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds no file, or finds a stale playlist. In
	 * each case it sets the matching status, except that a cancelled loader leaves it at LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxPlaylistAge )
	{
		// Loads the playlist.
		Playlist newPlaylist = null;
		// Stored in the field so that a cancel request or onDestroy can mark it CANCELLED while
		// load() runs.
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// towards the playlist's age.
				final long currentMillisecs = System.currentTimeMillis();
				loader.open( this, filename );
				
				if ( loader.isCancelled() || loader.hasFailed() ) {
					newPlaylist = null;
					if ( loader.hasFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
				} else {
					final long playlistAgeInMillisecs = currentMillisecs - loader.timestamp;
					
					// If the playlist age is specified, check that the playlist
					// was fresh...
					if ( ( maxPlaylistAge > 0 ) && ( ( ( playlistAgeInMillisecs < 0 ) || ( playlistAgeInMillisecs > maxPlaylistAge ) ) ) ) {
						setStatus( PlaylistStatus.STALE );
						newPlaylist = null;
					}
					// else we have a fresh loaded playlist.
					else {
						newPlaylist = loader.readPlaylist( this );
						
						setStatus( PlaylistStatus.FRESH );
					}
				}
			} catch ( final FileNotFoundException e ) {
				newPlaylist = null;
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( final IOException e ) {
				newPlaylist = null;
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Retrieves the current status.
	 * 
	 * @param contextWrapper
	 * @return status.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus reply = PlaylistStatus.UNKNOWN;
		
		// Read the status.
		final SharedPreferences preferences = contextWrapper.getSharedPreferences( PLAYLIST_MANAGER_SHARED_PREFERENCES, PLAYLIST_MANAGER_SHARED_PREFERENCES_MODE );
		if ( ( preferences != null ) && ( preferences.contains( PLAYLIST_MANAGER_STATUS ) ) ) {
			// The stored string must be a PlaylistStatus name, because valueOf throws on any other
			// value.
			reply = PlaylistStatus.valueOf( preferences.getString( PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return ( reply );
	}
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		Intent localIntent;
		if ( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		} else {
			setStatus( PlaylistStatus.SAVING );
			// Saving reuses the loader field. onDestroy leaves it running while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader == null ) {
				return;
			} else {
				try {
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					
					// Broadcast confirmation of the playlist being saved.
					localIntent = new Intent();
					localIntent.setAction( PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED );
					localIntent.addCategory( Intent.CATEGORY_DEFAULT );
					localIntent.putExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename );
					
					sendBroadcast( localIntent );
				} catch ( final IOException e ) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// If we've been called with the cancel action...
		if ( ( intent != null ) && PLAYLIST_MANAGER_ACTION_CANCEL.equals( intent.getAction() ) ) {
			// A cancel must act here because IntentService queues intents on a single worker
			// thread, so onHandleIntent would only see it after the current job ends.
			cancelled = true;
			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( expander != null )
				expander.cancel();
			stopSelf();
		}
		// This will end up calling onHandleIntent() to finish
		// handling the cancel request.
		return super.onStartCommand( intent, flags, startId );
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a running or pending load and a running or
		// pending expansion are cancelled.
		if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) ) {
			if ( loader.isRunning() || loader.isPending() ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ( ( expander != null ) ) {
			if ( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Keeps the field and the stored copy in step. commit() writes synchronously, so getStatus()
	 * elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		// Set the status.
		status = newStatus;
		
		final SharedPreferences preferences = getSharedPreferences( PLAYLIST_MANAGER_SHARED_PREFERENCES, PLAYLIST_MANAGER_SHARED_PREFERENCES_MODE );
		if ( preferences != null ) {
			final SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( PLAYLIST_MANAGER_STATUS, newStatus.name() );
				editor.commit();
			}
		}
	}
	
	private void broadcastError( String filename, String playlistId )
	{
		// The status extra is whatever setStatus stored last, so callers set the status before
		// broadcasting.
		final Intent localIntent = new Intent();
		localIntent.setAction( PLAYLIST_MANAGER_BROADCAST_ERROR );
		localIntent.addCategory( Intent.CATEGORY_DEFAULT );
		localIntent.putExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS, status.name() );
		
		// If we're broadcasting a filename...
		if ( filename != null ) {
			localIntent.putExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename );
		}
		
		// If we're broadcasting a playlist ID...
		if ( playlistId != null ) {
			localIntent.putExtra( PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID, playlistId );
		}
		
		sendBroadcast( localIntent );
	}
	
	/**
	 * Retrieves whether the playlist is currently being expanded.
	 * 
	 * @return True if currently expanding, false if not.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return ( getStatus( contextWrapper ) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Retrieves whether the playlist is currently being loaded or
	 * expanded.
	 * 
	 * @return True if currently loading or expanding, false if not.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}
	
	/**
	 * Retrieves whether the playlist is currently being saved or
	 * expanded.
	 * 
	 * @return True if currently saving or expanding, false if not.
	 */
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
}
