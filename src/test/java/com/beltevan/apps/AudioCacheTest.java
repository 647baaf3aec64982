/*
 * Drives the audio cache service against a loopback HTTP server, with the test standing in for the
 * host. Intents the services start are collected from the Robolectric application and handed by
 * run() to the matching service, and a local broadcast receiver records each cache event in order
 * together with its intent. Downloads, deletes, saving, loading and merging of cache map files,
 * switching the selected file, and the foreground notification are checked through those events,
 * the files on disk and the service's queries.
 */
package com.beltevan.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio cache's jobs, the test playing the host: it hands each started intent to its service. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key the cache intents carry.
     */
    static final String X = "com.beltevan.apps.extra.";
    HttpServer server;
    String base;
    Application app;
    AudioCacheService cache;
    FileDownloader downloader;
    /**
     * events and eventIntents grow in step, so one index gives an event's name and its intent.
     */
    final List<String> events = new ArrayList<>();
    final List<Intent> eventIntents = new ArrayList<>();
    /**
     * Started intents meant for a service run() does not handle, such as the autoplay intent to
     * AudioService.
     */
    final List<Intent> unhandled = new ArrayList<>();
    /**
     * Progress maximum read from the download notification on a PROGRESS broadcast; stays -1 until
     * one arrives while that notification is posted.
     */
    int progressMax = -1;

    /**
     * A 40000-byte body that depends on the path, so each served file can be compared byte for
     * byte with what was written; adding i keeps it from just repeating the path.
     */
    static byte[] body(String path) {
        byte[] b = new byte[40000];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (path.charAt(i % path.length()) + i);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        Start.freshProcess();
        // Runs AsyncTask work inline on the calling thread, so it finishes within the call or
        // looper idle that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, read back below for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", e -> {
            String path = e.getRequestURI().getPath();
            // Paths starting with /gone or ending in .rss answer 404 with no body; every other
            // path answers 200 with its body, typed text/html for .html and audio/mpeg otherwise.
            if (path.startsWith("/gone") || path.endsWith(".rss")) {
                e.sendResponseHeaders(404, -1);
            } else {
                byte[] b = body(path);
                e.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                e.sendResponseHeaders(200, b.length);
                try (OutputStream out = e.getResponseBody()) { out.write(b); }
            }
            e.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        IntentFilter filter = new IntentFilter("com.beltevan.apps.FileDownloader.broadcast.PROGRESS");
        // Registers for each cache event name under the cache's broadcast prefix, alongside the
        // downloader's progress broadcast.
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR CANCELLED DELETED SAVED LOADED".split(" "))
            filter.addAction("com.beltevan.apps.AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("PROGRESS")) { // the cache service has shown this progress by now
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    // n is null when no download notification is posted at that moment, leaving
                    // progressMax as it was.
                    if (n != null) progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                    return;
                }
                // Keeps only the part after the last dot, e.g. DOWNLOADED.
                events.add(action.substring(action.lastIndexOf('.') + 1));
                eventIntents.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Only the last test sets the proxy properties; clearing them sends later tests straight
        // to their own addresses.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    void idle() {
        // Runs every message due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every started intent to its service, as the host would: cancels reach the downloader at once. */
    void run() {
        idle();
        // Gathers every intent started so far before handling any, since handling them starts
        // more.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        while (!started.isEmpty()) {
            // Cancels go to the downloader's onStartCommand before any intent of the batch is
            // handled, so a cancel sent before run() is seen ahead of the download it names.
            for (Intent i : started)
                if ("com.beltevan.apps.FileDownloader.action.CANCEL".equals(i.getAction())) downloader.onStartCommand(i, 0, 1);
            for (Intent i : started) {
                String cls = i.getComponent().getClassName();
                // The downloader is one long-lived instance; the saver, loader and updater each
                // get a new instance per intent.
                if (cls.equals(FileDownloader.class.getName())) downloader.onHandleIntent(i);
                else if (cls.equals(AudioCacheSaver.class.getName())) Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(i);
                else if (cls.equals(AudioCacheLoader.class.getName())) Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(i);
                else if (cls.equals(AudioCacheUpdater.class.getName())) Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(i);
                else unhandled.add(i);
                // Idling after each intent delivers its broadcasts and lets the cache react before
                // the next one.
                idle();
            }
            started.clear();
            // The loop ends once handling a batch starts no further services.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        }
    }

    Intent action(String name) {
        return new Intent("com.beltevan.apps.AudioCache.action." + name);
    }

    Intent last(String event) {
        int i = events.lastIndexOf(event);
        // Null when that event never came.
        return i < 0 ? null : eventIntents.get(i);
    }

    /**
     * Returns the TO_PATH of the latest DOWNLOADED event, and throws if the download did not end
     * in DOWNLOADED.
     */
    String download(String uri) {
        cache.onStartCommand(action("DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
        run();
        return last("DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndAutoplays() throws Exception {
        // dl.dat does not exist yet, which gives the ERROR the events start with.
        cache.selectFile("dl.dat");
        run();
        String uri = base + "/show/ep1.mp3";
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(action("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // The download notification holds the service in the foreground from the start command on,
        // before any intent is handled.
        assertFalse(shadowOf(cache).isForegroundStopped());
        run();

        // ERROR: dl.dat did not exist yet; SAVED: the last download's end saves the changes
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "DOWNLOADED", "SAVED"), events);
        String path = last("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertArrayEquals(body("/show/ep1.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isInCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        // 40000 is the served body's length, so the notification's progress maximum is the file
        // size.
        assertEquals(40000, progressMax);
        // The autoplay shows up as the AudioService intent run() could not hand on.
        assertEquals(AudioService.class.getName(), unhandled.get(0).getComponent().getClassName());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second download of a cached uri returns true, reports ALREADY_IN_CACHE with the same
        // path once the looper idles, and starts no service.
        assertTrue(cache.download(uri));
        idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/a.mp3";
        String path = download(uri);
        cache.onStartCommand(action("DELETE").putExtra(X + "FROM_URI", uri), 0, 1);
        run();
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(uri));
        // After the delete the uri is still tracked, back in READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void refusedTypeFailedFetchAndCancelEndTheDownload() {
        String page = base + "/page.html", gone = base + "/gone.mp3", cancelled = base + "/c.mp3";
        // All three are queued before run(), and the cancel is issued while the third is still
        // waiting.
        cache.download(page);
        cache.download(gone);
        cache.download(cancelled);
        cache.cancelDownload(cancelled);
        run();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(gone).status);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(cancelled).status);
        // The later error, for the 404, names the gone uri; the earlier one, for the page, names
        // its text/html type.
        assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(gone, last("ERROR").getStringExtra(X + "FILE"));
        assertTrue(eventIntents.get(events.indexOf("ERROR")).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        for (String uri : new String[]{page, gone, cancelled}) {
            assertFalse(cache.isInCache(uri));
            // getPath still answers for the failed uris, but no file is left there.
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        assertFalse(events.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void saveAndLoadTheMap() throws Exception {
        String uri = base + "/s.mp3";
        String path = download(uri);
        cache.onStartCommand(action("SAVE_CACHE").putExtra(X + "FILENAME", "s.dat"), 0, 1);
        run();
        assertEquals("s.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("s.dat").exists());

        AudioCacheService.registerMap("s.dat", null); // a new process: nothing in memory
        // A second service instance, so the map can only come from s.dat on disk.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(action("LOAD_CACHE").putExtra(X + "FILENAME", "s.dat"), 0, 1);
        // The load is started before s.dat is selected, and it still lands, as LOADED and the
        // entries show.
        other.selectFile("s.dat");
        run();
        assertEquals("s.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(other.isInCache(uri));
        assertEquals(path, other.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(uri).status);
    }

    @Test
    public void missingFileOnLoadIsAnErrorAndAnUnchangedMapIsNotSaved() throws Exception {
        cache.onStartCommand(action("LOAD_CACHE").putExtra(X + "FILENAME", "none.dat"), 0, 1);
        run();
        assertEquals(Arrays.asList("ERROR"), events);
        // A failed load registers no map under that file name.
        assertNull(AudioCacheService.getCacheMap("none.dat"));

        cache.selectFile("u.dat");
        // A status change marks the map changed, so an ONLY_IF_CHANGED save without FILENAME goes
        // ahead for the selected u.dat.
        cache.setStatus("k", CacheItem.Status.QUEUED);
        cache.onStartCommand(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        run();
        assertEquals("u.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        // The sleeps put at least two milliseconds between steps, so times taken at each step
        // differ.
        Thread.sleep(2);
        cache.onStartCommand(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        // Nothing changed since the last save, so no saver is started.
        assertNull(shadowOf(app).getNextStartedService());
        Thread.sleep(2);
        cache.setStatus("k", CacheItem.Status.READY);
        cache.onStartCommand(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        // The new status counts as a change again and starts the saver.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void selectFileSavesTheOldFileAndSwitches() throws Exception {
        cache.selectFile("one.dat");
        run();
        cache.setFlag("k", true);
        cache.setStatus("k", CacheItem.Status.DOWNLOADED);
        // Switching to two.dat first saves one.dat, whose entry k is then read back from disk,
        // while the new selection does not track k.
        cache.selectFile("two.dat");
        run();
        assertEquals("one.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "one.dat").isInCache("k"));
        assertFalse(cache.isTracked("k"));
        cache.selectFile("one.dat");
        // Selecting one.dat again brings k back without a run().
        assertTrue(cache.isInCache("k"));
    }

    @Test
    public void loadAndMergeTakesTheOlderFileNewerEntriesWinning() throws Exception {
        cache.selectFile("cur.dat");
        run();
        cache.setStatus("w", CacheItem.Status.QUEUED);
        Thread.sleep(2);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFlag("x", true);
        old.setStatus("z", CacheItem.Status.DOWNLOADED);
        old.setStatus("w", CacheItem.Status.DOWNLOADED);
        old.write(app, "old.dat");
        Thread.sleep(2);
        cache.setStatus("y", CacheItem.Status.QUEUED);
        cache.setStatus("z", CacheItem.Status.READY);

        // Worked case: current w set first, old.dat written next with x, z and w, then current y
        // and z. x is only in old and y only in current; z's current READY is newer than old's
        // DOWNLOADED, while w's old DOWNLOADED is newer than current's QUEUED.
        cache.loadAndMerge("old.dat");
        run();
        assertEquals("old.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isInCache("x"));
        assertEquals(CacheItem.Status.QUEUED, cache.getItem("y").status);
        assertEquals(CacheItem.Status.READY, cache.getItem("z").status);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem("w").status);
        // After the merge old.dat is deleted and its map unregistered.
        assertNull(AudioCacheService.getCacheMap("old.dat"));
        assertFalse(app.getFileStreamPath("old.dat").exists());

        cache.loadAndMerge("old.dat"); // marked as gone: not asked for again
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThereByTheUpdater() throws Exception {
        String uri = base + "/other.mp3";
        cache.selectFile("a.dat");
        run();
        // The download is queued while a.dat is selected and b.dat is selected before it runs, so
        // its result belongs to a.dat.
        cache.download(uri);
        cache.selectFile("b.dat");
        run();
        assertFalse(cache.isTracked(uri));
        // The updater has written the DOWNLOADED entry into a.dat on disk, with its file in place.
        AudioCacheMap a = AudioCacheMap.read(app, "a.dat");
        assertTrue(a.isInCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(uri));
        assertTrue(new File(a.getPath(uri)).exists());
        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theForegroundNotificationDropsWhenTheLastDownloadEnds() {
        cache.selectFile("n.dat");
        run();
        String one = base + "/1.mp3", two = base + "/2.mp3";
        cache.download(one);
        cache.download(two);
        // Takes the two downloader intents so they can be handled one at a time.
        Intent first = shadowOf(app).getNextStartedService(), second = shadowOf(app).getNextStartedService();
        downloader.onHandleIntent(first);
        idle();
        // With one download still pending the notification stays up and no save is started.
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
        downloader.onHandleIntent(second);
        idle();
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("n.dat", shadowOf(app).getNextStartedService().getStringExtra(X + "FILENAME")); // the changes saved

        assertTrue(cache.download(one)); // already cached: no download, so no notification
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aLoadOfAFileNotSelectedEndsSoALaterLoadOfItRuns() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.write(app, "l.dat");
        // l.dat is loaded while it is not the selected file.
        cache.onStartCommand(action("LOAD_CACHE").putExtra(X + "FILENAME", "l.dat"), 0, 1);
        run();
        saved.setFlag("k", true);
        // The rewrite adds k, so finding k later shows the second load read the file anew.
        saved.write(app, "l.dat");
        cache.selectFile("l.dat");
        cache.onStartCommand(action("LOAD_CACHE").putExtra(X + "FILENAME", "l.dat"), 0, 1);
        run();
        // Only one LOADED across both loads, and no ERROR.
        assertEquals(Arrays.asList("LOADED"), events);
        assertTrue(cache.isInCache("k"));
    }

    @Test
    public void entriesGatheredBeforeTheFirstSelectGoIntoTheSelectedFilesMap() throws Exception {
        String uri = base + "/early.mp3";
        // This download runs before any file is selected.
        String path = download(uri);
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFlag("k", true);
        saved.write(app, "first.dat");
        cache.selectFile("first.dat");
        run();
        // Selecting first.dat keeps what it held on disk and adds the entry gathered before, with
        // its path unchanged.
        assertTrue(cache.isInCache("k"));
        assertTrue(cache.isInCache(uri));
        assertEquals(path, cache.getPath(uri));
    }

    @Test
    public void theScreenBindsTheCacheMergesTheOldFileAndSyncsTheRows() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1"); // the playlist's web addresses come here
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        String track = "http://media.example.com/audio/interview.mp3", stream = "http://radio.example.com:8000/";
        AudioCacheMap old = new AudioCacheMap(null), current = new AudioCacheMap(null);
        // old holds the track as downloaded, with its file written at the path old generated.
        String path = old.generatePath(track);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), body("/interview.mp3"));
        old.setPath(track, path);
        old.setStatus(track, CacheItem.Status.DOWNLOADED); // downloaded, its file there: to be flagged cached
        // The old map is registered under this file name, and the saver started for that name
        // writes it out.
        AudioCacheService.registerMap("Audio587780_cache.dat", old);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "Audio587780_cache.dat"));
        run();
        current.setFlag(stream, true); // flagged, its file gone: to be cleared
        current.setPath(stream, new File(path).getParent() + "/gone.mp3");
        current.setStatus(stream, CacheItem.Status.PLAYING); // not what the player plays: to be stopped
        current.write(app, "audio_cache.dat");
        // Clears audio_cache.dat's in-memory map so the launch has to read it from disk.
        AudioCacheService.registerMap("audio_cache.dat", null);
        cache.onDestroy(); // the app has one cache service: the screen's

        // After the launch the screen's service should hold the entries of both files, have
        // deleted the old one, and have synced the flags and states checked below.
        Start.launch();
        AudioCacheService service = Start.service(AudioCacheService.class);
        assertTrue(service.isTracked(track));
        assertTrue(service.isTracked(stream));
        assertFalse(app.getFileStreamPath("Audio587780_cache.dat").exists());
        assertTrue(service.isInCache(track)); // synced at launch, without leaving the screen
        assertFalse(service.isInCache(stream));
        assertEquals(CacheItem.Status.STOPPED, service.getItem(stream).status);
    }
}
