/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. LOAD, EXPAND and SAVE intents run one at a time in
 * onHandleIntent. CANCEL is acted on in onStartCommand, on the main thread, so it can flag the
 * loader or builder while a job is still running. A successful load or expansion is stored in the
 * static currentPlaylist, which EXPAND and SAVE read, so one of those (or setCurrentPlaylist) must
 * come first. Every status change is written to the status field and to shared preferences, where
 * the static getStatus helpers read it.
 */
package com.beltevan.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.beltevan.apps.Playlist.PlaylistBuilder;
import com.beltevan.apps.Playlist.PlaylistLoader;
import com.beltevan.apps.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587777_PlaylistManager extends IntentService
{
    /**
     * Static, so the result outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;

    /**
     * Once set, this flag stays true for this instance, so any later intent handled by the same
     * instance is also treated as cancelled.
     */
    private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @SuppressWarnings("deprecation")
	public Audio587777_PlaylistManager()
    {
        super("Audio587777_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader used for saving is left running, so a save in progress is not cut off when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = CancelMode.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null) {

            String action = intent.getAction();

            // onHandleIntent would only see CANCEL after the queued jobs finish, so the flags are
            // set here, where they reach the job that is running now.
            if ("com.beltevan.apps.Audio587777.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = CancelMode.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();

            }

        }

        // The intent is still queued, but the CANCEL branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.beltevan.apps.Audio587777.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the maximum age defaults to one day. createLoadIntent
                // passes 0, which disables the age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.beltevan.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a playlist that finished loading
                // is dropped and not stored in currentPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.beltevan.apps.Audio587777.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.beltevan.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // Without a playlist, the status extra carries the reason set in loadPlaylist,
                    // such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                    // failed.
                    Intent i = new Intent();
                    i.setAction("com.beltevan.apps.Audio587777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.beltevan.apps.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if ("com.beltevan.apps.Audio587777.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist already held in currentPlaylist, which is
                // replaced by the expanded one on success.
                Playlist compressedPlaylist = currentPlaylist;

                if (compressedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String compressedPlaylistId = compressedPlaylist.id;

                // Each id must name a string-array resource, because getStringArray is called on
                // all four.
                int filesResId = intent.getIntExtra("com.beltevan.apps.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.beltevan.apps.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.beltevan.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.beltevan.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME");
                // Saving is requested only when the flag is set and the filename is not empty. A
                // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.beltevan.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compressedPlaylist.id);
                    return;
                } else if (compressedPlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The builder is kept in a field so that a CANCEL arriving during
                        // addTracks or build can reach it.
                        builder = new PlaylistBuilder(compressedPlaylist.id, compressedPlaylist.name);
                        if (builder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                            builder.title = compressedPlaylist.title;
                            builder.source = compressedPlaylist.source;
                            builder.path = compressedPlaylist.path;
                            builder.url = compressedPlaylist.url;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }

                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compressedPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the playlist as it was before expansion, not the
                    // expanded result.
                    AudioService.onPlaylistExpanded(compressedPlaylist);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.beltevan.apps.Audio587777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra("com.beltevan.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see the expansion
                    // before any SAVED or error broadcast.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, compressedPlaylistId);
                }
            } else if ("com.beltevan.apps.Audio587777.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME");

                // If nothing has been loaded or expanded yet, currentPlaylist is null and
                // savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if ("com.beltevan.apps.Audio587777.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is recent enough. Otherwise it returns null
     * with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader
     * was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the age is measured from when the request
            // began.
            long currentTime = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                ;
            }

            else {
                long age = (currentTime - loader.lastModified);

                // A maxAge of zero or less accepts any age. Otherwise the file must not be dated
                // in the future and must be no older than maxAge. For example, a file two hours
                // old gives 7,200,000 ≤ 86,400,000 against one day, which counts as FRESH.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused for saving. Because the status is SAVING, onDestroy does not
        // cancel it.
        loader = new PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction("com.beltevan.apps.Audio587777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so getStatus called from another component sees the new value
     * at once.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.beltevan.apps.Audio587777.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
     * to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.beltevan.apps.Audio587777.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 makes the LOAD accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent i = new Intent();

        i.setAction("com.beltevan.apps.Audio587777.PlaylistManager.action.LOAD");
        i.setClass(context, Audio587777_PlaylistManager.class);
        i.putExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.beltevan.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }

    /**
     * The current status name tells receivers why the request failed; the filename and playlist id
     * are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction("com.beltevan.apps.Audio587777.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.beltevan.apps.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            i.putExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            i.putExtra("com.beltevan.apps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Every action and broadcast name this service uses begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.beltevan.apps.Audio587777.PlaylistManager.";
    }
}
