/*
 * Saves one request at a time on the IntentService worker thread. onStartCommand first puts the
 * service in the foreground with an ongoing notification, then queues the intent. onHandleIntent
 * writes the map AudioCacheService registered under the file name, and a missing map counts as
 * ERROR. Each outcome is broadcast locally with all of the request's extras, so a receiver can
 * match it to its request.
 */
package com.beltevan.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, and
 * broadcasts SAVED, CANCELLED (stopped before writing) or ERROR with the request's extras.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private int notificationId;
	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread; a request still queued then ends as CANCELLED without writing.
	 */
	private volatile boolean stopped;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		if(intent == null)
		{
			return;
		}
		String fileName = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result;
		if(map == null)
		{
			result = "ERROR";
		}
		else if(stopped)
		{
			result = "CANCELLED";
		}
		else
		{
			try
			{
				map.write(this, fileName);
				result = "SAVED";
			}
			catch(IOException e)
			{
				result = "ERROR";
			}
		}

		Intent reply = new Intent("com.beltevan.apps.AudioCacheSaver.broadcast." + result);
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
