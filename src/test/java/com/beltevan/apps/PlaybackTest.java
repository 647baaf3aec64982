/*
 * Runs the player screen under Robolectric with Start as host and checks playback as a user drives
 * it: rows, transport buttons, seek bar, menu, repeat and shuffle indicators, sharing and
 * auto-play. A local receiver records every state the service broadcasts, each tap or menu click
 * is followed by Start.serve, and play(ms) advances the main looper's clock so preparation,
 * progress and track ends happen. States are read from the AudioService instance Start returns
 * after each launch.
 */
package com.beltevan.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback jobs, worked from the screen; the test is the host (Start). Every track lasts ten
 * seconds; with no podcast feed the list holds the two bundled tracks, the web track and the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The action the screen binds the player with, declared unbindable in one test.
     */
    static final String START = "com.beltevan.apps.audio.action.START";
    static final String PLAY = "com.beltevan.apps.audio.action.PLAY";
    /**
     * The web track's uri, shown in the list's third row.
     */
    static final String WEB = "http://media.example.com/audio/interview.mp3";

    HttpServer feeds;
    ActivityController<Audio587780> controller;
    Audio587780 screen;
    AudioService service;
    final List<String> states = new ArrayList<>();

    /** The loopback feed server, set as the HTTP proxy, answering 404: the podcast is left out. */
    static HttpServer noFeeds() throws IOException {
        HttpServer feeds = PlaylistManagerTest.serveFeed();
        PlaylistManagerTest.feedStatus = 404;
        return feeds;
    }

    @Before
    public void setUp() throws Exception {
        Start.freshProcess();
        feeds = noFeeds();
        // Tracks of 10000 ms, prepared after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        IntentFilter filter = new IntentFilter("com.beltevan.apps.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.beltevan.apps.extra.STATE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        PlaylistManagerTest.stopFeed(feeds);
    }

    /** Launches the screen with these extras as the start does. */
    void launch(Intent intent) throws Exception {
        // Shuts the previous screen down first, so a relaunch starts a fresh activity as after a
        // restart.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Start.launch(intent);
        screen = controller.get();
        service = Start.service(AudioService.class);
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Scrolling and then running the looper 50 ms lets the list lay the row out, so its view
        // holder exists.
        list.scrollToPosition(position);
        play(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(View v) throws Exception {
        v.performClick();
        // Start.serve then runs what the click started.
        Start.serve();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        Start.serve();
    }

    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void playRow(int position) throws Exception {
        tap(row(position));
        // 200 ms covers the 100 ms preparation.
        play(200);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        launch(new Intent());
        playRow(0);
        // A single tap gives exactly one Preparing and one Playing.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Morning", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        play(2000);
        assertEquals("0:02", text(R.id.time_current));
        // The 10000 ms duration shows as 0:10, and 2000 ms played as 0:02.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);
        // Only the playing row is activated.
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() throws Exception {
        launch(new Intent());
        playRow(0);
        play(3000);
        tap(view(R.id.pause));
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        play(500);
        // While paused the current-time label blinks: hidden at 500 ms, shown again at 1000.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        play(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        controller.pause().stop(); // leaving the screen ends the blink; coming back starts it again
        play(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        controller.start().resume();
        Start.serve();
        play(500);
        // Back on screen, 500 ms hides it again.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        tap(view(R.id.play));
        assertEquals(AudioService.State.Playing, service.getState());
        // Play resumes from where pause left it, at least 3000 ms in.
        assertTrue(service.getPosition() >= 3000);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stop resets both the bar and the label to zero.
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextGoThroughTheServiceOrMoveTheCursor() throws Exception {
        launch(new Intent());
        playRow(0);
        tap(view(R.id.next));
        play(200);
        assertEquals("Evening", text(R.id.track_title));
        tap(view(R.id.prev));
        play(200);
        assertEquals("Morning", service.getNowPlayingText());

        // With the service on another, empty list, next does not go through the service: it moves
        // the screen's row cursor to row 1, and the service's index stays -1.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other/list").build());
        tap(view(R.id.next));
        assertTrue(row(1).isActivated());
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void atATracksEndTheServiceGoesOnByRepeatAndShuffle() throws Exception {
        launch(new Intent());
        tap(view(R.id.indicator_repeat));
        // Two taps on repeat and one on shuffle; item 0 is read after shuffling.
        tap(view(R.id.indicator_repeat));
        tap(view(R.id.indicator_shuffle));
        AudioItem first = service.getPlaylist().getItem(0);
        playRow(3);
        // Row 3 is the last; 10500 ms takes it past its end, and the service goes on to item 0 of
        // the shuffled list.
        play(10500);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(first, service.getCurrentItem());
        assertEquals(first.title, text(R.id.track_title));
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void shuffledRowsShowAndPlayTheListsNewOrder() throws Exception {
        launch(new Intent());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
        tap(view(R.id.indicator_shuffle));
        // Turns shuffle off and on again until the first row is no longer Morning, so the order
        // shown differs from the bundled one.
        while ("Morning".equals(adapter.getItem(0).title)) {
            tap(view(R.id.indicator_shuffle));
            tap(view(R.id.indicator_shuffle));
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertEquals(adapter.getItem(i).title, title(i));
        }
        String shown = title(0);
        playRow(0);
        // The tapped row plays the item shown there, not the one that held that index before
        // shuffling.
        assertEquals(shown, service.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch(new Intent());
        playRow(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // fromUser is true, as for a drag, so the change seeks the player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        play(10);
        assertTrue(service.getPosition() >= 6000);
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesCycleAndSurviveARestart() throws Exception {
        launch(new Intent());
        tap(view(R.id.indicator_repeat));
        // One tap moves repeat to ONE_TRACK, with its toast and icon.
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(view(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The menu sets repeat to all tracks and shuffle off, which the relaunch reads back.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);

        launch(new Intent());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        // The menu's check marks are set in onPrepareOptionsMenu, called directly here.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    String shared() {
        // Reads the text of the share intent the screen last started.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareAndGoToCurrentTrack() throws Exception {
        launch(new Intent());
        menu(R.id.share);
        // With nothing played, the share names the app.
        assertEquals("Listening to " + screen.getString(R.string.app_name), shared());
        playRow(2);
        menu(R.id.share);
        // A playing web track is shared as its title followed by its uri.
        assertEquals("Listening to Interview " + WEB, shared());

        AudioItem item = service.getPlaylist().getItem(1);
        item.artist = "Ann";
        item.album = "Days";
        item.year = "2001";
        // Tags set on item 1 show in parentheses; the last entry of the row's long-press menu
        // shares that row.
        assertTrue(row(1).performLongClick());
        AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(contextMenu).clickOnItem(contextMenu.getListView().getCount() - 1);
        assertEquals("Listening to Evening (Ann, Days, 2001)", shared());

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysOnceListAndServiceAreThere() throws Exception {
        // AutoPlayTrack 1 picks Evening, played once the screen has its list and the service.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        play(200);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("[Preparing, Playing]", states.toString());
    }

    @Test
    public void leavingBeforeThePlayerConnectsReleasesTheBind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The player service, bound with START, never connects.
        shadowOf(app).declareActionUnbindable(START);
        launch(new Intent());
        controller.pause().stop().destroy();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size()); // the player's and the cache's
    }

    @Test
    public void anUnplayableTrackEndsInItsErrorOnTheTitleLine() throws Exception {
        // Setting the web track as data source throws, so its row ends stopped, with the error in
        // place of the title and the play button back.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB), new IOException("refused"));
        launch(new Intent());
        playRow(2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Interview", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }
}
