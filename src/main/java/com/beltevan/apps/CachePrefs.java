package com.beltevan.apps;

/**
 * The app's audio cache settings: downloads on, downloaded files kept while they exist (podcast
 * mode), queued items not downloaded by themselves (sync mode off).
 */
public final class CachePrefs
{
	static boolean enabled = true;
	static boolean podcastMode = true;
	static boolean syncMode = false;

	private CachePrefs()
	{
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static boolean isPodcastMode()
	{
		return podcastMode;
	}

	public static boolean isSyncMode()
	{
		return syncMode;
	}
}
