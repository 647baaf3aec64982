/*
 * Handles one queued request at a time on the IntentService worker thread. It reads the track, the
 * optional assets folder and the ringtone type from the intent, picks the matching shared folder,
 * and streams the track from assets or over HTTP into a new sound. On Q and later the file is
 * created through a pending MediaStore row and published by clearing IS_PENDING. Earlier versions
 * write a file in the public directory and then insert its path. The new content uri becomes the
 * system default for the type, and the outcome goes out as a local broadcast carrying that type
 * and any error text.
 */
package com.beltevan.apps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a bundled track, or downloads a web track, into the shared Ringtones, Notifications or
 * Alarms folder, adds it to MediaStore as that kind of sound and makes it the default one.
 * Broadcasts RINGTONE_SET or ERROR locally when done.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.beltevan.apps.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.beltevan.apps.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.beltevan.apps.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.beltevan.apps.SetRingtoneService.ERROR_MESSAGE";

    private static final String BROADCAST_RINGTONE_SET = "com.beltevan.apps.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.beltevan.apps.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to TYPE_RINGTONE when absent. The type is echoed in every broadcast, including
        // this early error.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null) {
            broadcast(BROADCAST_ERROR, type, "No track");
            return;
        }

        final String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = String.valueOf(item.title);
        }
        // The extension is the text after the last dot, lower-cased: bell.MP3 gives mp3 and so
        // audio/mpeg. With no dot, lastIndexOf gives -1, so substring(0) looks up the whole name.
        // An unknown extension falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For each of the three known types exactly one kind flag is true, so MediaStore lists the
        // sound as that kind only. IS_MUSIC false keeps it from being listed as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri soundUri = null;
        // soundUri and file record what has been created so far, so the catch block removes
        // exactly that.
        File file = null;
        try {
            // A bundled file lies under the playlist's folder in assets/, if it has one.
            InputStream in = item.isWebUrl() ? download(item.uri)
                    : getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
            OutputStream out = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore makes the file in the shared folder and opens it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // IS_PENDING 1 hides the new row from other apps until the copy finishes and
                    // the flag is cleared below.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null insert leaves out null, which the check below turns into an
                    // IOException.
                    out = (soundUri != null) ? resolver.openOutputStream(soundUri) : null;
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    file = new File(dir, name);
                    out = new FileOutputStream(file);
                }
                if (out == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }

            // file is null only on the Q path, whose row already exists and now only needs
            // publishing.
            if (file == null) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(soundUri, done, null, null);
            } else {
                String path = file.getAbsolutePath();
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // A file set before is still listed: drop that entry so the path is listed once.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                // DATA gives MediaStore the file's path, which this pre-Q insert needs to tie the
                // row to the written file.
                values.put(MediaStore.MediaColumns.DATA, path);
                soundUri = resolver.insert(contentUri, values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + path);
                }
            }
            // If this throws, control still reaches the cleanup below, which deletes the sound
            // that was just inserted.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException | RuntimeException e) {
            // A failed copy or download, or no write-settings access: nothing is left behind.
            if (soundUri != null) {
                // Removes the MediaStore row, whether it is still pending or was inserted after
                // the copy.
                resolver.delete(soundUri, null, null);
            }
            if (file != null) {
                file.delete();
            }
            broadcast(BROADCAST_ERROR, type, e.toString());
            return;
        }
        broadcast(BROADCAST_RINGTONE_SET, type, null);
    }

    private static InputStream download(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Waits at most 15 s to connect and 30 s between reads. A timeout is an IOException and
        // ends in the error broadcast.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        // Only 200 is accepted. A redirect that HttpURLConnection does not follow itself, such as
        // http to https, also fails here.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + uri);
        }
        return connection.getInputStream();
    }

    private void broadcast(String action, int type, String message) {
        Intent outIntent = new Intent(action);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
        if (message != null) {
            // Only ERROR carries a message. RINGTONE_SET carries just the type.
            outIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
