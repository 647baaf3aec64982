/*
 * Runs a background service that tracks which audio URIs have local files. It starts downloads
 * through FileDownloader, and it saves, loads and merges named cache files through the
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Requests arrive as
 * onStartCommand actions or as AudioCacheApi calls on a bound instance. The results come back as
 * local broadcasts, which the four inner receivers handle after onCreate registers them. The state
 * they share is the current map `cache` and its `currentFileName`, a static registry of maps keyed
 * by file name, and the `savingFile`/`loadingFile` guards. It also includes `queuedDownloads` and
 * `activeDownloads`, which hold a foreground notification until the last download ends; at that
 * point the map is saved if it changed.
 */
package com.beltevan.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.beltevan.apps.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inner receivers and anonymous listeners read and write this service's fields directly. Every
 * field below is therefore changed both by API calls and by broadcast callbacks.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	// ---------------------------------------------------------------------------------------------
	// MEMBERS
	// ---------------------------------------------------------------------------------------------

	LocalBroadcastManager localBroadcastManager;

	// downloads started by this service that have not finished yet
	private Set<String> queuedDownloads;

	// cache maps registered per cache file name
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * An empty value means no cache file is selected. SAVE_CACHE and LOAD_CACHE fall back to it
	 * when they get no name, and downloads are tagged with it so that results can be routed by
	 * file.
	 */
	private String currentFileName = "";

	/**
	 * Read by the saver receiver after any save outcome; startLoad clears it once a load of that
	 * same file starts.
	 */
	private String pendingLoadFile = ""; // file to load once we finish saving previous one
	/**
	 * Set to empty when the saver receiver is registered. startSave refuses a second save under
	 * the same name while this holds it, and the saver receiver only acts on results whose file
	 * name equals it.
	 */
	private String savingFile; // file we're currently saving to, if we are doing so
	/**
	 * Plays the same role for loads as savingFile does for saves. startLoad ignores a file equal
	 * to it, and loader results for other files are ignored.
	 */
	private String loadingFile; // file we're currently loading from
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads that keep the foreground notification up. It rises once per download handed
	 * off by startDownload and falls on matching DOWNLOADED, CANCELLED, ERROR or updater results.
	 * It is clamped at zero, and reaching zero saves if dirty and stops the foreground state.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * isDirty compares lastModifiedTime with lastSavedTime, and lastSavedTime takes
	 * saveStartedTime rather than the finish time. Example: a save starts at 100, a status changes
	 * at 150 and SAVED arrives at 200. lastSavedTime becomes 100, which is below 150, so the cache
	 * stays dirty.
	 */
	private long lastModifiedTime, lastSavedTime, saveStartedTime;


	/**
	 * An optional second receiver of each status change; it is called after the local broadcast,
	 * and only when it is non-null.
	 */
	private AudioCacheApi.StatusListener externalListener;



	// propagates status changes of the current cache map
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(final String uri, final CacheItem.Status status)
		{
			// Every status change marks the cache dirty. isDirty compares this with lastSavedTime,
			// which is set to the save's start time when the saver reports SAVED.
			lastModifiedTime = System.currentTimeMillis();

			// The status travels as its enum name string, and the URI travels under the FILE
			// extra, not FROM_URI as in the download broadcasts.
			Intent intent = new Intent();
			intent.setAction("com.beltevan.apps.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.beltevan.apps.extra.STATUS", status.name());
			intent.putExtra("com.beltevan.apps.extra.FILE", uri);


			localBroadcastManager.sendBroadcast(intent);


			if(externalListener != null)
			{
				externalListener.onStatusChanged(uri, status);
			}
		}
	};



	// reports the result of deleting files that were in the cache
	private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback()
	{
		// Every map the service creates or adopts is given this callback. A successful deletion
		// becomes a DELETED broadcast, and a failure becomes an ERROR broadcast with a localized
		// message naming the path.
		@Override
		public final void onDeleteResult(final String uri, final String path, final boolean deleted)
		{
			if(deleted)
			{
				broadcastDeleted(uri, path);
			}
			else
			{
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built when the instance is constructed, with only the delete callback; onCreate attaches
	 * statusListener before any request can change a status.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	// ---------------------------------------------------------------------------------------------
	// LIFE-CYCLE
	// ---------------------------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "audio_cache" must match the one used in getNotificationBuilder. Channels
		// exist only from API 26, so older versions skip this. The channel is low importance,
		// hidden on the lock screen, and has no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // create the notification channel on Oreo
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Swaps in a fresh map if the field is null or holds the shared EMPTY placeholder, so the
		// listener on the next line is never attached to the shared instance.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = statusListener;

		// subscribe to the worker services' local broadcasts
		if(downloaderReceiver == null)
		{
			// Subscribes to the five downloader outcomes handled by FileDownloaderReceiver; the
			// DEFAULT category is added here and on each broadcast intent this class builds.
			IntentFilter downloaderIntentFilter = new IntentFilter("com.beltevan.apps.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.beltevan.apps.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.beltevan.apps.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.beltevan.apps.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.beltevan.apps.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		if(saverReceiver == null)
		{
			// Saver results: SAVED, CANCELLED and ERROR. savingFile is reset so that no save
			// counts as in progress for this instance.
			IntentFilter saverIntentFilter = new IntentFilter("com.beltevan.apps.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.beltevan.apps.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.beltevan.apps.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				savingFile = "";
			}
		}


		if(loaderReceiver == null)
		{
			// Loader results, including FILE_NOT_FOUND. Both plain loads and merge loads report
			// through these actions and are told apart by the MERGE_AND_DELETE extra.
			IntentFilter loaderIntentFilter = new IntentFilter("com.beltevan.apps.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.beltevan.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.beltevan.apps.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.beltevan.apps.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFile = "";
			}
		}


		if(updaterReceiver == null)
		{
			// The updater's success action is also named SAVED. Its receiver treats it as a
			// download that finished for a cache file other than the selected one.
			IntentFilter updaterIntentFilter = new IntentFilter("com.beltevan.apps.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.beltevan.apps.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.beltevan.apps.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}

	} // end of onCreate()


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every intent reaching this service must carry an action, because equals is called on it
		// directly.
		String action = intent.getAction();

		if(action.equals("com.beltevan.apps.AudioCache.action.START"))
		{
			// only starts the service
		}
		else if(action.equals("com.beltevan.apps.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");
			// An explicit FILENAME extra wins; otherwise the selected file is used. If both are
			// empty, fileName stays null or empty and startSave drops the request.
			if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}

			// With ONLY_IF_CHANGED set and no status change since the last completed save start,
			// nothing is written. Without the extra, the save always runs.
			boolean onlyIfChanged = intent.getBooleanExtra("com.beltevan.apps.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || this.isDirty())
			{
				saveCacheFile(fileName);
			}
		}
		else if(action.equals("com.beltevan.apps.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}
			// startLoad ignores an empty name and a file already being loaded.
			startLoad(fileName);
		}
		else if(!action.equals("com.beltevan.apps.AudioCache.action.SET_ITEM"))
		{
			if(action.equals("com.beltevan.apps.AudioCache.action.DOWNLOAD"))
			{
				String fromUri = intent.getStringExtra("com.beltevan.apps.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.beltevan.apps.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.beltevan.apps.extra.AUTOPLAY", false);
				// The autoplay PendingIntent is passed through to the downloader and sent back
				// later in the DOWNLOADED or updater SAVED broadcast.
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.beltevan.apps.extra.AUTOPLAY_INTENT");
				startDownload(fromUri, overwrite, autoplay, autoplayIntent);
			}
			else if(action.equals("com.beltevan.apps.AudioCache.action.DELETE"))
			{
				String fromUri = intent.getStringExtra("com.beltevan.apps.extra.FROM_URI");
				deleteFile(fromUri);
			}
		}

		// If the process is killed, the system does not recreate the service until it is
		// explicitly started again.
		return Service.START_NOT_STICKY;
	} // end of onStartCommand()


	// saves the current cache map only if it changed since the last save
	private void saveIfModified(){
		// Writes to currentFileName; when no file is selected, startSave receives an empty name
		// and does nothing.
		if(this.isDirty()){
			startSave(currentFileName, cache);
		}
	}


	/**
	 * Unlike saveIfModified, this saves regardless of isDirty.
	 */
	private void saveCacheFile(String filename)
	{
		startSave(filename, cache);
	}


	// registers the map under the file name and starts the saver, unless that file is already being saved
	private void startSave(String saveFilename, AudioCacheMap map)
	{
		// Example: while "a" is being saved, startSave("a") is dropped, but startSave("b")
		// proceeds and replaces savingFile. After that, outcome broadcasts for "a" no longer match
		// and are ignored.
		if(saveFilename != null && saveFilename.length() > 0 && map != null && !saveFilename.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);

			// The saver intent carries only the file name, so the map is first published in the
			// static registry under that name, where getCacheMap can find it.
			registerMap(saveFilename, map);


			intent.putExtra("com.beltevan.apps.extra.FILENAME", saveFilename);


			savingFile = saveFilename;
			// Captured before the saver starts, so any change made while the save runs leaves the
			// cache dirty afterwards.
			saveStartedTime = System.currentTimeMillis();

			// On API 26 and later, a service started this way must call startForeground shortly
			// after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}


	// starts the loader, unless that file is already being loaded
	final void startLoad(String fromFilename){
		if(fromFilename != null && fromFilename.length() > 0 && !fromFilename.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.beltevan.apps.extra.FILENAME", fromFilename);

			// Set before starting the loader, so a repeat request for the same file is ignored
			// until the loader reports back.
			loadingFile = fromFilename;

			startService(intent);

			// Clears the pending request when it matches, so the saver receiver does not start the
			// same load a second time.
			if(fromFilename.equals(pendingLoadFile))
			{
				pendingLoadFile = "";
			}
		}
	}


	// a null map removes the registration
	public static void registerMap(String cacheFilename, AudioCacheMap cache)
	{
		// Null or empty names are ignored. The registry is static, so it outlives any single
		// service instance for as long as the process lives. ConcurrentHashMap does not accept
		// null values, which is why a null map removes the entry instead.
		if(cacheFilename != null && cacheFilename.length() > 0)
		{
			if(cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}

			if(cacheMaps != null)
			{
				if(cache != null)
				{
					cacheMaps.put(cacheFilename, cache);
				}
				else
				{
					cacheMaps.remove(cacheFilename);
				}
			}
		}
	}


	/**
	 * Returns null for a null or empty name, before the registry exists, or when nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap getCacheMap(String cacheFilename)
	{
		AudioCacheMap map;
		if(cacheFilename != null && cacheFilename.length() > 0)
		{
			map = (cacheMaps != null ? cacheMaps.get(cacheFilename) : null);
		}
		else
		{
			map = null;
		}

		return map;
	}



	// loads the given file to merge it into the current cache, unless it was marked as not found before
	public final void loadAndMerge(String fromFilename)
	{
		// fromFilename must be non-null. A file recorded by markNotFound, or the file currently
		// selected, is skipped. Otherwise the loader runs with MERGE_AND_DELETE, and its LOADED
		// result is handled by the merge branch of AudioCacheLoaderReceiver.
		if(fromFilename.length() > 0){
			boolean notFound;
			if(fromFilename.length() > 0)
			{
				SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				notFound = (settings != null && settings.getBoolean("notfound_" + fromFilename, false));
			}
			else
			{
				notFound = false;
			}

			if(!notFound && !fromFilename.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.beltevan.apps.extra.FILENAME", fromFilename);
				intent.putExtra("com.beltevan.apps.extra.MERGE_AND_DELETE", true);

				startService(intent);
			}
		}
	}


	// switches to the registered map for the file, or creates and loads a new one
	private void switchCache(final String fileName, boolean mergeSavedCache)
	{
		AudioCacheMap map = getCacheMap(fileName);
		// With no map registered, the current map (when merging) or an empty one is registered at
		// once and a load is started. When LOADED arrives for this file, this method runs again
		// with merging on, so entries added in between are kept.
		if(map == null)
		{
			// When merging and a current map exists, that same map is reused and registered under
			// the new name, so its entries carry over. Otherwise the cache starts empty.
			if(!mergeSavedCache || cache == null)
			{
				cache = new AudioCacheMap(deleteListener);
			}
			cache.statusListener = statusListener;

			AudioCacheService.registerMap(fileName, cache);

			startLoad(fileName);
		}
		else
		{
			// A registered map may lack this service's listeners, so they are attached before it
			// becomes current.
			map.deleteCallback = deleteListener;
			map.statusListener = statusListener;

			// Entries of the outgoing map are merged into the registered one. Example: the current
			// map tracks URI X, and the registered map for the target file tracks Y. After the
			// merge, the map that becomes current holds both.
			if(mergeSavedCache && cache != null && map != cache) // no point if same
			{
				map.merge(cache);
			}
			cache = map;
		}

		// Set after the load has been started. The loader's result arrives later by broadcast,
		// when this already holds the new name, so the loader receiver's current-file branch
		// applies it.
		currentFileName = fileName;
	}



	// selects the cache file; the previous one is registered and saved first
	public final void selectFile(final String fileName)
	{
		// fileName must be non-null. On the very first selection, the unsaved in-memory map is
		// merged into the chosen file. On later switches, the old map is registered and saved
		// under its own name, and the new file is entered without merging.
		if(fileName.length() > 0)
		{
			if(cache != null)
			{
				if(!fileName.equals(currentFileName))
				{
					if(currentFileName == null || currentFileName.length() <= 0)
					{
						switchCache(fileName, true);
					}
					else
					{
						// The old map stays registered, so switching back later finds it through
						// getCacheMap instead of reloading from disk.
						registerMap(currentFileName, cache);

						saveCacheFile(currentFileName);

						switchCache(fileName, false);
					}
				}
			}
			else
			{
				switchCache(fileName, false); // nothing to merge
			}
		}
	}


	// true if the cache was modified after the last save
	private boolean isDirty()
	{
		// Both times start at zero, so a new instance counts as clean until the first status
		// change.
		return lastModifiedTime > lastSavedTime;
	}


	/**
	 * The set is created lazily, and the receivers set it back to null once it empties, which is
	 * why every reader checks for null.
	 */
	private void addQueued(String uri)
	{
		if(queuedDownloads == null)
		{
			queuedDownloads = new ArraySet<>();
		}
		queuedDownloads.add(uri);
	}


	final boolean isQueued(String uri)
	{
		return queuedDownloads != null && uri != null && queuedDownloads.contains(uri);
	}


	/**
	 * Never overwrites and never autoplays; the return value is the same as startDownload's.
	 */
	public final boolean download(String fromUri)
	{
		// autoplay false, overwrite false
		return startDownload(fromUri, false, false, null);
	}


	private NotificationCompat.Builder getNotificationBuilder(){
		// Built once and reused, so each progress update changes the same notification. The
		// channel id matches the one created in onCreate.
		if(notificationBuilder == null){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}

		return notificationBuilder;
	}


	// returns true if the file is already cached or the download was handed to the downloader
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI already queued here returns true without another downloader request or another
		// increment of activeDownloads.
		if(isQueued(fromUri))
		{
			// shouldn't need to queue it again
			return true;
		}



		String destDir;
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			// If the URI is flagged as cached and its file exists, the item is set READY and
			// ALREADY_IN_CACHE is broadcast without downloading. If the file is missing from disk,
			// the code falls through and downloads it again.
			if(!overwrite && cache.isInCache(fromUri))
			{
				String path = cache.getPath(fromUri);
				if(new File(path).exists()){

					cache.setStatus(fromUri, CacheItem.Status.READY);

					Intent intent = new Intent();
					intent.setAction("com.beltevan.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.beltevan.apps.extra.FROM_URI", fromUri);
					intent.putExtra("com.beltevan.apps.extra.TO_PATH", path);

					localBroadcastManager.sendBroadcast(intent);

					return true;
				}
			}


			// only send downloads if caching is enabled
			if(CachePrefs.isEnabled())
			{
				// Every new download re-enters the foreground state with the same notification id,
				// which replaces any text left by the previous progress update.
				Notification notification = getNotificationBuilder().setContentText("").build();

				activeDownloads++;

				startForeground(R.id.audio_download_notification, notification);

				// Each setStatus call goes through statusListener, so it broadcasts STATUS_CHANGE
				// and marks the cache dirty.
				cache.setStatus(fromUri, Status.QUEUED);

				destDir = cache.getDirectory();

				File dirs = new File(destDir);
				// Creates the cache directory and its parents if they are missing; the boolean
				// result is not checked.
				dirs.mkdirs();

				// The generated path is stored in the map first, and the intent reads it back, so
				// the downloader writes exactly where the cache expects the file.
				String path = cache.generatePath(fromUri);

				cache.setPath(fromUri, path);


				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.beltevan.apps.extra.FROM_URI", fromUri);
				intent.putExtra("com.beltevan.apps.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.beltevan.apps.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.beltevan.apps.extra.AUTOPLAY", autoplay);

				// The selected file name travels with the download and comes back in every result.
				// If the user switches files in the meantime, the receiver can then tell the
				// result belongs elsewhere and route it to the updater.
				intent.putExtra("com.beltevan.apps.extra.AUDIO_CACHE_FILENAME", currentFileName);

				intent.putExtra("com.beltevan.apps.extra.TIMESTAMP", System.currentTimeMillis());

				if(autoplayIntent != null)
				{
					intent.putExtra("com.beltevan.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// The downloader is always sent false here; the overwrite parameter only decides
				// whether the cache check above is skipped.
				intent.putExtra("com.beltevan.apps.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.beltevan.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);


				this.startService(intent);


				// Recorded after the hand-off; from here on, isQueued blocks duplicate requests,
				// and result handlers decide from it whether to decrement activeDownloads.
				addQueued(fromUri);

				return true;
			}
		}

		// Returns false when there is no map, when the URI is null or empty, or when caching is
		// disabled.
		return false;
	}


	public final void cancelDownload(final String uri)
	{
		// A cancel is sent only for QUEUED or DOWNLOADING items. The downloader's CANCELLED
		// broadcast then updates the status and the counter in FileDownloaderReceiver.
		if(cache != null && uri != null && uri.length() > 0)
		{
			Status status = cache.getStatus(uri);
			if(status == Status.QUEUED || status == Status.DOWNLOADING)
			{
				Intent intent = new Intent("com.beltevan.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.beltevan.apps.extra.FROM_URI", uri);
				intent.putExtra("com.beltevan.apps.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.beltevan.apps.extra.AUDIO_CACHE_FILENAME", currentFileName);


				startService(intent);
			}
		}
	}


	// deletes the cached file of the uri and resets its item
	public final boolean deleteFile(final String uri)
	{
		// Returns true whenever the URI is flagged as cached and caching is enabled, even though
		// the file deletion finishes later or the path is empty. It returns false in every other
		// case.
		if(cache != null && uri != null && uri.length() > 0 && CachePrefs.isEnabled() && cache.isInCache(uri)){

			final String path = cache.getPath(uri);
			if(path != null && path.length() > 0){
				File file = new File(path);
				if(file.exists()){
					// The deletion runs as a FileDeleteTask. Its callback runs after this method
					// has returned and clears the flag before reporting DELETED or an error.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){
						@Override
						public final void onResult(final boolean deleted){
							if(deleted){
								cache.setFlag(uri, false);
								cache.setStatus(uri, Status.READY);

								broadcastDeleted(uri, path);
							}else{
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}else{
					// With no file on disk, the item is reset at once and no DELETED broadcast is
					// sent.
					cache.setFlag(uri, false);
					cache.setStatus(uri, Status.READY);
				}
			}

			return true;
		}

		return false;
	}


	public final CacheItem getItem(String uri)
	{
		// After onDestroy clears the map, callers get CacheItem.empty() instead of null.
		if(cache != null)
		{
			 return cache.getItem(uri);
		}
		else
		{
			return CacheItem.empty();
		}
	}


	public final boolean isTracked(String uri)
	{
		return cache != null && cache.isTracked(uri);
	}

	public final boolean isInCache(String uri)
	{
		return cache != null && cache.isInCache(uri);
	}


	public final void setFlag(String uri, boolean cached)
	{
		if(cache != null)
		{
			cache.setFlag(uri, cached);
		}
	}


	public final void setProgress(String uri, int progress)
	{
		if(cache != null)
		{
			cache.setProgress(uri, progress);
		}
	}


	public final void setStatus(String uri, Status status)
	{
		if(cache != null)
		{
			cache.setStatus(uri, status);
		}
	}


	public final String getPath(String uri)
	{
		// Returns an empty string when no map is present.
		return cache != null ? cache.getPath(uri) : "";
	}


	// the file of that name in the cache folder
	public final String getCachedFilePath(String name)
	{
		// Only the last path segment of name is kept; for example "a/b/c.mp3" resolves to c.mp3
		// inside the cache directory. The EMPTY map supplies the directory when no map is present.
		return new File((cache != null ? cache : AudioCacheMap.EMPTY).getDirectory(), new File(name).getName()).getAbsolutePath();
	}



	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before saveIfModified runs. The saver started there
		// therefore reports to no receiver of this instance, and savingFile has already been
		// reset.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfModified();

		// Listeners are detached so the map no longer calls into this destroyed service; the map
		// itself stays reachable through the static registry if it was registered.
		if(cache != null)
		{
			// detach listeners
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		// From here on, the API methods see a null map and return their empty defaults.
		cache = null;

		super.onDestroy();
	} // end of onDestroy()



	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	// =============
	//    BINDING
	// =============

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalBinder wrapping this service instance.
		return new LocalBinder<>(this);
	}


	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}


	// ====================
	//     DOWNLOAD EVENTS
	// ====================

	final void broadcastDownloaded(String uri, String path)
	{
		// Used both by the downloader receiver and by the updater receiver when a download
		// finishes.
		Intent intent = new Intent();
		intent.setAction("com.beltevan.apps.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.beltevan.apps.extra.FROM_URI", uri);
		intent.putExtra("com.beltevan.apps.extra.TO_PATH", path);

		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastLoaded(String filename)
	{
		// Sent after a plain load of the selected file and after a merge load that replaced the
		// current map.
		Intent intent = new Intent();
		intent.setAction("com.beltevan.apps.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.beltevan.apps.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}



	final void broadcastCancelled(String filename){
		// Reports a cancelled save or a cancelled load; both carry the file name.
		Intent intent = new Intent();
		intent.setAction("com.beltevan.apps.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.beltevan.apps.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}



	final void broadcastDeleted(final String uri, final String path){
		Intent intent = new Intent();
		intent.setAction("com.beltevan.apps.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.beltevan.apps.extra.FROM_URI", uri);
		intent.putExtra("com.beltevan.apps.extra.TO_PATH", path);


		localBroadcastManager.sendBroadcast(intent);
	}


	/* ====================
	    ANY DOWNLOAD EVENTS
	   ==================== */

	final void broadcastError()
	{
		// A generic error with an empty FILE extra and no message, used when no detail is
		// available.
		Intent intent = new Intent();
		intent.setAction("com.beltevan.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.beltevan.apps.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastErrorMessage(String uri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.beltevan.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.beltevan.apps.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.beltevan.apps.extra.FILE", uri);

		localBroadcastManager.sendBroadcast(intent);
	}


	// remembers that the file was not found, so it is not loaded for merging again
	private static void markNotFound(Context context, String fileThatWasntFound){
		// The flag is written asynchronously by apply() and is never cleared by this class. Once
		// written, loadAndMerge skips that file for good.
		if(fileThatWasntFound != null && fileThatWasntFound.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + fileThatWasntFound, true);
					editor.apply();
				}
			}
		}
	}


	// -----------------------------------------------------------------------------------------------------------------------------------------------
	// DOWNLOADER
	// -----------------------------------------------------------------------------------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each action is tested in its own if; one intent matches at most one of them.
			String action = intent.getAction();
			String notificationText; // only used on progress

			// The downloader echoes the AUDIO_CACHE_FILENAME that startDownload or cancelDownload
			// attached.
			String affectedFile = intent.getStringExtra("com.beltevan.apps.extra.AUDIO_CACHE_FILENAME");
			// true if the download belongs to the currently selected cache file
			boolean isVisibleFile = (affectedFile != null && affectedFile.equals(currentFileName));

			if("com.beltevan.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				String uri = intent.getStringExtra("com.beltevan.apps.extra.FROM_URI");

				// A result is applied when it belongs to the selected file or when the URI is
				// tracked in the current map. All other results are ignored here. addQueued does
				// not increment activeDownloads, so it only marks the URI as already in progress.
				if(uri != null && uri.length() > 0 && (isVisibleFile || cache.isTracked(uri))){
					String path = intent.getStringExtra("com.beltevan.apps.extra.TO_PATH");

					cache.setStatus(uri, Status.DOWNLOADING);
					addQueued(uri);


					Intent newIntent = new Intent();
					newIntent.setAction("com.beltevan.apps.AudioCache.broadcast.DOWNLOADING");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.beltevan.apps.extra.FROM_URI", uri);
					newIntent.putExtra("com.beltevan.apps.extra.TO_PATH", path);

					localBroadcastManager.sendBroadcast(newIntent);
				}
			}


			if("com.beltevan.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				String uri = intent.getStringExtra("com.beltevan.apps.extra.FROM_URI");
				if(uri != null && uri.length() > 0){

					// A download can satisfy both this test and the not-visible branch below. This
					// happens when its file is not the selected one but the current map also
					// tracks the URI.
					if(isVisibleFile || cache.isTracked(uri)){
						String path = intent.getStringExtra("com.beltevan.apps.extra.TO_PATH");


						cache.setFlag(uri, true);
						cache.setStatus(uri, Status.DOWNLOADED);


						boolean autoplay = intent.getBooleanExtra("com.beltevan.apps.extra.AUTOPLAY", false);
						if(autoplay){
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.beltevan.apps.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null){
								try {
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException e){
									// the autoplay target is gone; nothing to play
								}
							}
						}


						// Captured before the URI is removed, because the decrement below depends
						// on it.
						boolean wasQueued = isQueued(uri);

						if(queuedDownloads != null){
							queuedDownloads.remove(uri);
							if(queuedDownloads.isEmpty()){
								queuedDownloads = null;
							}
						}

						broadcastDownloaded(uri, path);


						// Example: with two downloads active, the first to finish leaves a count
						// of 1 and the notification stays. The second brings it to 0, which saves
						// if dirty and removes the notification with stopForeground(true).
						if(isVisibleFile || wasQueued){
							activeDownloads--;
							if(activeDownloads <= 0){
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}

					// For another cache file, the updater is started with all the downloader's
					// extras plus the file name, key and path. Its SAVED result is handled by
					// AudioCacheUpdaterReceiver.
					if(!isVisibleFile){
						// the download belongs to another cache file; let the updater record it there
						String path = intent.getStringExtra("com.beltevan.apps.extra.TO_PATH");


						if(affectedFile != null && !affectedFile.isEmpty())
						{
							if(uri != null && !uri.isEmpty())
							{
								if(path != null && !path.isEmpty())
								{
									Intent updaterIntent = new Intent("com.beltevan.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if(intent != null)
									{
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra("com.beltevan.apps.extra.AUDIO_CACHE_FILENAME", affectedFile);
									updaterIntent.putExtra("com.beltevan.apps.extra.KEY", uri);
									updaterIntent.putExtra("com.beltevan.apps.extra.PATH", path);

									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			}


			if("com.beltevan.apps.FileDownloader.broadcast.PROGRESS".equals(action)){
				String uri = intent.getStringExtra("com.beltevan.apps.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (isVisibleFile || cache.isTracked(uri))){
					long bytesDownloaded = intent.getLongExtra("com.beltevan.apps.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.beltevan.apps.extra.TOTAL_BYTES", 0);

					notificationText = "";
					String path = intent.getStringExtra("com.beltevan.apps.extra.TO_PATH");
					if(path != null){ // show only the file name
						// Keeps only the text after the last '/' (or '\' if there is none).
						// Example: "/data/x/song.mp3" gives index 7, then 8, and the text
						// "song.mp3". A path with no separator is shown whole.
						int lio = path.lastIndexOf('/');
						if(lio < 0) lio = path.lastIndexOf('\\');
						if(lio >= 0) lio++; else lio = 0;
						notificationText = path.substring(lio);
					}

					// setProgress takes ints, so the byte counts are cast; sizes above
					// Integer.MAX_VALUE do not fit.
					Notification n = getNotificationBuilder().setContentText(notificationText).setProgress((int)totalBytes, (int)bytesDownloaded, false).build();
					notificationManager.notify(R.id.audio_download_notification, n);
				}
			}


			if("com.beltevan.apps.FileDownloader.broadcast.CANCELLED".equals(action)){
				String uri = intent.getStringExtra("com.beltevan.apps.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (isVisibleFile || cache.isTracked(uri))){

					// The CANCELLED status is stored through statusListener, so the item's change
					// is broadcast and marks the cache dirty.
					cache.setStatus(uri, Status.CANCELLED);

					if(isVisibleFile || isQueued(uri)){
						if(queuedDownloads != null){
							queuedDownloads.remove(uri);
							if(queuedDownloads.isEmpty()){
								queuedDownloads = null;
							}
						}

						activeDownloads--;
						if(activeDownloads <= 0){
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}


			if("com.beltevan.apps.FileDownloader.broadcast.ERROR".equals(action)){
				String uri = intent.getStringExtra("com.beltevan.apps.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (isVisibleFile || cache.isTracked(uri))){
					String errorMessage = intent.getStringExtra("com.beltevan.apps.extra.ERROR_MESSAGE");

					cache.setStatus(uri, Status.ERROR);

					// The downloader's own message is forwarded when present; otherwise a generic
					// error is sent.
					if(errorMessage != null && errorMessage.length() > 0){
						Intent newIntent = new Intent();
						newIntent.setAction("com.beltevan.apps.AudioCache.broadcast.ERROR");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.beltevan.apps.extra.ERROR_MESSAGE", errorMessage);
						newIntent.putExtra("com.beltevan.apps.extra.FILE", uri);
						localBroadcastManager.sendBroadcast(newIntent);
					}else{
						broadcastError();
					}

					if(isVisibleFile || isQueued(uri)){
                        if(queuedDownloads != null){
                            queuedDownloads.remove(uri);
                            if(queuedDownloads.isEmpty()){
                                queuedDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
                        }
					}
				}
			}
		}
	}




	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;

			if("com.beltevan.apps.AudioCacheSaver.broadcast.SAVED".equals(action)){
				filename = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");


				// Only the outcome of the save this instance is tracking is handled; outcomes for
				// other names are ignored.
				if(filename != null && filename.equals(savingFile))
				{
					// Uses the start time, so any changes made during the save stay dirty (see the
					// example at lastModifiedTime).
					lastSavedTime = saveStartedTime;

					Intent newIntent = new Intent();
					newIntent.setAction("com.beltevan.apps.AudioCache.broadcast.SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.beltevan.apps.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(newIntent);

					savingFile = "";

					// A load that was held back until this save ended starts now. The same happens
					// on CANCELLED and ERROR, so a failed save does not block the load.
					if(pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						startLoad(pendingLoadFile);
						pendingLoadFile = "";
					}
				}

			}


			if("com.beltevan.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				filename = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");

				if(filename != null && filename.equals(savingFile))
				{
					// lastSavedTime is left unchanged, so the cache stays dirty after a cancelled
					// save.
					broadcastCancelled(filename);
					savingFile = "";

					if(pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						startLoad(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}


			if("com.beltevan.apps.AudioCacheSaver.broadcast.ERROR".equals(action)){
				filename = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");

				if(filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";

					if(pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						startLoad(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}




	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;

			if("com.beltevan.apps.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					// This branch handles the merge loads that loadAndMerge started, not normal
					// loads.
					if(intent.getBooleanExtra("com.beltevan.apps.extra.MERGE_AND_DELETE", false))
					{
						boolean switched = false;

						if(filename != null && filename.length() > 0)
						{
							if(filename != null && !filename.equals(currentFileName))
							{
								// The merge happens only if a map is registered under the loaded
								// name; otherwise switched stays false and nothing is broadcast.
								AudioCacheMap map = getCacheMap(filename);
								if(map != null)
								{
									if(map != null)
									{
										map.deleteCallback = deleteListener;
										map.statusListener = statusListener;


										if(map != cache && cache != null)
										{
											// Entries of the current map are merged into the
											// loaded one. The loaded map then becomes current and
											// is registered under the selected file's name.
											map.merge(cache);
										}


										// the merged map becomes the map of the current file
										cache = map;

										AudioCacheService.registerMap(currentFileName, cache);
									}


									// delete the merged file
									File file = getFileStreamPath(filename);
									String path = file.getAbsolutePath();
									if(file.exists()){
										new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){
											@Override
											public final void onResult(final boolean deleted){
												// result is ignored
											}
										}).execute(path);
									}


									// Marks the file so that loadAndMerge will not start another
									// merge load for it.
									markNotFound(AudioCacheService.this, filename);


									if(filename != null && filename.length() > 0 && cacheMaps != null)
									{
										// Drops the registry entry under the old name, because
										// that map is now registered under the selected file.
										cacheMaps.remove(filename);
									}

									switched = true;
								}
							}
						}

						if(switched)
						{
							// Marking the cache dirty makes the next saveIfModified write the
							// merged map.
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFileName))
					{
						// The loader's map is now registered under this name, so switchCache takes
						// its registered-map path and merges the entries gathered meanwhile into
						// it.
						switchCache(filename, true);

						if(filename.equals(pendingLoadFile))
						{
							pendingLoadFile = "";
						}


						// Marks the cache dirty, since the merged map differs from what is on
						// disk.
						lastModifiedTime = System.currentTimeMillis();


						broadcastLoaded(filename);



						loadingFile = "";
					}
					else if(filename.equals(loadingFile))
					{
						// A load of a file that is not selected is not applied, but it ends.
						loadingFile = "";
					}
				}
			}


			if("com.beltevan.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");
				// Only a cancel of the load in progress is reported, and it frees loadingFile for
				// a new request.
				if(filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);

					loadingFile = "";
				}
			}


			if("com.beltevan.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");

				// A missing merge source is marked so that it is not tried again. A missing
				// selected file only produces an error, and it is not marked.
				if(intent.getBooleanExtra("com.beltevan.apps.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if(filename != null && filename.equals(loadingFile))
					{
						broadcastError();

						loadingFile = "";
					}
				}
			}


			if("com.beltevan.apps.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");

				if(intent.getBooleanExtra("com.beltevan.apps.extra.MERGE_AND_DELETE", false))
				{
					// errors of merge loads are not reported
				}
				else
				{
					// A failed plain load is reported only if it is the load this instance is
					// tracking.
					if(filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}




	// receives the results of recording downloads in other cache files
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// This SAVED means the downloader's result was recorded in another cache file. The
			// AUTOPLAY and AUTOPLAY_INTENT extras were copied over from the downloader's
			// broadcast.
			if("com.beltevan.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)){
				String key = intent.getStringExtra("com.beltevan.apps.extra.KEY");
				if(key != null && key.length() > 0){
					String path = intent.getStringExtra("com.beltevan.apps.extra.PATH");

					if(intent.getBooleanExtra("com.beltevan.apps.extra.AUTOPLAY", false)){

						PendingIntent autoplayIntent = intent.getParcelableExtra("com.beltevan.apps.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null){
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e){
								// the autoplay target is gone; nothing to play
							}
						}
					}


					// Only downloads queued by this instance lower the counter. DOWNLOADED is
					// broadcast either way.
					if(AudioCacheService.this.isQueued(key)){

						if(queuedDownloads != null){
							queuedDownloads.remove(key);
							if(queuedDownloads.isEmpty()){
								queuedDownloads = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(key, path);

						activeDownloads--;
						if(activeDownloads <= 0){
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}else{
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}


			if("com.beltevan.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.beltevan.apps.extra.KEY");
				if(key != null && key.length() > 0)
				{
					// A cancelled update of a queued download releases its slot in the counter
					// without broadcasting anything.
					if(AudioCacheService.this.isQueued(key)){
						if(queuedDownloads != null){
							queuedDownloads.remove(key);
							if(queuedDownloads.isEmpty()){
								queuedDownloads = null;
							}
						}

						activeDownloads--;
						if(activeDownloads <= 0){
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}


			if("com.beltevan.apps.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.beltevan.apps.extra.KEY");
				if(key != null && key.length() > 0)
				{
					// An updater error is handled like a cancel: the slot is released, and no
					// error broadcast is sent.
					if(AudioCacheService.this.isQueued(key)){
						if(queuedDownloads != null){
							queuedDownloads.remove(key);
							if(queuedDownloads.isEmpty()){
								queuedDownloads = null;
							}
						}

						activeDownloads--;
						if(activeDownloads <= 0){
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
} // end of public class AudioCacheService
