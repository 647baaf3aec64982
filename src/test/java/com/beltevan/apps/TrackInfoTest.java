/*
 * Robolectric tests for the track info flow of Audio587780. Each test launches the screen through
 * Start and, if it needs its own list, hands it a playlist through the playlist manager and a
 * PLAYLIST_LOADED broadcast. It then builds a row's context menu, picks Track info, waits for the
 * returned TrackInfoTask and reads the dialog that is showing. A local HttpServer is set as the
 * HTTP proxy and serves /7.html with whatever page, status code and hold the test sets. The last
 * tests call ShoutcastFetchTask directly with a Recorder callback to pin down status page parsing
 * and error codes.
 */
package com.beltevan.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Status the /7.html handler sends. It is volatile because the server's thread reads what the
     * test thread writes; statusPageParse sets 404 to reach the error path.
     */
    private volatile int code = 200;
    /**
     * Body of /7.html. It must be set before a request reaches that path, because the handler
     * calls page.getBytes on it.
     */
    private volatile String page;
    /**
     * Opened at most once, either by the cancellation test or by tearDown, which lets a handler
     * blocked on it return.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * When true, the handler waits on release before answering, so a lookup stays in flight while
     * the test cancels it.
     */
    private volatile boolean hold;
    /**
     * Kept from the last launch so infoDialogSurvivesARotation can recreate the same activity.
     */
    private ActivityController<Audio587780> controller;

    /** The web hosts the app names are reached through a proxy on loopback: this test's server. */
    @Before
    public void setUp() throws Exception {
        // Robolectric reuses one process, so statics left by earlier tests are cleared before
        // anything is launched.
        Start.freshProcess();
        // Port 0 lets the system choose a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path without a longer registered prefix gets a 404 with no body, since a length of
        // -1 tells HttpServer nothing follows.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // HttpServer picks the longest matching context path, so requests for /7.html reach this
        // handler rather than the catch-all.
        server.createContext("/7.html", exchange -> {
            try {
                if (hold) {
                    release.await();
                }
            } catch (InterruptedException ignored) {
            }
            // The length sent is the UTF-8 byte count, which differs from the character count for
            // non-ASCII pages.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // HTTP connections made through URL go to this proxy, so every web host the app names is
        // answered by this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Audio587780_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Releases a handler that may still be blocked before the server stops.
        release.countDown();
        server.stop(0);
        // Cleared so later tests do not route HTTP to a server that is gone.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The app as launched: Morning, Evening (bundled), Interview (web), Radio (live stream). */
    private Audio587780 launch() throws Exception {
        controller = Start.launch();
        return controller.get();
    }

    /** The screen, once the playlist manager has handed it this list: {file, title, description, type}... */
    private Audio587780 launch(String[]... tracks) throws Exception {
        Audio587780 screen = launch();
        // addTracks takes parallel arrays, so the rows are transposed; {"gone.wav","Gone","Not
        // bundled","file"} becomes columns[0]={"gone.wav"}, columns[1]={"Gone"}, and so on.
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            for (int c = 0; c < 4; c++) {
                columns[c][i] = tracks[i][c];
            }
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, "Audio587780/tracks");
        Audio587780_PlaylistManager.setCurrentPlaylist(
                builder.addTracks(columns[0], columns[1], columns[2], columns[3]).build());
        // The broadcast makes the screen read the manager's current playlist, and idle delivers it
        // before the screen is returned.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the row's context menu as a long press does, then picks "Track info" (the host's part). */
    private static TrackInfoTask trackInfo(Audio587780 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // is scrolled into view and laid out first.
        list.scrollToPosition(position);
        idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Creating the menu on the row's view runs the row's own context menu listener, which
        // fills the builder as a long press would.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem info = null;
        // Matches by title, so if no item carries the Track info string, info stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle())) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
        // Null when the screen showed its dialog without starting a lookup, as for a missing
        // bundled file.
        return screen.metadataTask;
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart, so about ten seconds. It pumps the main looper
        // each time so onPostExecute and the callbacks it posts can run.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            idle();
            Thread.sleep(10);
        }
        // A final pump delivers work posted after the last status check.
        idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Null for a hidden view, whether GONE or INVISIBLE, so assertNull means the section is
        // not shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The screen's info dialog, the one dialog showing: no progress dialog, no destroyed screen's dialog. */
    private static Dialog infoDialog(Audio587780 screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must belong to this screen, and the loop requires it to be the only
        // one still showing, so a progress dialog left open fails here.
        assertSame(screen, dialog.getOwnerActivity());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertEquals(shown == dialog, shown.isShowing());
        }
        assertTrue(screen.showingTrackInfo);
        return dialog;
    }

    @Test
    public void bundledThenWebTrackShowEachItsOwnTags() throws Exception {
        Audio587780 screen = launch();
        // Maps the asset's file descriptor to a key built from its offset, so the metadata shadow
        // finds the tags registered under that same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = screen.getAssets().openFd("Audio587780/morning.wav").getStartOffset();
        DataSource asset = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        finish(trackInfo(screen, 0));
        Dialog dialog = infoDialog(screen);
        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals("Ann", text(dialog, R.id.artist_text));
        assertEquals("Days", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("A bundled track", text(dialog, R.id.description_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The web row is looked up by its URL, so its tags are registered under that string.
        String uri = "http://media.example.com/audio/interview.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(trackInfo(screen, 2));
        dialog = infoDialog(screen);
        assertEquals("Interview", text(dialog, R.id.title_text));
        assertEquals("Bo", text(dialog, R.id.artist_text));
        // No album was registered for this URL, so that section stays hidden.
        assertNull(text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        // The fields are current, status, peak, max, unique, bitrate and song. Here current 3 and
        // unique 2 feed the listeners line, status 1 gives online and bitrate 128 gives the last
        // line.
        page = "<html><body>3,1,9,100,2,128,Band - Song</body></html>";
        Audio587780 screen = launch();

        finish(trackInfo(screen, 3));
        Dialog dialog = infoDialog(screen);
        // The dialog joins its lines with the platform separator, so the expected text is built
        // the same way.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Band - Song", text(dialog, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + nl
                + screen.getString(R.string.metadata_current_listeners, 3, 2) + nl
                + screen.getString(R.string.metadata_peak_listeners, 9) + nl
                + screen.getString(R.string.metadata_max_listeners, 100) + nl
                + screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void streamServerThatDoesNotAnswerEndsInAToast() throws Exception {
        Audio587780 screen = launch();
        // With the server gone the proxy connection fails, and the lookup ends in the
        // unable_to_get_track_info toast.
        server.stop(0);

        finish(trackInfo(screen, 3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Neither the progress dialog nor an info dialog may be left showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void missingAssetShowsTitleAndDescriptionAlone() throws Exception {
        Audio587780 screen = launch(new String[]{"gone.wav", "Gone", "Not bundled", "file"});

        // No task is returned for a missing bundled file, and the dialog is shown straight away
        // with the playlist's title and description.
        assertNull(trackInfo(screen, 0));
        idle();
        Dialog dialog = infoDialog(screen);
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("Not bundled", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // Holding the reply keeps the progress dialog up until it is cancelled.
        hold = true;
        page = "1,1,1,1,1,64,Song";
        Audio587780 screen = launch();

        TrackInfoTask task = trackInfo(screen, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        // Cancelling also clears the screen's reference to the task.
        assertNull(screen.metadataTask);
        // Once released, the task runs to its end but must show nothing: no new dialog, no toast
        // and no info state.
        release.countDown();
        finish(task);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(screen.showingTrackInfo);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void infoDialogSurvivesARotation() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Two hundred lines make the description tall enough that a 300 px scroll is possible.
        for (int i = 0; i < 200; i++) {
            longText.append("Line ").append(i).append('\n');
        }
        Audio587780 screen = launch(new String[]{"gone.wav", "Gone", longText.toString(), "file"});
        trackInfo(screen, 0);
        idle();
        View scroll = infoDialog(screen).findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        // Destroys and rebuilds the activity as a rotation does; the managed dialog and its scroll
        // position must come back on the new instance.
        controller.recreate();
        idle();
        Audio587780 rotated = controller.get();
        Dialog dialog = infoDialog(rotated);
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertEquals(longText.toString(), text(dialog, R.id.description_text));
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    // ---- the rules the jobs rest on

    private static final class Recorder implements ShoutcastFetchTask.LoadCallback {
        final List<String> calls = new ArrayList<>();
        ShoutcastInfo info;

        @Override
        public void onLoaded(ShoutcastInfo info) {
            this.info = info;
            calls.add("loaded " + (info != null));
        }

        @Override
        public void onError(String html, int status) {
            calls.add(status + " " + html);
        }
    }

    private Recorder fetch(String uri) throws Exception {
        Recorder recorder = new Recorder();
        ShoutcastFetchTask task = new ShoutcastFetchTask(recorder);
        task.execute(uri);
        finish(task);
        return recorder;
    }

    @Test
    public void statusPageParse() throws Exception {
        // The page is served only at /7.html, so the task's request to this root URI has to arrive
        // at that path for the first fetch to load.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>5,0,7,50,4,96,Artist, The Song</body></html>");
        Recorder good = fetch(uri);
        assertEquals("[loaded true]", good.calls.toString());
        ShoutcastInfo info = good.info;
        assertEquals(5, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Artist, The Song", info.getSongTitle());

        page = "<html><body>5,1,Short</body></html>";
        // A body with too few fields gives onError with -1 and the page lowercased, then
        // onLoaded(null).
        assertEquals("[-1 <html><body>5,1,short</body></html>, loaded false]", fetch(uri).calls.toString());

        code = 404;
        page = "<HTML><BODY>Not Found</BODY></HTML>";
        // An HTTP 404 is reported as -3, again with the lowercased page and then onLoaded(null).
        assertEquals("[-3 <html><body>not found</body></html>, loaded false]", fetch(uri).calls.toString());
    }

    @Test
    public void sectionsWithoutTextAreHidden() throws Exception {
        String uri = "http://media.example.com/a.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Only album");
        // An empty title and an empty description are given, so the no-title string and the hidden
        // description section can be checked.
        Audio587780 screen = launch(new String[]{uri, "", "", "url"});

        finish(trackInfo(screen, 0));
        Dialog dialog = infoDialog(screen);
        assertEquals(screen.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
        assertEquals("Only album", text(dialog, R.id.album_text));
        // Each empty section hides its heading and divider along with its text.
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_heading, R.id.description_line, R.id.description_text}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }
}
