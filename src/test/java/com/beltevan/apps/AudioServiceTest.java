/*
 * Drives AudioService through start commands and direct calls under Robolectric, with every
 * ShadowMediaPlayer source lasting 10000 ms and taking 100 ms to prepare. A local receiver records
 * each state or error message the service broadcasts, and each created player's shadow is kept so
 * a test can fire its listeners. Covers what follows a track's end under each repeat mode, the
 * time labels' format, a failed prepare, a play command whose playlist must be loaded first, and
 * taking over a playlist's expansion.
 */
package com.beltevan.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The rules playback rests on, through the service as its callers drive it; tracks last 10 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String X = "com.beltevan.apps.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> heard = new ArrayList<>();
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    AudioService service;

    @Before
    public void setUp() throws Exception {
        Start.freshProcess();
        // MediaInfo(10000, 100): 10000 ms long, ready 100 ms after preparing starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter("com.beltevan.apps.broadcast.ERROR");
        filter.addAction("com.beltevan.apps.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(X + "STATE");
                // State broadcasts carry STATE; error broadcasts carry ERROR_MESSAGE instead.
                heard.add(state != null ? state : intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Each title becomes a web uri ending in that title plus .mp3, typed "url", and serves as both
     * its title and description.
     */
    static Playlist list(String id, String... titles) {
        String[] uris = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            uris[i] = "http://media.example.com/" + titles[i] + ".mp3";
            types[i] = "url";
        }
        return new Playlist.PlaylistBuilder(id, "Audio587780/" + id).addTracks(uris, titles, titles, types).build();
    }

    void play(int index) {
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(X + "TRACK_INDEX", index), 0, 0);
        // 200 ms covers the 100 ms preparation, so the track is playing on return.
        idle(200);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesTheNext() {
        service.setPlaylist(list("rules", "A", "B", "C"));
        play(2);
        // At the end of C, the last track, under the default repeat mode the service stops and
        // reports position -1.
        idle(10000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, service.getPosition());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        idle(10000);
        // ONE_TRACK replays B after its 10000 ms.
        assertEquals("B", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(10000);
        // ALL_TRACKS wraps from C back to A at index 0.
        assertEquals("A", service.getNowPlayingText());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void timeFormatForms() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65999 ms truncates to 65 s, that is 1 minute 5 seconds.
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("59:59", TimeFormat.format(3599000));
        // 3723 s is 1 h, 2 min and 3 s, so the hour form is used.
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }

    @Test
    public void aSourceThatFailsToPrepareStopsAndTellsItsError() {
        service.setPlaylist(list("rules", "A"));
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 0);
        // The error is fired while the player is still preparing, before any idle.
        players.get(0).invokeErrorListener(1, -1004);
        idle(200);
        assertEquals("[Preparing, Stopped, Unable to play A]", heard.toString());
        assertFalse(service.hasCurrentTrack());
        // The failure leaves no current track and a duration of -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void theCachesAutoplayLoadsTheListThenPlays() throws Exception {
        Playlist saved = list("cached", "A", "B");
        new Playlist.PlaylistLoader(saved).save(app, "Audio587780_playlist.json");
        // The PendingIntent wraps the manager's load intent for the saved file; the service holds
        // no list yet, so it fires that intent before it can play.
        Intent load = Audio587780_PlaylistManager.createLoadIntent(app, "Audio587780_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", saved.id)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 0);
        idle(0);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // The test hands the load intent to the manager itself, after which the service plays
        // index 1.
        Robolectric.buildService(Audio587780_PlaylistManager.class).create().get().onHandleIntent(sent);
        idle(200);
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("B", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aServiceHoldingTheListTakesItsExpansion() throws Exception {
        // With the feed answering 404 the expansion holds the bundled tracks, the web track and
        // the stream.
        HttpServer feeds = PlaybackTest.noFeeds();
        try {
            Playlist before = list("expanding");
            // mine and before share an id; mine holds just the web track, before holds nothing.
            Playlist mine = new Playlist.PlaylistBuilder(before.id, before.name)
                    .addTracks(new String[] {"http://media.example.com/audio/interview.mp3"},
                            new String[] {"Interview"}, new String[] {"A track from the web"}, new String[] {"url"})
                    .build();
            service.setPlaylist(mine);
            play(0);
            // The manager's current list is before, the one the EXPAND intent grows.
            Audio587780_PlaylistManager.setCurrentPlaylist(before);
            String m = "com.beltevan.apps.PlaylistManager.extra.";
            Robolectric.buildService(Audio587780_PlaylistManager.class).create().get().onHandleIntent(
                    new Intent(Audio587780_PlaylistManager.getActionPrefix() + "action.EXPAND")
                            .putExtra(m + "FILES_RES_ID", R.array.Audio587780_track_files)
                            .putExtra(m + "TITLES_RES_ID", R.array.Audio587780_track_titles)
                            .putExtra(m + "DESCRIPTIONS_RES_ID", R.array.Audio587780_track_descriptions)
                            .putExtra(m + "TRACK_TYPES_RES_ID", R.array.Audio587780_track_types));
            idle(0);
            // The service takes the manager's expanded list in place of its own and keeps the web
            // track selected, at index 2 there.
            assertSame(Audio587780_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
            assertEquals(2, service.getPlaylist().getCurrentIndex());
        } finally {
            PlaylistManagerTest.stopFeed(feeds);
        }
    }
}
