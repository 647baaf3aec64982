package com.beltevan.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files folder into a new cache map registered under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (stopped before registering) or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	private volatile boolean stopped;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
		{
			return;
		}
		String fileName = intent.getStringExtra("com.beltevan.apps.extra.FILENAME");
		String result;
		try
		{
			AudioCacheMap map = AudioCacheMap.read(this, fileName);
			if(stopped)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheService.registerMap(fileName, map);
				result = "LOADED";
			}
		}
		catch(FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e)
		{
			result = "ERROR";
		}

		Intent reply = new Intent("com.beltevan.apps.AudioCacheLoader.broadcast." + result);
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
