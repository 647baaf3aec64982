/*
 * Checks Playlist's track navigation under each repeat mode, that shuffling keeps the current item
 * current, and that the id follows the name alone. list() builds the playlists used here and by
 * the manager tests.
 */
package com.beltevan.apps;

import static org.junit.Assert.*;

import com.beltevan.apps.Playlist.AdvanceMode;
import com.beltevan.apps.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    /**
     * With count 3 the files are t0.wav, t1.wav and t2.wav, titled T0, T1 and T2, all of type
     * file, with the titles reused as descriptions.
     */
    static Playlist list(String name, int count) {
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "file";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = name;
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("a/list", 3);
        p.setCurrentIndex(2);
        // At the last track, before any repeat mode is set, next gives null in both modes and the
        // index stays put. Previous at the first track gives that same track.
        assertNull(p.next(AdvanceMode.AUTOMATIC));
        assertNull(p.next(AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals("T0", p.previous().title);

        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK replays T1 on automatic advance. Manual steps move on and wrap from T2 to T0,
        // and previous wraps back.
        assertEquals("T1", p.next(AdvanceMode.AUTOMATIC).title);
        assertEquals("T2", p.next(AdvanceMode.MANUAL).title);
        assertEquals("T0", p.next(AdvanceMode.MANUAL).title);
        assertEquals("T2", p.previous().title);

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps automatic advance too, from T2 to T0.
        assertEquals("T0", p.next(AdvanceMode.AUTOMATIC).title);
        assertEquals("T2", p.previous().title);
        assertEquals("T1", p.previous().title);
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist p = list("a/list", 30);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        assertEquals(30, p.size());
        Playlist inOrder = list("a/list", 30);
        assertFalse(p.hasSameOrder(inOrder));
        assertTrue(p.isSamePlaylist(inOrder));
        assertFalse(p.matches(inOrder));
    }

    @Test
    public void theSameNameBuildsTheSameId() {
        Playlist p = list("Audio587780/x", 1);
        assertEquals(p.id, list("Audio587780/x", 2).id);
        assertNotEquals(p.id, list("Audio587780/y", 1).id);
        assertEquals("Audio587780", p.folder);
    }
}
