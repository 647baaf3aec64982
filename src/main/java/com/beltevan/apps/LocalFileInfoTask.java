/*
 * Reads a bundled asset's tags with MediaMetadataRetriever on a background thread. It passes the
 * descriptor's offset and length so only that asset's bytes are read, then hands the result to the
 * callback on the main thread.
 */
package com.beltevan.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file, opened from the assets, and closes the file.
 */
public class LocalFileInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public LocalFileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; at least one must be passed.
        AssetFileDescriptor file = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read
            return null;
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback gets null when the retriever could not read the data.
        callback.onTrackInfo(info);
    }
}
