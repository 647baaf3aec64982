package com.beltevan.apps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out notification and request ids, a new one each call.
 */
public final class NotificationIds
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private NotificationIds()
	{
	}

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
