package com.beltevan.apps;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi
{
	// told of every status change of a cached item
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.Status status);
	}
}
