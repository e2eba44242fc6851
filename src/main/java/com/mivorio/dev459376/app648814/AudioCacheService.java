/*
 * Runs an Android service that keeps a map of audio items and acts as a CacheStore by handing each
 * query and update to that map. Work is done by other services started with intents:
 * FileDownloader fetches files, AudioCacheSaver writes the map, and AudioCacheLoader reads it
 * back. Three inner receivers pick up their result broadcasts, update the map, and re-broadcast
 * under this service's own AudioCache actions. The in-flight save and load names, the name of the
 * loaded file and a pending name are shared between the requests and the receivers, so a file
 * switch saves the current map before it loads the next one. onCreate must run before any result
 * can be received.
 */
package com.mivorio.dev459376.app648814;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev459376.app648814.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Every delegating method checks cache for null and returns a neutral default, because onDestroy
 * sets the field to null.
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * The outside listener is kept here and not on the map, so it survives when a load replaces
	 * the map; the map's own listener forwards to it.
	 */
	private CacheStore.CacheListener listener;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set to true when a request starts and back to false when its matching result broadcast
	 * arrives, or on create and destroy.
	 */
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the file being saved. Saver broadcasts whose FILENAME differs are ignored, and a
	 * second save of the same name is refused while this one is in flight.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * Name of the file the current map came from. An empty value means nothing has been loaded, so
	 * switchFile loads at once without saving first.
	 */
	private String loadedFile = "";
	/**
	 * Name of the file to load once the current save ends, whether it succeeds, is cancelled or
	 * fails.
	 */
	private String pendingFile = "";
	/**
	 * Always an AudioCacheMap in this class, which the cast in saveCache relies on. A successful
	 * load replaces the whole map.
	 */
	private CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	
	/**
	 * Called through the map's listener for each status change. The status travels as its enum
	 * name, so receivers compare it against CacheStatus names.
	 */
	final void broadcastStatus(String uri, CacheStatus status) {
			final Intent statusBroadcast = new Intent();
			statusBroadcast.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.STATUS_CHANGE");
			statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			statusBroadcast.putExtra("com.mivorio.dev459376.app648814.extra.STATUS", status.name());
			statusBroadcast.putExtra("com.mivorio.dev459376.app648814.extra.FILE", uri);
			
			sendBroadcast(statusBroadcast);
		}
	
	@Override
	public final boolean hasItem(String uri) {
		if (cache != null) {
			return cache.hasItem(uri);
		}
		return false;
	}

	@Override
	public final boolean hasFile(String uri) {
		if (cache != null) {
			return cache.hasFile(uri);
		}
		return false;
	}

	@Override
	public final int getItemProgress(String uri) {
		if (cache != null) {
			return cache.getItemProgress(uri);
		}
		// -1 stands for "no cache" here and is not a progress value.
		return -1;
	}

	@Override
	public final CacheStatus getItemState(String uri) {
		if (cache != null) {
			return cache.getItemState(uri);
		}
		return CacheStatus.NONE;
	}


	@Override
	public final String getItemPath(String uri) {
		if (cache != null) {
			return cache.getItemPath(uri);
		}
		return "";
	}

	@Override
	public final String getItemTitle(String uri) {
		if (cache != null) {
			return cache.getItemTitle(uri);
		}
		return "";
	}
	
	@Override
	public final String getCacheDirPath() {
		if (cache != null) {
			return cache.getCacheDirPath();
		}
		return "";
	}

	@Override
	public final String createItemPath(String uri) {
		if (cache != null) {
			return cache.createItemPath(uri);
		}
		return "";
	}
	
	@Override
	public final CacheItem getItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		// Returns an empty item rather than null when there is no cache.
		return CacheItem.empty();
	}
	

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setItemProgress(String uri, int progress) {
		if (cache != null) {
			cache.setItemProgress(uri, progress);
		}
	}

	@Override
	public final void setItemProgressState(String uri, int progress,
			CacheStatus state) {
		if (cache != null) {
			cache.setItemProgressState(uri, progress, state);
		}
	}

	@Override
	public final void setItemState(String uri, CacheStatus state) {
		if (cache != null) {
			cache.setItemState(uri, state);
		}
	}

	@Override
	public final void setItemPath(String uri, String path) {
		if (cache != null) {
			cache.setItemPath(uri, path);
		}
	}

	@Override
	public final void setItemComplete(String uri, boolean complete) {
		if (cache != null) {
			cache.setItemComplete(uri, complete);
		}
	}
	
	/**
	 * Returns true when the file is already cached or a download was handed to FileDownloader. It
	 * returns false for a missing cache, a null or empty uri, or no network. Example: overwrite
	 * false, and a recorded file that still exists on disk, gives READY and an ALREADY_IN_CACHE
	 * broadcast with no network check. A recorded file that is gone from disk falls through and is
	 * downloaded again.
	 */
	public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay) {
		
		if (cache == null || uri == null || uri.length()==0) {
			return false;
		}
		if (!overwrite && cache.hasFile(uri)) {
			String path = cache.getItemPath(uri);
			File cachedFile = new File(path);
			if (cachedFile.exists()) {
			    cache.setItemState(uri, CacheStatus.READY);
			    final Intent cachedBroadcast = new Intent();
			    cachedBroadcast.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.ALREADY_IN_CACHE");
			    cachedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    cachedBroadcast.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", uri);
			    cachedBroadcast.putExtra("com.mivorio.dev459376.app648814.extra.TO_PATH", path);
			    cachedBroadcast.putExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", autoplay);
			    
			    sendBroadcast(cachedBroadcast);
			    return true;
			}			
		}
		// The network is checked only after the cache shortcut, so a cached file can still be
		// served offline.
		if (!NetworkChecker.isAvailable()) {
			return false;
		}
		
		// The item is marked QUEUED before any path exists. mkdirs makes sure the cache directory
		// exists before createItemPath, and its result is ignored, so a directory that already
		// exists is fine.
		cache.setItemState(uri, CacheStatus.QUEUED);
		File cacheDir = new File(cache.getCacheDirPath());
		cacheDir.mkdirs();
		String path = cache.createItemPath(uri);	
		cache.setItemPath(uri, path);
		
		final Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", uri);
		// The path is read back from the cache after setItemPath, so the downloader gets whatever
		// the store kept.
		downloadIntent.putExtra("com.mivorio.dev459376.app648814.extra.TO_PATH", cache.getItemPath(uri));		
		downloadIntent.putExtra("com.mivorio.dev459376.app648814.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", autoplay);
		downloadIntent.putExtra("com.mivorio.dev459376.app648814.extra.OVERWRITE", false);
		// The downloader gets both an audio accept header and a list of MIME types to reject, here
		// only text/html.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.mivorio.dev459376.app648814.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
		
		startService(downloadIntent);

		return true;
	}
	
	/**
	 * Nothing happens if the name is null or empty, if there is no cache, or if the same name is
	 * already being saved. The map itself goes into the intent, so the cast needs the current
	 * store to be an AudioCacheMap.
	 */
	final void saveCache(String filename) {
		if (filename != null && filename.length()>0 && cache != null && !filename.equals(savingFile)) {
			final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra("com.mivorio.dev459376.app648814.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveIntent.putExtra("com.mivorio.dev459376.app648814.extra.FILENAME", filename);

			saving = true;
			savingFile = filename;
			
			startService(saveIntent);
		}
	}
	
	/**
	 * Clearing pendingFile when it names the file now loading keeps the saver receiver from
	 * loading it a second time.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length()>0 && cache != null && !filename.equals(loadingFile)) {
			final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev459376.app648814.extra.FILENAME", filename);
			
			loading = true;
			loadingFile = filename;
			
			startService(loadIntent);
			if (filename.equals(pendingFile)) {
				pendingFile="";
			}
		}
	}
	
	/**
	 * There are three cases. With nothing loaded, the file is loaded directly. The file already
	 * loaded only cancels any pending switch. Otherwise, with loadedFile "a.dat" and a switch to
	 * "b.dat", pendingFile becomes "b.dat" and "a.dat" is saved; when the saver reports on
	 * "a.dat", its receiver loads "b.dat".
	 */
	public final void switchFile(String filename) {
		if (filename.length()>0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			}
			else if (filename.equals(loadedFile)) {
				pendingFile = "";
			}
			else {
				// save the current cache first; the pending file is loaded once saving ends
				pendingFile = filename;
				saveCache(loadedFile);
			}
		}
	}
	
	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The item becomes CANCELLED only
	 * later, when FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri) {
		if (cache == null || uri == null || uri.length()==0) {
			return;
		}
		CacheStatus status = cache.getItemState(uri);
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
			final Intent intent = new Intent("com.mivorio.dev459376.app648814.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", uri);
			startService(intent);	
		}
			
	}
	
	/**
	 * Returns false only when there is no cache, no uri, or no recorded file. True means the
	 * delete was started, not that it finished: the outcome comes later as a DELETED or ERROR
	 * broadcast. An empty path returns true and changes nothing. A file already gone from disk is
	 * marked incomplete and READY at once, with no broadcast.
	 */
	public final boolean deleteItem(String uri) {

		if (cache == null || uri == null || uri.length()==0 || !cache.hasFile(uri)) {
			return false;
		}
		final String path = cache.getItemPath(uri);
		if (path == null || path.length()==0) {
			return true;
		}
		final File file = new File(path);
		if (!file.exists()) {
			cache.setItemComplete(uri, false);
			cache.setItemState(uri, CacheStatus.READY);
			return true;
		}
		
		// The callback captures uri and path and reaches the cache field at the moment it runs.
		// Success resets the item the same way as the missing-file case and then broadcasts
		// DELETED.
		DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean result) {
					if (result) {
						cache.setItemComplete(uri, false);
						cache.setItemState(uri, CacheStatus.READY);
						broadcastDeleted(uri, path);
					}
					else {
						broadcastError(uri, getString(R.string.unable_to_delete_file, path));
					}				
				}
			});
		
		task.execute(path);
		
		return true;
	}
	
	private void broadcastDeleted(String uri, String path) {
		final Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", uri);
		deletedIntent.putExtra("com.mivorio.dev459376.app648814.extra.TO_PATH", path);
		
		sendBroadcast(deletedIntent);
	}

	/**
	 * Wraps this service in a WeakBinder so bound clients can reach its public methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new WeakBinder<AudioCacheService>(this);
	}
	
	/**
	 * Creates a map only when there is none or it is EMPTY_CACHE, then attaches the forwarding
	 * listener. Each receiver is registered only if its field is still null, so it is registered
	 * once.
	 */
	@Override
	public void onCreate() {
			
			if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
				 cache = new AudioCacheMap();
			}
			// The same forwarding listener is attached again in AudioCacheLoaderReceiver, because
			// a loaded map replaces this one.
			cache.setListener(new CacheStore.CacheListener(){
	
				@Override
				public void onStatusChanged(String file,
						CacheStatus status) {
					broadcastStatus(file, status);
					if (listener != null) {
						listener.onStatusChanged(file, status);
					}
				}});
			
			if (downloaderReceiver == null) {
				final IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app648814.FileDownloader.broadcast.DOWNLOADED");
				filter.addAction("com.mivorio.dev459376.app648814.FileDownloader.broadcast.DOWNLOADING");
				filter.addAction("com.mivorio.dev459376.app648814.FileDownloader.broadcast.CANCELLED");
				filter.addAction("com.mivorio.dev459376.app648814.FileDownloader.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				downloaderReceiver = new FileDownloaderReceiver();
				
				if (downloaderReceiver != null) {
					registerReceiver(downloaderReceiver, filter);
				}
			}
			if (saverReceiver == null) {
				final IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app648814.AudioCacheSaver.broadcast.SAVED");
				filter.addAction("com.mivorio.dev459376.app648814.AudioCacheSaver.broadcast.CANCELLED");
				filter.addAction("com.mivorio.dev459376.app648814.AudioCacheSaver.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				saverReceiver = new AudioCacheSaverReceiver();
				
				if (saverReceiver != null) {
					registerReceiver(saverReceiver, filter);
					// The in-flight names are reset on registration, so a stale name cannot block
					// the first save or load.
					saving = false;
					savingFile = "";
				}
			}	
			if (loaderReceiver == null) {
				final IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app648814.AudioCacheLoader.broadcast.LOADED");
				filter.addAction("com.mivorio.dev459376.app648814.AudioCacheLoader.broadcast.CANCELLED");
				filter.addAction("com.mivorio.dev459376.app648814.AudioCacheLoader.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				loaderReceiver = new AudioCacheLoaderReceiver();
				
				if (loaderReceiver != null) {
					registerReceiver(loaderReceiver, filter);
					loading = false;
					loadingFile = "";
				}
			}	
	}

	/**
	 * Receivers are unregistered first, so no result can touch the cache after it is nulled.
	 * savingFile is reset just before saveCache, so the duplicate-name guard cannot skip this
	 * final save. saveCache must run before cache becomes null, since it does nothing without a
	 * cache. An empty loadedFile means nothing is saved.
	 */
	@Override
	public void onDestroy() {
		
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";	
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";	
		}		
		
		saveCache(loadedFile);
		
		
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Dispatches on the intent action. START_NOT_STICKY means the system does not restart the
	 * service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START needs no work beyond the service being created. SET_ITEM takes no action.
		if (action.equals("com.mivorio.dev459376.app648814.AudioCache.action.START")) {
		}
		else if (action.equals("com.mivorio.dev459376.app648814.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILENAME");
			if (filename == null || filename.length()==0) {
				// A missing or empty FILENAME falls back to the default cache file name.
				// LOAD_CACHE below uses the same name, so a default save and a default load match.
				filename = "com.mivorio.dev459376.app648814_cache.dat";
			}	
			saveCache(filename);
		}
		else if (action.equals("com.mivorio.dev459376.app648814.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILENAME");
			if (filename == null || filename.length()==0) {
				filename = "com.mivorio.dev459376.app648814_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev459376.app648814.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.mivorio.dev459376.app648814.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev459376.app648814.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", false);
			// The boolean result is dropped, so a refused download, such as one with no network,
			// produces no broadcast from this path.
			downloadItem(uri, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev459376.app648814.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
			deleteItem(uri);
		}
		return START_NOT_STICKY;
	}	
	
	/**
	 * Shared by save and load cancels, keyed by FILENAME. Download cancels use the same action but
	 * carry FROM_URI, so listeners tell them apart by the extra.
	 */
	final void broadcastCancelled(String filename) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.mivorio.dev459376.app648814.extra.FILENAME", filename);
		
		sendBroadcast(cancelledIntent);
	}

	/**
	 * Sends a failure that has a uri and a readable message, used when a delete fails.
	 */
	private void broadcastError(String uri, String errorMessage) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", uri);
		
		sendBroadcast(errorIntent);
	}

	
	/**
	 * Sends a failure with no message and an empty FILE extra. It is used for save and load
	 * failures and for download errors that arrive without a message.
	 */
	final void broadcastError() {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev459376.app648814.extra.FILE", "");
		
		sendBroadcast(errorIntent);
	}
	
	
	/**
	 * All three outcomes follow the same steps: match FILENAME to savingFile, send a result
	 * broadcast, clear the in-flight state, then load any pending file. So a switch still goes
	 * ahead after a failed or cancelled save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();		
			if ("com.mivorio.dev459376.app648814.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev459376.app648814.extra.FILENAME", filename);
					
					sendBroadcast(savedIntent);
					
					saving = false;
					savingFile="";
					
					if (pendingFile != null && pendingFile.length()>0) {
						loadCache(pendingFile);
						// loadCache already clears pendingFile when it starts that file. This
						// reset also covers the case where loadCache skips it, for example because
						// the same file is already loading.
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev459376.app648814.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					
					broadcastCancelled(filename);
					
					saving = false;
					savingFile="";
					
					if (pendingFile != null && pendingFile.length()>0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev459376.app648814.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {

					broadcastError();
					
					saving = false;
					savingFile="";
					
					if (pendingFile != null && pendingFile.length()>0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}		
	}


	/**
	 * Only LOADED changes the cache. Cancel and error leave the previous map and loadedFile as
	 * they were and just clear the in-flight state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();		
			if ("com.mivorio.dev459376.app648814.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// loadedFile is set before the map is replaced, so a later switch or onDestroy
					// saves the new map under the name it was loaded from.
					loadedFile = filename;
					// The parcelled map replaces the current one whole; item states changed in the
					// old map since the load began are not carried over.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev459376.app648814.extra.AUDIO_CACHE");
					if (filename.equals(pendingFile)) {
						pendingFile="";
					}
					// The new map has no listener until this call, so status changes would not be
					// broadcast without it.
					cache.setListener(new CacheStore.CacheListener(){
						
						@Override
						public void onStatusChanged(String file,
								CacheStatus status) {
							broadcastStatus(file, status);
							if (listener != null) {
								listener.onStatusChanged(file, status);
							}
						}});

					final Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.mivorio.dev459376.app648814.extra.FILENAME", filename);
					
					sendBroadcast(loadedIntent);
					
					loading = false;
					loadingFile="";
					
				}
			}
			else if ("com.mivorio.dev459376.app648814.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					
					broadcastCancelled(filename);
					
					loading = false;
					loadingFile="";
				}
			}
			else if ("com.mivorio.dev459376.app648814.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {

					broadcastError();
					
					loading = false;
					loadingFile="";
				}
			}
		}		
	}
	
	
	/**
	 * Turns FileDownloader broadcasts into item state changes and re-broadcasts them as AudioCache
	 * actions. URIs the cache does not hold are ignored. The cache is used without a null check
	 * because onDestroy unregisters this receiver before nulling it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev459376.app648814.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {	
					
					final String path = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.TO_PATH");
					
				    // The state changes before the broadcast, so a listener reacting to
				    // DOWNLOADING reads the new state.
				    cache.setItemState(uri, CacheStatus.DOWNLOADING);
				    final Intent downloadingBroadcast = new Intent();
				    downloadingBroadcast.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.DOWNLOADING");
				    downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    downloadingBroadcast.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", uri);
				    downloadingBroadcast.putExtra("com.mivorio.dev459376.app648814.extra.TO_PATH", path);

				    sendBroadcast(downloadingBroadcast);
				}
			}			
			if ("com.mivorio.dev459376.app648814.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {	
					
					final String path = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.TO_PATH");
					
				    // The item is marked complete before the DOWNLOADED state is set, so code
				    // reacting to that state already sees a complete item.
				    cache.setItemComplete(uri, true);
				    cache.setItemState(uri, CacheStatus.DOWNLOADED);
				    // AUTOPLAY comes back from the downloader, which got it from downloadItem's
				    // intent, and is passed on to say whether playback should start.
				    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", false);

				    final Intent downloadedBroadcast = new Intent();
				    downloadedBroadcast.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.DOWNLOADED");
				    downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    downloadedBroadcast.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", uri);
				    downloadedBroadcast.putExtra("com.mivorio.dev459376.app648814.extra.TO_PATH", path);
				    downloadedBroadcast.putExtra("com.mivorio.dev459376.app648814.extra.AUTOPLAY", autoplay);

				    sendBroadcast(downloadedBroadcast);
				}
			}
			else if ("com.mivorio.dev459376.app648814.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {	
					
				    // The CANCELLED rebroadcast carries only FROM_URI, with no TO_PATH.
				    cache.setItemState(uri, CacheStatus.CANCELLED);
				    final Intent cancelledIntent = new Intent("com.mivorio.dev459376.app648814.AudioCache.broadcast.CANCELLED");
				    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    cancelledIntent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", uri);
				    sendBroadcast(cancelledIntent);

				}
			}
			else if ("com.mivorio.dev459376.app648814.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {	
					
				    cache.setItemState(uri, CacheStatus.ERROR);
					// The downloader's message is passed on with the uri when it is non-empty.
					// Otherwise the generic error goes out with neither uri nor message.
					String errorMessage = intent.getStringExtra("com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length()>0) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev459376.app648814.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev459376.app648814.extra.FROM_URI", uri);
						errorIntent.putExtra("com.mivorio.dev459376.app648814.extra.ERROR_MESSAGE", errorMessage);
						
						sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}
				}
			}
		}
		
	}
}
