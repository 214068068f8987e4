/*
 * Runs a background Android service that owns one in-memory map of audio items keyed by source URI
 * and keeps it in step with separate helper services through broadcasts. Commands arrive as start
 * intents or as direct calls on the instance handed out through ServiceBinder. Downloads go to
 * FileDownloader, and the map is written and read as a parcel by AudioCacheSaver and
 * AudioCacheLoader. Three inner receivers take those helpers' replies, update item status or swap
 * in a loaded map, and re-broadcast outcomes under AudioCache actions. Switching files is ordered:
 * the current map is saved first, and the next file is loaded only once the saver reports back.
 */
package net.melvifen.ringtonetitanic123;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by passing each item method on to the current map, so bound clients can
 * use the service itself as the store.
 */
public class AudioCacheService extends Service implements CacheStore 
{
	/**
	 * Name of the file the current map came from. It stays empty until a LOADED reply is accepted,
	 * and it is the target when the map is saved on a switch or on destroy.
	 */
	private String cacheFileName = "";
	/**
	 * File waiting to be loaded once the save of the current map finishes; empty when nothing is
	 * waiting.
	 */
	private String nextFileName = "";
	/**
	 * The live map. It is replaced by the parcel in each accepted LOADED reply and set to null in
	 * onDestroy, which is why the public methods check it.
	 */
	private CacheStore cache = new AudioCacheMap();
	/**
	 * External listener set through setListener. The map's own listener calls it after sending the
	 * STATUS_CHANGE broadcast.
	 */
	private CacheStore.StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the save in flight. Saver replies for any other name are ignored, and a second
	 * request for the same name is not sent.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, matched against loader replies the same way savingFileName is
	 * matched against saver replies.
	 */
	private String loadingFileName;
	
	/**
	 * Turns FileDownloader broadcasts into item status updates and AudioCache broadcasts. A reply
	 * whose URI is missing, empty or not in the map is dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{		
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {	    
	    	String action = intent.getAction();    	   
	    	if("net.melvifen.ringtonetitanic123.FileDownloader.broadcast.DOWNLOADING".equals(action))    		
	    	{
	        	String fromUri =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI");
	        	if(fromUri  != null && fromUri.length() > 0 && cache.containsItem(fromUri))
	        	{
	            	String toPath =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.TO_PATH");
	        		// Status is set before the re-broadcast, so a receiver that queries the
	        		// service already sees DOWNLOADING.
	        		cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
	        		broadcastDownloadStarting(fromUri, toPath);
	        	}
	    	}
	    	else if("net.melvifen.ringtonetitanic123.FileDownloader.broadcast.DOWNLOADED".equals(action))
	    	{	        	
	        	String fromUri =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI");
	        	if(fromUri  != null && fromUri.length() > 0 && cache.containsItem(fromUri))
	        	{
	        		String toPath =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.TO_PATH");
	        		// Both the downloaded flag and the status are set before the DOWNLOADED
	        		// broadcast goes out, so anyone reacting to it reads the finished state.
	        		cache.setItemDownloaded(fromUri, true);
	        		cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
	        		// Carries through the AUTOPLAY value that downloadItem put on the downloader
	        		// intent.
	        		boolean autoplay = intent.getBooleanExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY", false);
	        		broadcastItemDownloaded(fromUri, toPath, autoplay);
	        	}	        		        	
	    	}
	    	else if("net.melvifen.ringtonetitanic123.FileDownloader.broadcast.CANCELLED".equals(action))
	    	{
	        	String fromUri =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI");
	        	if(fromUri  != null && fromUri.length() > 0 && cache.containsItem(fromUri))
	        	{
	        		// A cancel only changes the item status; no AudioCache broadcast is sent from
	        		// this branch.
	        		cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
	        	}
	    	}
	    	else if("net.melvifen.ringtonetitanic123.FileDownloader.broadcast.ERROR".equals(action))
	    	{
	        	String fromUri =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI");
	        	if(fromUri  != null && fromUri.length() > 0 && cache.containsItem(fromUri)) 
	        	{
	        		cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
	        		String error = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.ERROR_MESSAGE");
	        		// A non-empty message is forwarded on its own ERROR broadcast; otherwise
	        		// broadcastError sends the generic one.
	        		if(error != null && error.length() > 0)
	        		{
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.ERROR");
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FILE", error);
	        			AudioCacheService.this.sendBroadcast(broadcastIntent);
	        		}
	        		else
	        		{
	        			broadcastError();
	        		}
	        	}
	    	}
		 }		
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map as a parcel extra and the target name; the result
	 * comes back to AudioCacheSaverReceiver. It does nothing for an empty name, a null map, or a
	 * name already being saved. The cast requires the live map to be an AudioCacheMap.
	 */
	private void saveCache(final String filename)
	{
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        	intent.putExtra("net.melvifen.ringtonetitanic123.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        	intent.putExtra("net.melvifen.ringtonetitanic123.extra.FILENAME", filename);
        	// The name is recorded before the service starts, so the saver's reply can be matched
        	// to this request.
        	saving = true;
        	savingFileName = filename;
        	startService(intent);
		}
	}
	
