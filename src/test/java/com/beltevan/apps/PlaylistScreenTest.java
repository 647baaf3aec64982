/*
 * Launches the Audio587780 screen and reads the titles its list adapter shows. A first launch
 * fetches the feed, expands and saves, and a relaunch shows the saved list without fetching.
 * Refresh expands again, and a track list without a podcast entry is built without the playlist
 * manager. The loopback feed server and hit counter are PlaylistManagerTest's. Every launched
 * screen is kept in screens so tearDown can shut it down.
 */
package com.beltevan.apps;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.*;

import java.util.ArrayList;
import java.util.List;

/** The screen's playlist jobs, with Start playing the host and the feed served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    HttpServer server;
    final List<ActivityController<Audio587780>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Start.freshProcess();
        server = PlaylistManagerTest.serveFeed();
    }

    @After
    public void tearDown() {
        // Stopped screens leave the local broadcasts, which outlive a test.
        for (ActivityController<Audio587780> screen : screens) {
            screen.pause().stop().destroy();
        }
        PlaylistManagerTest.stopFeed(server);
    }

    Audio587780 launch() throws Exception {
        screens.add(Start.launch());
        return screens.get(screens.size() - 1).get();
    }

    static String rows(Audio587780 screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            s.append(i > 0 ? "," : "").append(((AudioItem) adapter.getItem(i)).title);
        }
        return s.toString();
    }

    @Test
    public void aFirstStartExpandsAndSavesAndTheNextStartShowsTheSavedList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Morning,Evening,Interview,Radio,Ep 1,Ep 2", rows(launch()));
        assertTrue(app.getFileStreamPath(PlaylistManagerTest.FILE).exists());
        String id = Audio587780_PlaylistManager.getCurrentPlaylist().id;
        // Removed from screens so tearDown does not shut this screen down a second time.
        screens.remove(0).pause().stop().destroy();
        Start.serve();

        // A restart: the process is gone, the files and the stored modes stay.
        Audio587780_PlaylistManager.setCurrentPlaylist(null);
        // The values are the enum constant names that the relaunched list's repeatMode and
        // shuffleMode are compared with below.
        app.getSharedPreferences("com.beltevan.apps.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        assertEquals("Morning,Evening,Interview,Radio,Ep 1,Ep 2", rows(launch()));
        // Still one request: the second launch took the saved file instead of fetching the feed.
        assertEquals(1, PlaylistManagerTest.hits);
        Playlist shown = Audio587780_PlaylistManager.getCurrentPlaylist();
        assertEquals(id, shown.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
    }

    @Test
    public void refreshExpandsAgainWithASpinnerAndLeavesOutAFeedThatCannotBeHad() throws Exception {
        Audio587780 screen = launch();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // Every feed response is now a 404, so the refresh expansion gets no feed items.
        PlaylistManagerTest.feedStatus = 404;
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded while the job runs and collapsed once it is
        // over.
        assertTrue(refresh.isActionViewExpanded());
        Start.serve();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Morning,Evening,Interview,Radio", rows(screen));
        // Two requests: one from the first launch's expansion and one from the refresh.
        assertEquals(2, PlaylistManagerTest.hits);
    }

    @Test
    @Config(shadows = WithoutPodcast.class)
    public void aListWithoutAPodcastIsBuiltStraightFromTheArrays() throws Exception {
        assertEquals("Morning,Evening,Interview,Radio,Podcast", rows(launch()));
        // With no podcast entry there is no feed request, and the manager service is never
        // started.
        assertEquals(0, PlaylistManagerTest.hits);
        assertFalse(Start.services.containsKey(Audio587780_PlaylistManager.class));
    }

    /** The shipped track arrays, their podcast entry made a web track. */
    @Implements(Resources.class)
    public static class WithoutPodcast extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // The @Direct reflector calls the real Resources method and skips this shadow, so the
            // lookup does not recurse back into it.
            String[] array = reflector(Arrays.class, real).getStringArray(id);
            // Only the track types array changes: it is joined with commas, podcast is replaced by
            // url, and it is split again. For example, {file, podcast} becomes {file, url}. An
            // entry holding a comma, or an empty last entry, would come back shifted or dropped.
            return id != R.array.Audio587780_track_types ? array : String.join(",", array).replace("podcast", "url").split(",");
        }

        @ForType(Resources.class)
        interface Arrays {
            @Direct
            String[] getStringArray(int id);
        }
    }
}
