/*
 * Downloads run one at a time on the IntentService worker thread. Cancels are caught in
 * onStartCommand as they arrive and stamped into a static map of uri to cancel time. A download
 * streams the uri into a .part file beside the target and checks that map before connecting, after
 * each read and at the end. It renames the part file into place only when the body is complete.
 * Each step goes out through echo and broadcast as a local broadcast carrying the request's
 * extras.
 */
package com.beltevan.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and reports each step as a local
 * broadcast that carries the request's extras. A CANCEL for a uri stops its downloads requested
 * before the cancel, whether running or still waiting.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST = "com.beltevan.apps.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL = 500; // ms between progress broadcasts

	// uri -> time of its last cancel request
	private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// a cancel takes effect at once, not after the downloads queued before it
		if(intent != null && "com.beltevan.apps.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			String uri = intent.getStringExtra("com.beltevan.apps.extra.FROM_URI");
			if(uri != null)
			{
				// A cancel without TIMESTAMP is stamped with its arrival time. A request without
				// TIMESTAMP counts as made at 0, so any cancel recorded for its uri stops it.
				cancels.put(uri, intent.getLongExtra("com.beltevan.apps.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || "com.beltevan.apps.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return; // already applied in onStartCommand
		}

		String uri = intent.getStringExtra("com.beltevan.apps.extra.FROM_URI");
		String path = intent.getStringExtra("com.beltevan.apps.extra.TO_PATH");
		long requested = intent.getLongExtra("com.beltevan.apps.extra.TIMESTAMP", 0);
		if(uri == null || uri.length() == 0 || path == null || path.length() == 0)
		{
			broadcast("ERROR", intent, "Nothing to download");
			return;
		}
		// A cancel made while this request waited in the queue stops it before it connects.
		if(isCancelled(uri, requested))
		{
			broadcast("CANCELLED", intent, null);
			return;
		}

		broadcast("DOWNLOADING", intent, null);

		File file = new File(path);
		// Bytes go to path.part, which is renamed to path once the whole body is read, so a cut or
		// cancelled download leaves no partial file at path.
		File partFile = new File(path + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("com.beltevan.apps.extra.ACCEPT_HEADER");
			if(accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();
			if(code < 200 || code >= 300)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}

			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.beltevan.apps.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ';' is compared, trimmed and lower-cased. So
			// "Audio/MPEG; charset=x" matches an entry "audio/mpeg", and entries in the list must
			// be lower case to match.
			if(type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Not an accepted file type (" + type + "): " + uri);
			}

			File dir = file.getParentFile();
			if(dir != null)
			{
				dir.mkdirs();
			}

			long total = Math.max(0, connection.getContentLength());
			long done = 0;
			// Starting at 0 makes the first chunk report at once, since now minus 0 exceeds the
			// interval; after that there is at most one PROGRESS per 500 ms.
			long lastReport = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try
			{
				byte[] buffer = new byte[16 * 1024];
				int n;
				while((n = in.read(buffer)) != -1)
				{
					if(isCancelled(uri, requested))
					{
						break;
					}
					out.write(buffer, 0, n);
					done += n;

					long now = System.currentTimeMillis();
					if(now - lastReport >= PROGRESS_INTERVAL)
					{
						lastReport = now;
						Intent progress = echo("PROGRESS", intent);
						progress.putExtra("com.beltevan.apps.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.beltevan.apps.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}

			// Checked again after the streams close: a cancel that broke the loop, or one that
			// came after the last read, discards the part file instead of renaming it.
			if(isCancelled(uri, requested))
			{
				partFile.delete();
				broadcast("CANCELLED", intent, null);
				return;
			}

			if(!partFile.renameTo(file))
			{
				throw new IOException("Unable to write " + path);
			}

			broadcast("DOWNLOADED", intent, null);
		}
		catch(IOException e)
		{
			// Every failure lands here, a bad status or a failed rename included, and removes the
			// part file.
			partFile.delete();
			broadcast("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}

	// true when a cancel for the uri came at or after this request
	private static boolean isCancelled(String uri, long requested)
	{
		// The map is written on the main thread and read on the worker, hence the concurrent map.
		// Entries are never removed, so a cancel keeps stopping later requests for that uri whose
		// TIMESTAMP is not newer than it.
		Long cancelled = cancels.get(uri);
		return cancelled != null && cancelled >= requested;
	}

	private Intent echo(String name, Intent request)
	{
		Intent intent = new Intent(BROADCAST + name);
		// Every reply carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(request.getExtras() != null)
		{
			intent.putExtras(request.getExtras());
		}
		return intent;
	}

	private void broadcast(String name, Intent request, String errorMessage)
	{
		Intent intent = echo(name, request);
		if(errorMessage != null)
		{
			intent.putExtra("com.beltevan.apps.extra.ERROR_MESSAGE", errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