	/**
	 * Ends a save on SAVED, CANCELLED or ERROR for the name in savingFileName, then starts any
	 * load queued by switchCacheFile, so a switch goes on whether or not the save worked. Example:
	 * after switchCacheFile("b.dat") while "a.dat" is current, a SAVED reply for "a.dat" clears
	 * savingFileName and calls loadCache("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			if ("net.melvifen.ringtonetitanic123.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCacheSaved(filename);
					// Clearing the name lets a later save of the same file go through saveCache's
					// duplicate check.
					saving = false;
					savingFileName = "";
					if(nextFileName != null && nextFileName.length() > 0)
	        		{
						loadCache(nextFileName);
						// Cleared here as well because loadCache leaves nextFileName in place when
						// it skips the request, for example when a load of that name is already
						// running.
						nextFileName = "";
	        		}
				}
			} 
			else if ("net.melvifen.ringtonetitanic123.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if(nextFileName != null && nextFileName.length() > 0)
	        		{
						loadCache(nextFileName);
						nextFileName = "";
	        		}
				}
			}
			else if ("net.melvifen.ringtonetitanic123.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					if(nextFileName != null && nextFileName.length() > 0)
	        		{
						loadCache(nextFileName);
						nextFileName = "";
	        		}
				}
			}
		}
	}
	
	/**
	 * Accepts only replies for the name in loadingFileName. A LOADED reply replaces the live map
	 * and makes that name current, while CANCELLED and ERROR leave the previous map and
	 * cacheFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			if ("net.melvifen.ringtonetitanic123.AudioCacheLoader.broadcast.LOADED".equals(action))
			{				
				final String filename =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					cacheFileName = filename;
					// The new map gets a listener matching the one onCreate attaches, so its
					// status changes still reach broadcasts and the external listener.
					cache = (AudioCacheMap)intent.getParcelableExtra("net.melvifen.ringtonetitanic123.extra.AUDIO_CACHE");
					// A switch queued for this same file is satisfied by this load.
					if(filename.equals(nextFileName))
					{					
						nextFileName = "";
					}
					cache.setListener(new CacheStore.StatusListener()
						{					
							@Override
							public void onStatusChanged(String fromUri,	CacheItem.CacheState status) 
							{
								broadcastStatus(fromUri, status);
								if(listener != null)
								{
									listener.onStatusChanged(fromUri, status);
								}								
							}					
						});
					// The LOADED broadcast goes out only after the new map and its listener are in
					// place.
					broadcastCacheLoaded(filename);
					loading = false;
					loadingFileName = "";
				}
			} 
			else if ("net.melvifen.ringtonetitanic123.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";					
				}
			}
			else if ("net.melvifen.ringtonetitanic123.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Asks AudioCacheLoader to read the named file; the map itself arrives later in a LOADED
	 * reply. It skips an empty name, a null map, or a name already loading. It does not wait for a
	 * save itself; switchCacheFile and the saver receiver handle that ordering.
	 */
	final void loadCache(final String filename)
	{
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName))			
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        	intent.putExtra("net.melvifen.ringtonetitanic123.extra.FILENAME", filename);
        	loading = true;
        	loadingFileName = filename;
        	startService(intent); 
        	// A pending switch to this same file is now covered by the load just started.
        	if(filename.equals(nextFileName))
        	{
        		nextFileName = "";
        	}
		}
	}
	
	/**
	 * With no current file, the new one loads at once. With a different current file, the new name
	 * is queued and the current map is saved first. Asking for the current file drops any queued
	 * switch. Example: current "a.dat", switchCacheFile("b.dat") sets nextFileName to "b.dat" and
	 * saves "a.dat", and the load starts from the saver's reply. The argument must not be null.
	 */
	final public void switchCacheFile(String filename)
	{
		if(filename.length() > 0)
        {
        	if(cacheFileName == null || cacheFileName.length() == 0)
        	{        		
        		loadCache(filename);        		
        	}
        	else if(!filename.equals(cacheFileName))
        	{        		
        		nextFileName = filename;
        		// save old map, waiting for save to complete before load
        		saveCache(cacheFileName);
        	}
        	else
        	{
        		nextFileName = "";
        	}        	
        }
	}
	
	/**
	 * Ignores an empty URI and a destroyed map. The item's status is not changed here; if
	 * FileDownloader answers with CANCELLED, FileDownloaderReceiver sets it.
	 */
	final public void cancelDownload(final String uriString)
	{
		if(cache == null || uriString == null || uriString.length() <= 0) 
		{			
			return;
		}
		CacheItem.CacheState status = cache.getItemStatus(uriString);
		// A QUEUED or DOWNLOADING item gets a cancel request sent to FileDownloader, which stops
		// its download whether it is running or still queued. Any other status is left alone.
		if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
		{
			Intent cancelIntent = new Intent("net.melvifen.ringtonetitanic123.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI", uriString);
			startService(cancelIntent);
		}
	}
	
	/**
	 * Returns false for an empty URI, a destroyed map, downloads not allowed by CachePrefs, or an
	 * item that is not cached. Otherwise it returns true, even though deleting an existing file
	 * finishes later in a callback. A cached item with an empty path returns true with no change.
	 */
	final public boolean deleteItem(final String uriString)
	{		
		if(cache == null || uriString == null || uriString.length() <= 0 || !CachePrefs.canDownload() || !cache.isCached(uriString))
		{
			return false;
		}
		final String path = cache.getItemPath(uriString);
		if(path == null || path.length() <= 0)
		{
			return true;
		}
		File file = new File(path);
		// A file that is already gone is treated as deleted at once: state is reset, but no
		// DELETED broadcast is sent.
		if(file.exists())
		{
			DeleteFileTask deleteTask = new DeleteFileTask
			(
				new DeleteCallback()
				{
					@Override
					public void onResult(boolean success) 
					{
						// Only a successful delete resets the item to not downloaded and READY. On
						// failure its state stays as it was, and an error naming the path is
						// broadcast.
						if(success)
						{
							cache.setItemDownloaded(uriString, false);
							cache.setItemStatus(uriString, CacheItem.CacheState.READY);
							broadcastItemDeleted(uriString, path);
						}
						else
						{							
							broadcastErrorMessage
							(
								uriString,
								getString(R.string.unable_to_delete_file, path)
							);
						}					
					}
				}
			);
			deleteTask.execute(path);
		}
		else
		{
			cache.setItemDownloaded(uriString, false);
			cache.setItemStatus(uriString, CacheItem.CacheState.READY);
		}
		return true;
	}
	
	
	/**
	 * Announces that the saver finished writing the named file.
	 */
	final protected void broadcastCacheSaved(final String filename)
	{				
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the status as its enum constant name rather than as the enum value itself.
	 */
	final void broadcastStatus(final String uri, final CacheItem.CacheState status)
	{
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);         
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.STATUS", status.name());
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FILE", uri);
        sendBroadcast(broadcastIntent);
	}
	
	final protected void broadcastCacheLoaded(final String filename)
	{
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
	}
	
	final void broadcastCancelled(final String filename)
	{	
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Generic error with an empty FILE extra, used where no file or message is at hand.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FILE", "");
        sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Bound clients get a ServiceBinder wrapping this instance, through which they can call the
	 * CacheStore methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Attaches the forwarding listener to the map and registers the three receivers. Each receiver
	 * is created only while its field is null, so the same receiver field is not registered twice.
	 */
	@Override
    public void onCreate() 
	{
		// A null map or the EMPTY_CACHE instance is replaced with a fresh map before the listener
		// is attached.
		if(cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{			
			cache = new AudioCacheMap();
		}
		
		// Each status change on the map is broadcast as STATUS_CHANGE and then passed to the
		// external listener, if one is set.
		cache.setListener(new CacheStore.StatusListener()
		{					
			@Override
			public void onStatusChanged(String fromUri,	CacheItem.CacheState status) 
			{
				broadcastStatus(fromUri, status);
				if(listener != null)
				{
					listener.onStatusChanged(fromUri, status);
				}								
			}					
		});
		
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.melvifen.ringtonetitanic123.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.melvifen.ringtonetitanic123.FileDownloader.broadcast.DOWNLOADING");
		    filter.addAction("net.melvifen.ringtonetitanic123.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("net.melvifen.ringtonetitanic123.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);		    
		    downloaderReceiver = new FileDownloaderReceiver();
		    if(downloaderReceiver != null)
		    {		
		    	registerAppReceiver(downloaderReceiver, filter);
		    }
		}
		
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.melvifen.ringtonetitanic123.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.melvifen.ringtonetitanic123.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.melvifen.ringtonetitanic123.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				// Save tracking starts empty, so the first save request of any name is accepted.
				saving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.melvifen.ringtonetitanic123.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.melvifen.ringtonetitanic123.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.melvifen.ringtonetitanic123.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				// Load tracking starts empty for the same reason.
				loading = false;
				loadingFileName = "";
			}
		}
    }
	
	/**
	 * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
	 * app reach it; earlier versions register without a flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Dispatches start intents by action. START and SET_ITEM only keep the service started, and
	 * unknown actions are ignored. The intent and its action must not be null. START_NOT_STICKY
	 * tells the system not to restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		final String action = intent.getAction();
        if (action.equals("net.melvifen.ringtonetitanic123.AudioCache.action.START"))
        {
        	// nothing to do
        } 
        else if (action.equals("net.melvifen.ringtonetitanic123.AudioCache.action.SAVE_CACHE")) 
        {
        	final String filename =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FILENAME");
        	// A missing or empty FILENAME falls back to the default cache file name; LOAD_CACHE
        	// uses the same default.
        	saveCache((filename == null || filename.length() == 0) ? "net.melvifen.ringtonetitanic123_cache.dat" : filename);
        }
        else if (action.equals("net.melvifen.ringtonetitanic123.AudioCache.action.LOAD_CACHE")) 
        {
        	final String filename =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FILENAME");
        	loadCache((filename == null || filename.length() == 0) ? "net.melvifen.ringtonetitanic123_cache.dat" : filename);
        }
        else if (action.equals("net.melvifen.ringtonetitanic123.AudioCache.action.SET_ITEM"))
        {
        	// nothing to do
        }
        else if (action.equals("net.melvifen.ringtonetitanic123.AudioCache.action.DOWNLOAD"))
        {
        	final String fromUri =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI");
        	final boolean overwrite = intent.getBooleanExtra("net.melvifen.ringtonetitanic123.extra.OVERWRITE", false);
        	final boolean autoplay = intent.getBooleanExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY", false);
        	// The boolean result is dropped here; start-intent callers learn the outcome only from
        	// broadcasts.
        	downloadItem(fromUri, overwrite, autoplay);
        }
        else if (action.equals("net.melvifen.ringtonetitanic123.AudioCache.action.DELETE"))
        {
        	final String fromUri =  intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI");        	
        	deleteItem(fromUri);
        }
		return START_NOT_STICKY;
	}
	
	/**
	 * Returning true makes the system call onRebind when clients bind again after all of them have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) 
	{
		return true;
	}
	
	/**
	 * Unregisters the receivers first, so no late helper reply reaches the map while it is torn
	 * down, and resets save tracking so the final save is not skipped as a duplicate. The save
	 * must come before the map is set to null, since saveCache refuses a null map. Nothing is
	 * saved if no file was ever loaded.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		saveCache(cacheFileName);
		if(cache != null)
		{
			cache.setListener((CacheStore.StatusListener)null);
		}
		cache = null;
	}
    
	
	/**
	 * Like the other delegates below, this returns a neutral value (empty string, false, NONE or
	 * CacheItem.empty()) or does nothing once the map is null.
	 */
	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getCacheDirectory() : "";
	}	
	
	@Override
	final public CacheItem getItem(final String uriString)
	{
		return cache != null ? cache.getItem(uriString) : CacheItem.empty();
	}	
	
	@Override
	final public void updateItem(final String uriString, final int progress, final CacheItem.CacheState status) 
	{
		if(cache != null)
		{
			cache.updateItem(uriString, progress, status);
		}
	}

	@Override
	final public void setItemProgress(final String uriString, final int percent) 
	{
		if(cache != null)
		{
			cache.setItemProgress(uriString, percent);
		}
	}
	
	@Override
	final public void setItemPath(final String uriString, final String path) 
	{
		if(cache != null)
		{
			cache.setItemPath(uriString, path);
		}
	}
	
	@Override
	final public void setItemStatus(final String uriString, final CacheItem.CacheState status) 
	{		
		if(cache != null)
		{
			cache.setItemStatus(uriString, status);
		}
	}

	@Override
	final public void setItemDownloaded(final String uriString, final boolean downloaded) 
	{
		if(cache != null)
		{	
			cache.setItemDownloaded(uriString, downloaded);
		}
	}

	@Override
	final public boolean containsItem(final String uriString) 
	{
		return cache != null ? cache.containsItem(uriString) : false;
	}

	@Override
	final public boolean isCached(final String uriString) 
	{
		return cache != null ? cache.isCached(uriString) : false;
	}
	
	@Override
	final public CacheItem.CacheState getItemStatus(final String uriString) 
	{
		return cache != null ? cache.getItemStatus(uriString) : CacheItem.CacheState.NONE;
	}
	
	@Override
	final public String getItemPath(final String uriString) 
	{
		return cache != null ? cache.getItemPath(uriString) : "";
	}
	
	@Override
	final public String getItemFileName(final String uriString) 
	{
		return cache != null ? cache.getItemFileName(uriString) : "";
	}

	@Override
	final public String createItemPath(final String uriString) 
	{
		return cache != null ? cache.createItemPath(uriString) : "";
	}
	
	/**
	 * Sets the listener kept by the service, not the map's own listener; the map keeps its
	 * forwarding listener, which calls this one.
	 */
	@Override
	final public void setListener(StatusListener listener) 
	{
		this.listener = listener;
	}
	
	/**
	 * Returns true when the item was found on disk or a download was started, and false for bad
	 * input, a destroyed map, or downloads not allowed. Without overwrite, a cached item whose
	 * file still exists is reported with ALREADY_IN_CACHE instead of being fetched again. A cached
	 * item whose file is gone falls through to a new download.
	 */
	final public boolean downloadItem(final String fromUri, final boolean overwrite, final boolean autoplay)
	{
		if(cache == null || fromUri == null || fromUri.length() <= 0) {return false;}
		if(!overwrite && cache.isCached(fromUri))
		{                				
			// since file already is downloaded, we should just broadcast the result
			String toPath = cache.getItemPath(fromUri);
			if(new File(toPath).exists())
			{
				cache.setItemStatus(fromUri, CacheItem.CacheState.READY); 
				broadcastItemAlreadyInCache(fromUri, toPath, autoplay);
				return true;
			}                        	
		}
		if(CachePrefs.canDownload())
		{
			// Status goes to QUEUED before the downloader starts, which is one of the two states
			// cancelDownload acts on.
			cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);                        	
			File cacheDirectory = new File(cache.getCacheDirectory());
			cacheDirectory.mkdirs();                        	                        	
			// A fresh path is created and stored for every download, including a re-download of a
			// cached item.
			String toPath = cache.createItemPath(fromUri);
			cache.setItemPath(fromUri, toPath);                                                
			Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
			downloaderIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI", fromUri);
			// TO_PATH is read back from the map after it is stored, so the downloader writes to
			// the path the map holds.
			downloaderIntent.putExtra("net.melvifen.ringtonetitanic123.extra.TO_PATH", cache.getItemPath(fromUri));
			downloaderIntent.putExtra("net.melvifen.ringtonetitanic123.extra.ACCEPT_HEADER", "audio/*");
			downloaderIntent.putExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY", autoplay);
			// The downloader always gets OVERWRITE false; the overwrite argument only decides
			// whether the in-cache shortcut above is tried.
			downloaderIntent.putExtra("net.melvifen.ringtonetitanic123.extra.OVERWRITE", false);
			// build ArrayList for unacceptable mime types
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra("net.melvifen.ringtonetitanic123.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			AudioCacheService.this.startService(downloaderIntent);
			return true;
		}
		return false;
	}	
	
	final public void broadcastItemDeleted(final String uriString, final String toPath)
	{
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI",  uriString);
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.TO_PATH", toPath);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
	}

	final public void broadcastDownloadStarting(final String uriString, final String toPath)
	{
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI",  uriString);
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.TO_PATH", toPath);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sent in place of DOWNLOADED when no download was needed, with the same three extras.
	 */
	final public void broadcastItemAlreadyInCache(final String uriString, final String toPath, final boolean autoplay)
	{   
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                        
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI",  uriString);
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY", autoplay);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
	}
	
	final public void broadcastItemDownloaded(final String uriString, final String toPath, final boolean autoplay)
	{   
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                        
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FROM_URI",  uriString);
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.AUTOPLAY", autoplay);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
	}	
	
	/**
	 * Error carrying both the URI and a readable message, used here when a local file could not be
	 * deleted.
	 */
	final public void broadcastErrorMessage(final String uriString, final String errorMessage)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction  ("net.melvifen.ringtonetitanic123.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                        
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.ERROR_MESSAGE",  errorMessage);
        broadcastIntent.putExtra("net.melvifen.ringtonetitanic123.extra.FILE", uriString);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
	}
	
}
