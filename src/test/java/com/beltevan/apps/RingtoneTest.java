/*
 * Drives setting a track as the default ringtone, notification or alarm sound from the screen's
 * row context menu, through to MediaStore and Settings.System. screen() hands the screen a
 * playlist and announces it loaded, and pick() builds a row's context menu and selects an entry.
 * click() answers the access dialogs, and runService() finds the SetRingtoneService intent the
 * screen started and runs it on the test thread. setUp mounts external storage and grants
 * write-settings and storage access, so each test withdraws only what it examines. serve()
 * provides web tracks on loopback.
 */
package com.beltevan.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** A row's context menu sets the track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action's last segment is kept, such as RINGTONE_SET or ERROR.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        Start.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Allowed up front, together with storage below, so tests that are not about access reach
        // the service directly.
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter("com.beltevan.apps.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.beltevan.apps.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Only the tests that serve web tracks create a server.
        if (server != null) {
            server.stop(0);
        }
    }

    private void writeSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package: MODE_ALLOWED grants it
        // and MODE_ERRORED refuses it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** A web server on loopback: body for every path, but gone.mp3 is not found and cut.mp3 breaks off. */
    private String serve(final byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // gone.mp3 gets a 404, with the body still sent. cut.mp3 gets length 0, which
            // HttpServer takes as chunked encoding, so its body goes out with no declared end.
            exchange.sendResponseHeaders(path.endsWith("gone.mp3") ? 404 : 200, path.endsWith("cut.mp3") ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.getResponseBody().flush();
            if (path.endsWith("cut.mp3")) {
                // Throwing before close ends the exchange without the closing chunk, so the client
                // does not receive a complete download.
                throw new IOException("the connection breaks off");
            }
            exchange.close();
        });
        server.start();
        // A base url ending in a slash, to which callers append the track path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The screen, with the list the playlist manager hands over: "file|title|type" a track. */
    private Audio587780 screen(String... tracks) {
        // Start's service table is cleared and the two audio services are registered again before
        // the screen is built.
        Start.services.clear();
        Start.bindable(AudioService.class, "com.beltevan.apps.audio.action.START", "com.beltevan.apps.audio.action.PLAY");
        Start.bindable(AudioCacheService.class, (String) null);
        Audio587780 screen = Robolectric.buildActivity(Audio587780.class).setup().get();
        // Three columns: file, title and type. The title column is passed twice, once as title and
        // once as description.
        String[][] columns = new String[3][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            for (int c = 0; c < 3; c++) {
                // The bar is escaped because split takes a regex. "morning.wav|Morning|file" gives
                // morning.wav, Morning and file.
                columns[c][i] = tracks[i].split("\\|")[c];
            }
        }
        Audio587780_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(null, "Audio587780/tracks")
                .addTracks(columns[0], columns[1], columns[1], columns[2]).build());
        // The loaded broadcast makes the screen take up the list just set. Idling the main looper
        // delivers it, so the rows exist before pick looks them up.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Long-presses the row and picks the entry titled entry; false when the menu lacks it. */
    private static boolean pick(Audio587780 screen, int position, int entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // createContextMenu asks the row view to fill this builder as a long press would, so the
        // search below sees the menu the screen offers.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their resolved title text, not by item id.
            if (screen.getString(entry).equals(menu.getItem(i).getTitle())) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /**
     * Presses a button of the latest dialog, then idles the main looper so any work it posted
     * runs.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the SetRingtoneService the screen started, as the host would; false when none was. */
    private boolean runService() {
        Intent intent;
        // Each call consumes one recorded intent, so intents for other services are skipped on the
        // way to the first SetRingtoneService one.
        do {
            // The screen's binds and playlist requests are recorded with the started services.
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return false;
            }
        } while (!SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
        // The service is built with the found intent and its onHandleIntent runs synchronously.
        // Idling then delivers its broadcast and toast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The default sound of that kind is the track, a sound of that kind alone, in MediaStore's shared folder. */
    private void assertDefault(String setting, String kind, String folder, String title, byte[] bytes) throws Exception {
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        // The setting holds a content uri. Its data must be the track's bytes, and its MediaStore
        // row describes it.
        Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        ContentValues row = new ContentValues();
        try (Cursor cursor = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(cursor, row);
        }
        assertEquals(title, row.getAsString(Media.TITLE));
        // RELATIVE_PATH is compared without its trailing slash, so a stored "Alarms/" matches
        // DIRECTORY_ALARMS.
        assertEquals(folder, row.getAsString(Media.RELATIVE_PATH).replaceAll("/$", ""));
        // IS_PENDING 0 means the row is published, not still being written.
        assertEquals("0", row.getAsString(Media.IS_PENDING));
        assertTrue(row.getAsString(Media.MIME_TYPE).startsWith("audio/"));
        assertEquals("1", row.getAsString(kind));
        // The three kind flags sum to 1, so only the requested kind is set.
        assertEquals(1, row.getAsInteger(Media.IS_RINGTONE) + row.getAsInteger(Media.IS_NOTIFICATION)
                + row.getAsInteger(Media.IS_ALARM));
    }

    private byte[] asset(String path) throws Exception {
        // Reads a bundled asset whole, to compare with the bytes the sound holds.
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void ringtoneFromBundledTrack() throws Exception {
        Audio587780 screen = screen("morning.wav|Morning|file");
        // The access granted in setUp lets the pick start the service at once.
        assertTrue(pick(screen, 0, R.string.audio_context_menu_ringtone));
        assertTrue(runService());
        assertDefault(Settings.System.RINGTONE, Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "Morning",
                asset("Audio587780/morning.wav"));
        // The confirmation toast names the kind of sound that was set.
        assertEquals(screen.getString(R.string.sound_set, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationAsksForAccessFirst() throws Exception {
        // Both accesses are refused and a storage rationale is due, so the pick leads to two
        // dialogs in turn.
        writeSettings(false);
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio587780 screen = screen("evening.wav|Evening|file");
        assertTrue(pick(screen, 0, R.string.audio_context_menu_notification_sound));

        // Write-settings access: the rationale, OK, then the system screen grants it.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The settings screen is opened for this package alone, through its package uri.
        assertEquals("package:com.beltevan.apps", settings.getDataString());
        writeSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then the storage permission: the rationale, OK, the request, granted.
        click(DialogInterface.BUTTON_POSITIVE);
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(STORAGE);
        // 0 is PERMISSION_GRANTED for the one permission requested.
        screen.onRequestPermissionsResult(requestCode, new String[]{STORAGE}, new int[]{0});

        assertTrue(runService());
        assertDefault(Settings.System.NOTIFICATION_SOUND, Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "Evening", asset("Audio587780/evening.wav"));
    }

    @Test
    public void alarmFromWebTrack() throws Exception {
        byte[] body = "ID3 a small web track".getBytes("UTF-8");
        // A url track whose body is fetched from the loopback server and stored as the alarm
        // sound.
        Audio587780 screen = screen(serve(body) + "media/chime.mp3|Chime|url");
        assertTrue(pick(screen, 0, R.string.audio_context_menu_alarm_sound));
        assertTrue(runService());
        assertDefault(Settings.System.ALARM_ALERT, Media.IS_ALARM, Environment.DIRECTORY_ALARMS, "Chime", body);
    }

    @Test
    public void screenRefusesWithToast() throws Exception {
        // A stream track is refused at once with a toast, before any service starts.
        Audio587780 screen = screen("http://127.0.0.1/live|Radio|stream", "morning.wav|Morning|file");
        assertTrue(pick(screen, 0, R.string.audio_context_menu_ringtone));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(runService());

        // Removed external storage refuses a notification sound the same way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(pick(screen, 1, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertFalse(runService());

        // Without telephony the menu offers no ringtone, and a ringtone request is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // pick is false here because the menu no longer has a ringtone entry.
        assertFalse(pick(screen, 1, R.string.audio_context_menu_ringtone));
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(1);
        // A hand-built item reaches onContextItemSelected without the menu, and the screen still
        // refuses it with a toast.
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(runService());
        // None of the refusals broadcast anything.
        assertEquals("[]", broadcasts.toString());
    }

    @Test
    public void refusedAccessStartsNothing() throws Exception {
        // Write-settings access is refused while storage stays granted. Cancelling the system
        // settings screen ends the flow before any permission is asked.
        writeSettings(false);
        Audio587780 screen = screen("morning.wav|Morning|file");
        assertTrue(pick(screen, 0, R.string.audio_context_menu_alarm_sound));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        writeSettings(true);
        // Then storage is refused with a rationale due, and the negative button ends the flow
        // without a request.
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(pick(screen, 0, R.string.audio_context_menu_alarm_sound));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // With no rationale due, the pick requests the permission at once. -1 is
        // PERMISSION_DENIED, so no service starts and no alarm is set.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        assertTrue(pick(screen, 0, R.string.audio_context_menu_alarm_sound));
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(requestCode, new String[]{STORAGE}, new int[]{-1});
        assertFalse(runService());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void failedCopyOrDownloadBroadcastsError() throws Exception {
        String base = serve("ID3 part of a track".getBytes("UTF-8"));
        // Three tracks: a bundled file that does not exist, a web track answered with 404, and one
        // whose download breaks off.
        Audio587780 screen = screen("missing.wav|Missing|file", base + "gone.mp3|Gone|url", base + "cut.mp3|Cut|url");
        for (int position = 0; position < 3; position++) {
            assertTrue(pick(screen, position, R.string.audio_context_menu_alarm_sound));
            assertTrue(runService());
            // Each failure shows one more toast.
            assertEquals(position + 1, ShadowToast.shownToastCount());
        }
        assertEquals("[ERROR, ERROR, ERROR]", broadcasts.toString());
        assertEquals(screen.getString(R.string.unable_to_set_sound, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        // The broken-off download left no sound behind in MediaStore.
        try (Cursor rows = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
