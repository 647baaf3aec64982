package com.beltevan.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records downloads in cache files other than the selected one. SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the saved
 * file) and saves that file; broadcasts SAVED, CANCELLED (stopped before saving) or ERROR with the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private int notificationId;
	private volatile boolean stopped;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		notificationId = NotificationIds.next();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || !"com.beltevan.apps.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String fileName = intent.getStringExtra("com.beltevan.apps.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.beltevan.apps.extra.KEY");
		String path = intent.getStringExtra("com.beltevan.apps.extra.PATH");
		String result;
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if(map == null)
			{
				try
				{
					map = AudioCacheMap.read(this, fileName);
				}
				catch(FileNotFoundException e)
				{
					map = new AudioCacheMap(null); // the file's first entry
				}
			}
			map.setPath(key, path);
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);

			if(stopped)
			{
				result = "CANCELLED";
			}
			else
			{
				map.write(this, fileName);
				result = "SAVED";
			}
		}
		catch(IOException e)
		{
			result = "ERROR";
		}

		Intent reply = new Intent("com.beltevan.apps.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}
}
