/*
 * Plays one playlist at a time through one MediaPlayer, driven by start commands and by bound
 * clients that query and seek. Each track start releases the old player, builds a new one,
 * broadcasts the track and its text, and prepares it asynchronously. onPrepared starts it,
 * onCompletion moves through the playlist, and every failure goes through fail. Each state change
 * is written into the playlist and broadcast locally. A play request for a playlist the service
 * doesn't hold waits until the manager hands that playlist over; hand-overs are posted to the main
 * thread.
 */
package com.beltevan.apps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Clients bind it through LocalBinder and send it the play,
 * pause, stop, previous and next actions; it tells them of its state, track, position and errors
 * by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared; the player is only queried in Playing and
     * Paused.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.beltevan.apps.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.beltevan.apps.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.beltevan.apps.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.beltevan.apps.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.beltevan.apps.audio.action.NEXT";

    /**
     * -1 or absent means the first track.
     */
    private static final String EXTRA_TRACK_INDEX = "com.beltevan.apps.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.beltevan.apps.extra.PLAYLIST_ID";
    /**
     * A PendingIntent the service sends to have the manager load the named playlist.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.beltevan.apps.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.beltevan.apps.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.beltevan.apps.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.beltevan.apps.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.beltevan.apps.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.beltevan.apps.broadcast.ERROR";

    /**
     * The state is sent as the enum's name, which State.valueOf turns back into the enum.
     */
    private static final String EXTRA_STATE = "com.beltevan.apps.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.beltevan.apps.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.beltevan.apps.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.beltevan.apps.extra.ERROR_MESSAGE";

    /**
     * The running service, for the playlist manager's hand-overs, which come from its worker
     * thread.
     */
    private static volatile AudioService instance;

    /**
     * Where (ms) the next track starts when resume is enabled.
     */
    public int startPosition;
    /**
     * When off, startPosition is ignored and each track starts from its beginning.
     */
    private boolean resumeEnabled;

    /**
     * Shared with its holders: setState writes the state into it and setRepeatMode writes the
     * repeat mode.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Null after releasePlayer; it is only used in states where a track was started.
     */
    private MediaPlayer player;
    /**
     * Null once playback stops or fails; hasCurrentTrack, getPosition and getNowPlayingText depend
     * on it.
     */
    private AudioItem currentItem;

    /**
     * A play request for a playlist this service did not hold, waiting for the manager to load it.
     */
    private String pendingPlaylistId;
    /**
     * -1 here also means the first track once the playlist arrives.
     */
    private int pendingTrackIndex = -1;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper so the static hand-overs run on the same thread as
        // onStartCommand.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set after handler and broadcastManager, so a hand-over that reads instance finds both
        // already assigned.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance isn't unset.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and changes nothing.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous() returns null, the current track is left playing.
            if (playlist != null && playlist.previous() != null) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a user's skip, where onCompletion passes AUTOMATIC; Playlist decides
            // what each one does.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != null) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START only starts the service.
        return START_NOT_STICKY;
    }

    /**
     * A play request naming a playlist this service doesn't hold (the cache's autoplay) first
     * asks the manager to load it, and plays once onPlaylistLoaded hands it over.
     */
    private void onPlayRequest(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id, or the id of the playlist held now, plays from the held playlist at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped, and an earlier waiting request stays.
            if (loadIntent != null) {
                // A newer request replaces the waiting one, so only the last one is played when
                // its playlist arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the id keeps a later hand-over of that playlist from starting
                    // playback.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index (-1: the first). A paused track played again resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = 0;
        }
        // Resumes only if paused on that index with the same item still there (same type, uri and
        // title), so a changed playlist restarts the track instead.
        if (state == State.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // A paused player continues from where it stopped, with no new prepare.
            player.start();
            setState(State.Playing);
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        final AudioItem item = playlist.getItem(index);
        // When getItem returns null, the current playback is left as it is.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so only one exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // Track and text go out before Preparing, so receivers know which track the Preparing
        // state is for.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(State.Preparing);
        try {
            if (item.isAsset()) {
                // With folder "music" and uri "intro.mp3" the asset opened is "music/intro.mp3";
                // with an empty folder it is "intro.mp3".
                final String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closing here is allowed because the player doesn't need the caller's
                    // descriptor once setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows later on this thread.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A missing asset or a rejected data source ends the same way as a player error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // With resume on and startPosition 5000, the track starts 5 s in; the same value applies
        // to each track prepared while resume stays on.
        if (resumeEnabled && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist's repeat mode picks the next one; past the last with repeat
     * off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC tells the playlist this is the end of a track, so it follows its repeat mode.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC) != null) {
            startTrack(playlist.getCurrentIndex());
        } else {
            // stop also calls stopSelf, so reaching the end of the playlist ends the service
            // unless a client is still bound.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Every player error, whatever its what and extra codes, goes through fail.
        fail();
        // Handled: no completion follows.
        return true;
    }

    /**
     * The current track can't be played: playback stops, then the error is told.
     */
    private void fail() {
        // Built before currentItem is cleared, because getNowPlayingText reads it.
        final String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        releasePlayer();
        currentItem = null;
        // Unlike stop, fail doesn't call stopSelf, so the service keeps its playlist.
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void pause() {
        // Only a playing track pauses; during Preparing the request is dropped.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Written into the playlist so anything holding it sees the state without binding.
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the DEFAULT category, so a receiver's filter has to list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes a playlist the manager loaded when a play request waits for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread against the waiting id, so a hand-over for
                    // another playlist, or one after the request was cleared, is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        // pendingTrackIndex stays as it is; the next waiting request sets it
                        // again.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * The manager expanded the list before into a new one, which it holds from right after this
     * call. A service holding that list takes the new one, with its current track and modes.
     */
    static void onPlaylistExpanded(final Playlist before) {
        final AudioService service = instance;
        if (service != null && before != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeExpandedPlaylist(before);
                }
            });
        }
    }

    private void takeExpandedPlaylist(Playlist before) {
        // Read when the posted runnable runs, by which time the manager holds the expanded list.
        final Playlist expanded = Audio587780_PlaylistManager.getCurrentPlaylist();
        // Swaps only when the service still holds the list that was expanded and the manager's
        // list is a different object of the same playlist.
        if (playlist == null || expanded == null || expanded == before
                || !playlist.isSamePlaylist(before) || !expanded.isSamePlaylist(playlist)) {
            return;
        }
        if (currentItem != null) {
            // The current track is looked up by item first and by uri second; if neither matches,
            // setCurrentIndex gets -1.
            int index = expanded.indexOfItem(currentItem);
            if (index == -1) {
                index = expanded.indexOfUri(currentItem.uri);
            }
            expanded.setCurrentIndex(index);
        }
        // State and modes carry over so the new list reports what the service is doing.
        expanded.state = state;
        expanded.repeatMode = playlist.repeatMode;
        expanded.shuffleMode = playlist.shuffleMode;
        playlist = expanded;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without stopping the player or clearing a waiting request; currentItem
     * stays until the next track starts.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes effect at the next onPrepared.
     */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its uri when it has none; empty without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    private boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The position is broadcast when the seek is asked for, not when it completes.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * The position in the current track (ms): 0 while it is being prepared, -1 without a track.
     */
    public int getPosition() {
        if (currentItem == null) {
            return -1;
        }
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    /**
     * The current track's length (ms), -1 without a track or before it is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Playing from the web rather than from a bundled file.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebUrl();
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
