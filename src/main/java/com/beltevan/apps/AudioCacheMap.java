/*
 * Holds a uri-to-CacheItem map under the instance lock and saves it in a versioned binary file.
 * Each setter goes through edit, which creates the item if needed and stamps its modified time.
 * merge uses those times to keep the newer entry for each uri and deletes files that only the
 * losing entry pointed to. read and write both lock on the class, so across all maps one cache
 * file is read or written at a time; write also locks the map while it writes.
 */
package com.beltevan.apps;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: uri -> CacheItem. Saved as a plain data file in the app's files folder.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteResult(String uri, String path, boolean deleted);
	}

	/**
	 * A shared map with no delete callback.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Written first in every file; read rejects any other value with an IOException.
	 */
	private static final int FILE_VERSION = 1;

	/**
	 * Only setStatus calls it, and outside the map's lock, so the listener may call back into the
	 * map.
	 */
	public AudioCacheApi.StatusListener statusListener;
	/**
	 * Gets the outcome of each file deletion that merge starts; it is read when that deletion
	 * reports back, not when merge runs.
	 */
	public DeleteCallback deleteCallback;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean isTracked(String uri)
	{
		// A null uri is reported as untracked even if a null key was stored through edit.
		return uri != null && items.containsKey(uri);
	}

	public synchronized boolean isInCache(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null && item.cached;
	}

	// the uri's item, or the empty item when it is not tracked
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		// Returns CacheItem.empty() rather than null, so getStatus and getPath read its fields
		// without a check.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String uri)
	{
		return getItem(uri).status;
	}

	public void setStatus(String uri, CacheItem.Status status)
	{
		boolean changed;
		synchronized(this)
		{
			CacheItem item = items.get(uri);
			// Worked out before edit, so a newly created item counts as changed even if its
			// default status already equals the new one.
			changed = item == null || item.status != status;
			// edit runs even when the status is unchanged, so modified is restamped and this entry
			// wins a later merge.
			item = edit(uri);
			item.status = status;
		}
		// Copied to a local and called after the lock is released, so the null check and the call
		// see the same listener.
		AudioCacheApi.StatusListener listener = statusListener;
		if(changed && listener != null)
		{
			listener.onStatusChanged(uri, status);
		}
	}

	public String getPath(String uri)
	{
		return getItem(uri).fileName;
	}

	public synchronized void setPath(String uri, String path)
	{
		// Null is stored as empty, which write's writeUTF needs and which merge treats as having
		// no file.
		edit(uri).fileName = path != null ? path : "";
	}

	public synchronized void setFlag(String uri, boolean cached)
	{
		edit(uri).cached = cached;
	}

	public synchronized void setProgress(String uri, int progress)
	{
		edit(uri).progress = progress;
	}

	// the folder downloads go to
	public String getDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "com.beltevan.apps").getAbsolutePath();
	}

	// the file in the download folder for this uri: its name with a hash of the whole uri in front
	public String generatePath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		// A result of -1 (no dot) or 0 (dot only in front) adds .mp3: "episode" becomes
		// "episode.mp3", ".hidden" becomes ".hidden.mp3", and an empty name becomes ".mp3".
		if(name.lastIndexOf('.') <= 0)
		{
			name += ".mp3";
		}
		// %08x prints the hash as eight hex digits, zero-padded and in two's complement when
		// negative: a hash of 255 gives "000000ff_episode.mp3".
		return new File(getDirectory(), String.format("%08x_%s", uri.hashCode(), name)).getAbsolutePath();
	}

	// takes in the other map's entries; where both have a uri, the newer entry wins and the cached
	// file of the losing one is deleted unless it is the winner's file too
	public void merge(AudioCacheMap other)
	{
		if(other == null || other == this)
		{
			return;
		}

		Map<String, CacheItem> others;
		// The other map is copied under its own lock, which is released before this map's lock is
		// taken, so the two locks are never held together.
		synchronized(other)
		{
			others = new HashMap<>(other.items);
		}

		ArrayList<String[]> orphans = new ArrayList<>();
		synchronized(this)
		{
			for(Map.Entry<String, CacheItem> entry : others.entrySet())
			{
				CacheItem mine = items.get(entry.getKey());
				CacheItem theirs = entry.getValue();
				CacheItem loser = theirs;
				// Strictly newer wins. On a tie the existing entry stays and theirs loses, and a
				// uri found only in other is taken with no loser.
				if(mine == null || theirs.modified > mine.modified)
				{
					// The other map's CacheItem objects go in as they are, so after a merge both
					// maps refer to the same items.
					items.put(entry.getKey(), theirs);
					loser = mine;
				}
				CacheItem winner = items.get(entry.getKey());
				// Example: mine has modified 100 and path A, theirs has 200 and path B; theirs
				// wins, and A is queued if it was cached and still exists.
				if(loser != null && loser.cached && loser.fileName.length() > 0 && !loser.fileName.equals(winner.fileName)
						&& new File(loser.fileName).exists())
				{
					orphans.add(new String[]{entry.getKey(), loser.fileName});
				}
			}
		}

		// Deletions start only after the lock is released; each result goes to the deleteCallback
		// set when it reports back, with the uri and path.
		for(final String[] orphan : orphans)
		{
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
			{
				@Override
				public void onResult(boolean deleted)
				{
					DeleteCallback callback = deleteCallback;
					if(callback != null)
					{
						callback.onDeleteResult(orphan[0], orphan[1], deleted);
					}
				}
			}).execute(orphan[1]);
		}
	}

	// reads a saved map from the app's files folder; FileNotFoundException when there is none
	public static AudioCacheMap read(Context context, String fileName) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		synchronized(AudioCacheMap.class)
		{
			// openFileInput throws FileNotFoundException when no file exists, and it passes
			// through to the caller.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
			try
			{
				if(in.readInt() != FILE_VERSION)
				{
					throw new IOException("Unknown cache file version: " + fileName);
				}
				// The fields are read in exactly the order write puts them in. A count of zero or
				// less reads no entries, and a file shorter than its count ends in EOFException.
				for(int count = in.readInt(); count > 0; count--)
				{
					CacheItem item = new CacheItem();
					String uri = in.readUTF();
					item.fileName = in.readUTF();
					item.cached = in.readBoolean();
					item.status = CacheItem.Status.valueOf(in.readUTF());
					item.progress = in.readInt();
					item.modified = in.readLong();
					map.items.put(uri, item);
				}
			}
			catch(IllegalArgumentException e)
			{
				// Status.valueOf throws IllegalArgumentException on an unknown status name; it is
				// rethrown as an IOException, so callers handle one exception type.
				throw new IOException("Bad cache file: " + fileName, e);
			}
			finally
			{
				in.close();
			}
		}
		return map;
	}

	// writes the map to the app's files folder
	public void write(Context context, String fileName) throws IOException
	{
		synchronized(AudioCacheMap.class)
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
			try
			{
				// The map's lock is taken inside the class lock, so the count and the entries
				// written all come from one view of the map.
				synchronized(this)
				{
					out.writeInt(FILE_VERSION);
					out.writeInt(items.size());
					for(Map.Entry<String, CacheItem> entry : items.entrySet())
					{
						CacheItem item = entry.getValue();
						out.writeUTF(entry.getKey());
						out.writeUTF(item.fileName);
						out.writeBoolean(item.cached);
						out.writeUTF(item.status.name());
						out.writeInt(item.progress);
						out.writeLong(item.modified);
					}
				}
			}
			finally
			{
				out.close();
			}
		}
	}

	// the uri's item, created if needed, stamped as changed now
	private CacheItem edit(String uri)
	{
		// Callers must hold this map's lock; every caller here does.
		CacheItem item = items.get(uri);
		if(item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		// Stamped on every edit, even when nothing changed, because merge compares these times.
		item.modified = System.currentTimeMillis();
		return item;
	}
}
