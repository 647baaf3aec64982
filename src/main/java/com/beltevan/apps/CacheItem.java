package com.beltevan.apps;

/**
 * The cache's record of one uri: where its file goes, whether it is cached, what is happening to it
 * and the playback position.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public String fileName = ""; // the cached file's path
	public boolean cached;
	public Status status = Status.READY;
	public int progress; // playback position, ms

	long modified; // last change, ms; the newer entry wins a merge

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
