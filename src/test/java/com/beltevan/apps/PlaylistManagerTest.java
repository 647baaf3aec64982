/*
 * Runs the LOAD, EXPAND, SAVE and CANCEL jobs of two playlist managers by calling onHandleIntent
 * directly. It then checks what they broadcast, the static current playlist, the file saved under
 * FILE and the stored status. Each setUp starts a loopback HttpServer that answers every request
 * with one fixed RSS body and counts the requests in hits. One receiver hears all five broadcast
 * names under both prefixes. run clears heard, runs the job and drains the main looper before
 * reading what was heard.
 */
package com.beltevan.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.io.*;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The managers' jobs. The shipped feed is reached through the JVM's proxy setting, pointed at loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for both managers, so intents built with P77 actions still
     * carry FILENAME, MAX_AGE_MILLISECS and the rest under these names.
     */
    static final String X = "com.beltevan.apps.PlaylistManager.extra.";
    /**
     * Actions are formed as prefix + "action." + job and broadcasts as prefix + "broadcast." +
     * name, so each manager is addressed and heard under its own prefix.
     */
    static final String P80 = Audio587780_PlaylistManager.getActionPrefix();
    static final String P77 = Audio587777_PlaylistManager.getActionPrefix();
    static final String FILE = "Audio587780_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000. A freshly written file passes this
     * max age and a two-day-old one fails it.
     */
    static final long DAY = 86400000L;
    /**
     * Two items: the first has a title, a description and an enclosure, the second has no
     * description. Expand appends them as Ep 1 and Ep 2 after the array tracks, with their
     * enclosure urls as the item uris.
     */
    static final String FEED = "<rss><channel><title>Feed</title><item><title>Ep 1</title><description>First</description>"
            + "<enclosure url=\"http://media.example.com/1.mp3\"/></item>"
            + "<item><title>Ep 2</title><enclosure url=\"http://media.example.com/2.mp3\"/></item></channel></rss>";

    /**
     * Volatile because the server's handler thread uses these while the test thread sets and
     * asserts them. feedStatus is the status every response carries, and the body is sent even
     * with a 404.
     */
    static volatile int feedStatus, hits;
    /**
     * Runs on the handler thread before the response goes out, so whatever it does happens while
     * the manager is still waiting for the feed.
     */
    static volatile Runnable onFeed;
    HttpServer server;
    Application app;
    final List<String> heard = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "STATUS");
            // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with STATUS STALE is
            // recorded as "PLAYLIST_NOT_LOADED STALE".
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (status != null ? " " + status : ""));
        }
    };

    static HttpServer serveFeed() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", exchange -> {
            hits++;
            if (onFeed != null) {
                onFeed.run();
            }
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(feedStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException clientGone) {
            }
        });
        s.start();
        // http.proxyHost and http.proxyPort are the JDK's standard proxy properties for plain
        // http, so plain-http urls fetched in this JVM go through this server, whatever host they
        // name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.getAddress().getPort()));
        // The statics outlive a test, so every new server starts at status 200, with no hits and
        // no hook.
        feedStatus = 200;
        hits = 0;
        onFeed = null;
        return s;
    }

    static void stopFeed(HttpServer s) {
        s.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void setUp() throws Exception {
        Start.freshProcess();
        server = serveFeed();
        app = RuntimeEnvironment.getApplication();
        // The current playlists are static on each manager class and would otherwise carry over
        // from the previous test.
        Audio587780_PlaylistManager.setCurrentPlaylist(null);
        Audio587777_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P80 + "broadcast." + b);
            filter.addAction(P77 + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        stopFeed(server);
    }

    /** Hands the intent to the manager (a new one if null); returns what it broadcast. */
    String run(Intent intent, Audio587780_PlaylistManager manager) {
        heard.clear();
        // Intents with the older prefix always go to a freshly built Audio587777_PlaylistManager.
        // The manager argument applies only to the newer manager.
        if (intent.getAction().startsWith(P77)) {
            Robolectric.buildService(Audio587777_PlaylistManager.class).create().get().onHandleIntent(intent);
        } else {
            (manager != null ? manager : Robolectric.buildService(Audio587780_PlaylistManager.class).create().get())
                    .onHandleIntent(intent);
        }
        // LocalBroadcastManager delivers through a main-thread handler, so the broadcasts reach
        // heard only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return heard.toString();
    }

    static Intent job(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", filename);
    }

    String load(String prefix, String filename, long maxAge) {
        return run(job(prefix, "LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge), null);
    }

    static Intent expand(String prefix) {
        // Points the manager at the four string arrays the tracks are built from and asks it to
        // save to FILE once the feed items are added.
        return job(prefix, "EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio587780_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio587780_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio587780_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio587780_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    static String titles(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            s.append(i > 0 ? "," : "").append(p.getItem(i).title);
        }
        return s.toString();
    }

    static Playlist named() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-1", "Audio587780/list");
        builder.title = "Title";
        builder.source = "Source";
        builder.path = "Path";
        builder.url = "Url";
        return builder.build();
    }

    Playlist read() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        return loader.toPlaylist(app);
    }

    @Test
    public void expandFetchesTheFeedKeepsTheListAndSaves() throws IOException {
        Audio587780_PlaylistManager.setCurrentPlaylist(named());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand(P80), null));
        Playlist p = Audio587780_PlaylistManager.getCurrentPlaylist();
        // The four array tracks come first, then the feed's items in feed order. Index 4 is
        // therefore Ep 1, and its uri is the first enclosure url.
        assertEquals("Morning,Evening,Interview,Radio,Ep 1,Ep 2", titles(p));
        assertEquals("http://media.example.com/1.mp3", p.getItemUri(4));
        assertEquals("id-1 Audio587780/list TitleSourcePathUrl", p.id + " " + p.name + " " + p.title + p.source + p.path + p.url);
        assertTrue(p.matches(read()));
        assertEquals(PlaylistStatus.SAVED, Audio587780_PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void loadReadsTheSavedFile() throws IOException {
        Playlist saved = PlaylistModelTest.list("a/b", 3);
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        assertEquals("[PLAYLIST_LOADED]", load(P80, FILE, DAY));
        assertTrue(saved.matches(Audio587780_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio587780_PlaylistManager.getStoredStatus(app));
        assertFalse(Audio587780_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void saveWritesTheCurrentList() throws IOException {
        // With no current playlist the save fails with ERROR_SAVING. An empty file name fails the
        // same way once a list is set.
        assertEquals("[ERROR ERROR_SAVING]", run(job(P80, "SAVE", FILE), null));
        Playlist p = PlaylistModelTest.list("a/b", 2);
        Audio587780_PlaylistManager.setCurrentPlaylist(p);
        assertEquals("[ERROR ERROR_SAVING]", run(job(P80, "SAVE", ""), null));
        assertEquals("[PLAYLIST_SAVED]", run(job(P80, "SAVE", FILE), null));
        assertTrue(p.matches(read()));
    }

    @Test
    public void theOlderManagerDoesTheSameJobsUnderItsPrefix() {
        Audio587777_PlaylistManager.setCurrentPlaylist(named());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand(P77), null));
        Playlist expanded = Audio587777_PlaylistManager.getCurrentPlaylist();
        // Clearing the current list makes the load below actually read the file the expansion
        // saved.
        Audio587777_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]", load(P77, FILE, DAY));
        assertTrue(expanded.matches(Audio587777_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio587777_PlaylistManager.getStatus(app));
    }

    @Test
    public void aSavedListIsTakenOnlyWithinItsMaxAge() throws IOException {
        new Playlist.PlaylistLoader(PlaylistModelTest.list("a/b", 1)).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        long now = System.currentTimeMillis();
        // Ages checked in turn: 1 second old is under DAY and loads, and 2 days old exceeds DAY
        // and is STALE. Max age 0 loads that same two-day-old file. A timestamp one hour ahead
        // (3600000 ms) is STALE too, for the older manager as well.
        file.setLastModified(now - 1000);
        assertEquals("[PLAYLIST_LOADED]", load(P80, FILE, DAY));
        file.setLastModified(now - 2 * DAY);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", load(P80, FILE, DAY));
        assertEquals("[PLAYLIST_LOADED]", load(P80, FILE, 0L));
        file.setLastModified(now + 3600000L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", load(P80, FILE, DAY));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", load(P77, FILE, DAY));
    }

    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws IOException {
        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND. An empty file name is instead a
        // broadcast ERROR with ERROR_LOADING.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", load(P80, FILE, DAY));
        assertEquals("[ERROR ERROR_LOADING]", load(P80, "", DAY));
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A truncated JSON document: the file exists but cannot be parsed. The load reports
            // PLAYLIST_NOT_LOADED ERROR_LOADING and leaves the current playlist null.
            out.write("{\"id\": [".getBytes("UTF-8"));
        }
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", load(P80, FILE, DAY));
        assertNull(Audio587780_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsAnExpansionAReadAndAWrite() throws IOException {
        Playlist before = named();
        Audio587780_PlaylistManager.setCurrentPlaylist(before);
        Audio587780_PlaylistManager manager = Robolectric.buildService(Audio587780_PlaylistManager.class).create().get();
        // The cancel reaches the same manager object that runs the job, sent from the feed handler
        // while the expansion waits for its response.
        onFeed = () -> manager.onStartCommand(new Intent(P80 + "action.CANCEL"), 0, 2);
        assertEquals("[ERROR CANCELLED_EXPANDING]", run(expand(P80), manager));
        assertSame(before, Audio587780_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());
        assertEquals("[ERROR CANCELLED_EXPANDING]", run(expand(P80), manager)); // the cancel holds
        Audio587777_PlaylistManager.setCurrentPlaylist(before);
        Audio587777_PlaylistManager older = Robolectric.buildService(Audio587777_PlaylistManager.class).create().get();
        // Here the cancel arrives before the job. onHandleIntent is called directly because run
        // would build a new older manager that never saw the cancel.
        older.onStartCommand(new Intent(P77 + "action.CANCEL"), 0, 1);
        heard.clear();
        older.onHandleIntent(expand(P77));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());

        Playlist saved = PlaylistModelTest.list("a/b", 1);
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        assertEquals("[ERROR CANCELLED_LOADING]", run(job(P80, "LOAD", FILE), manager));

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(PlaylistModelTest.list("a/b", 5));
        // A loader whose cancelMode is already CANCELLED throws InterruptedIOException from save.
        // FILE still holds the one-track list saved before, not the five-track one.
        writer.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        try {
            writer.save(app, FILE);
            fail("a cancelled write went on");
        } catch (InterruptedIOException expected) {
            assertTrue(saved.matches(read()));
        }
    }
}
