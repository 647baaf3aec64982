/*
 * Deletes the first path given to execute on a background thread and passes the outcome to the
 * callback on the main thread; false covers no path, a null path or a failed delete.
 */
package com.beltevan.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onResult(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if(callback != null)
		{
			callback.onResult(deleted);
		}
	}
}
