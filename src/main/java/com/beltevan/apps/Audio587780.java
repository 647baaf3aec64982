/*
 * Shows one audio playlist in a RecyclerView with a playback bar, and drives playback through a
 * bound AudioService and download state through a bound AudioCacheService. The list is built from
 * resource arrays, or, when those arrays are expandable, loaded, expanded and saved by
 * Audio587780_PlaylistManager. The manager hands the list over through its static current playlist
 * and reports back by local broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers four local receivers, and onStop undoes all of it. When the player connects, the
 * activity adopts or hands over the playlist and starts any pending playback. CacheSyncTask
 * matches cache records against the playback state off the main thread, and the row context menu
 * drives track info dialogs, sound setting through a two-step permission flow, and sharing.
 */
package com.beltevan.apps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the playback bar and the adapter's row selection and row context menu
 * callbacks, so one instance serves as listener for all of them.
 */
public class Audio587780 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnCreateItemContextMenuListener {

    /**
     * Shared by every instance of this activity, and used only by isParentReachable with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * The value -1 means not read yet. onCreate fills it from ThemeSettings, and the share actions
     * use it to get a display name when there is no other text to share.
     */
    int colorTheme = -1;

    private static boolean defaultEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Reachability of the parent screen is delegated to the shared checker rather than worked out
     * here.
     */
    @Override
    protected boolean isParentReachable() { return helper.isReachable(this, "material"); }

    /**
     * The possible parent screens are listed in a string array resource, not in code.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio587780_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Empty override with no super call, so none of the superclass's leave-hint handling runs for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Every receiver registration and unregistration in onStart and onStop goes through this one
     * manager, so the events stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up once in onCreate and used without null checks by playTrack, setShuffleMode, the
     * receivers and refreshPlaybackUi, so it must exist before any of them runs.
     */
    protected RecyclerView recyclerView;
    /**
     * Set only when onToolbarSwatchReady gets a real background color, and then also painted onto
     * the music controls.
     */
    private int toolbarColor;
    /**
     * ARGB default used for the play, pause, prev and next icons and the time and title texts
     * until applyToolbarColors replaces it.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Color for the shuffle and repeat icons in their inactive state. It starts equal to
     * accentColor and becomes the theme's secondary color when a toolbar theme exists.
     */
    private int tintColor = 0xdfffffff;

    private AudioCacheApi cacheHelper;
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart, so a bind that fails stays false and is
     * tried again on the next start. Cleared by onServiceDisconnected and onStop.
     */
    private boolean cacheBound;
    /**
     * Holds the most recent sync task so onStop can cancel it. Each startCacheSync call replaces
     * this reference with a new task.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;

    /**
     * Request to start the first track once both the playlist and the service exist. It is
     * consumed by the player connection callback or by refreshAdapter, whichever sees both first.
     */
    private boolean startPlaybackPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Together with pendingItemIndex, remembers which sound type (a GROUP_* id) and which row a
     * permission flow is for, across the rationale dialog, the system settings screen and the
     * permission result. The value -1 means no request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance on
     * connect, or by the manager's list on a load or expand broadcast.
     */
    private Playlist playlist;

    /**
     * Set when the player connects. onServiceDisconnected leaves it in place, and onDestroy clears
     * it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Becomes true when bindService is called and is reset only in onStop. onStart checks it
     * together with serviceBound, so a restart while a bind is still pending does not bind a
     * second time.
     */
    private boolean serviceBinding = false;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The ringtone, notification, alarm and share flags decide which entries
     * onCreateItemContextMenu adds, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item entirely.
     */
    private boolean shareMenuEnabled = true;

    /**
     * A single toast is reused by showToast, so quick changes of shuffle or repeat mode replace
     * the shown text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, which happens only when
     * needRefresh is set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * True only for expandable playlists. It decides whether the refresh menu item is kept.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be shown. It is saved so the dialog contents
     * and scroll position survive recreation.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;

    /**
     * Row index from the AutoPlayTrack intent extra. It is played once and then reset to -1, which
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service. The connection is bound in onStart and playTrack, and unbound
     * in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its reference field, and the result can be
            // null, which is why the later steps check audioService before use.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            // Runs before the playlist adoption below, so it redraws the bar against whatever list
            // the service held at connect time.
            refreshPlaybackUi();

            // A paused track of this playlist is shown by blinking the current time.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlink();
                }
            }

            // Adopt the service's playlist instance when it is the same playlist
            if (playlist != null && audioService != null) {
                // A service list that is not empty and is the same playlist replaces the local
                // instance, so the activity and the service share one cursor and one order. A
                // service with no list or an empty list receives the local one. A service holding
                // a different non-empty list is left alone.
                final Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        // Resetting startPosition and disabling resume makes the next play start
                        // from the beginning rather than a stored offset.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // An AutoPlayTrack request wins over startPlaybackPending, and both are cleared
                // once used. This only happens when a local playlist already exists; otherwise
                // refreshAdapter picks them up later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The icons are read from the saved preferences, so they are right even when the
            // service list was not adopted.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The old service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. When it connects, the service's records are read and the first
     * sync runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            // The shared record file is selected first, then this activity's own file is merged
            // into it. The two calls run in this order on every connect.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio587780_cache.dat");

            // The first sync that can do real work, since doInBackground returns early while
            // audioCacheService is null.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The helper is dropped along with the binding, because it is tied to the connection
            // that just ended.
            cacheHelper = null;
        }
    };

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Each run flips timeCurrentView between visible and invisible, so a paused track's time
     * flashes. stopBlink always leaves the view visible.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread.
     * showTrackInfo and the dialog code rely on this to reach views from callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms only while the service reports playing. It stops when
     * playback pauses or when onStop clears seekBar. A position of -1 means unknown: the bar gets
     * -1, which SeekBar clamps to its minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflates the music controls, wires their buttons, restores saved state and then gets the
     * playlist in one of three ways: it waits for a manager broadcast while the manager is busy,
     * asks the manager to load an expandable list, or builds a static list from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio587780_activity_title);

        // The stub is inflated with setInflatedId(NO_ID), so the inflated root keeps the id given
        // in its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // These fields are looked up lazily and shared with updatePlayPauseButtons, which repeats
        // the same lookup-if-null pattern.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip relayout of itself when rows change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Item changes do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Set proper color theme
        if (colorTheme == -1) {
            colorTheme = ThemeSettings.getColorTheme(this);
        }

        // Becomes true when a track info request was in flight at save time. It then makes the
        // playlist load below skip the age limit.
        boolean needTrack = false;

        // Recover from saved state if available
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key names must match onSaveInstanceState exactly. They are used as they stand.
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needTrack = (this.pendingItem != null);

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The bar text is restored here because refreshPlaybackUi later keeps any text other
            // than the no-track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so only later code can request a first-track start.
        startPlaybackPending = false;

        // While the manager loads or expands, it will deliver the list by broadcast. Otherwise the
        // list is either requested from the manager or built right here from resources.
        boolean loadingOrExpanding = Audio587780_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            // Expandability is decided from the track types and files arrays. An expandable list
            // always gets the refresh action.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio587780_track_types,
                    R.array.Audio587780_track_files);

            if (playlistExpandable) {
                needRefresh = true;
            }

            if (playlistExpandable) {
                // Skip the age limit while track info is being shown or fetched
                boolean skipAgeLimit = showingTrackInfo || needTrack;
                // The maximum age goes to the manager as 0 instead of one day (86,400,000 ms)
                // while track info is shown or being fetched.
                loadPlaylist(skipAgeLimit ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the static playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same name is given in startPlaylistExpand, so the static build and an
                // expanded build carry one identity.
                builder.name = "Audio587780/playlist_1026794_591227_587780";

                builder = builder.addTracks(this, R.array.Audio587780_track_files,
                        R.array.Audio587780_track_titles,
                        R.array.Audio587780_track_descriptions,
                        R.array.Audio587780_track_types);

                // The shuffle and repeat modes come from the saved preferences, so the user's last
                // choice applies to a freshly built list.
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                // Attaches the list and may start pending playback if the service is already
                // bound.
                refreshAdapter();
            }
        } else {
            // With no saved state, expandability is computed here. After recreation, the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio587780_track_types,
                        R.array.Audio587780_track_files);
                if (playlistExpandable) {
                    this.needRefresh = true;
                }
            }

            // See if expansion is running
            final boolean expandRunning = Audio587780_PlaylistManager.isExpanding(this);
            // The spinner runs until a PLAYLIST_EXPANDED broadcast or an expanding error stops it.
            if (expandRunning) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at create time is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes the colors come from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Computes accentColor and tintColor and paints them onto the playback bar. Any text color
     * equal to -1, which is opaque white (0xFFFFFFFF), counts as not supplied and falls back to
     * the theme's foreground color. The main controls and texts get the accent, and shuffle and
     * repeat get the tint. Every view is looked up and null-checked, so a layout without some
     * controls still works.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            // Use the toolbar theme's color if no toolbar text color is supplied
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            accentColor = toolbarTextColor;
        }

        // When there is no toolbar theme, the tint stays equal to the accent, so shuffle and
        // repeat look the same in every state.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * A background of -1 leaves the bar background unchanged, but the text color is always passed
     * on, so the icon colors are recomputed either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the four local receivers. Each step is
     * guarded by its own flag or null field, so repeated starts do not bind or register twice.
     * onStop undoes every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            // The start action and a player type of 0 travel in the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.beltevan.apps.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.beltevan.apps.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver field is non-null exactly while it is registered, which keeps the
        // registrations in onStart and the unregistrations in onStop paired.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.beltevan.apps.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.beltevan.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.beltevan.apps.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.beltevan.apps.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.beltevan.apps.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.beltevan.apps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.beltevan.apps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.beltevan.apps.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (playlistManagerReceiver == null) {
            // All playlist manager events carry this activity's own action prefix, so managers of
            // other playlists do not reach this receiver.
            IntentFilter playlistFilter = new IntentFilter("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Redraws the bar from the service state, or as empty when the service is not bound yet.
        refreshPlaybackUi();
    }

    /**
     * On return from the background, an expandable list is brought back in line with the manager's
     * stored status: EXPANDED runs the expansion again, and SAVED reloads with a one-day age
     * limit. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus expandStatus = Audio587780_PlaylistManager.getStoredStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Only calls the superclass, so resuming triggers no reload; the work happens in onStart and
     * onRestart.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and playlist cursor on every pause, so refreshAdapter can restore
     * them later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, so a request
     * does not overlap one in progress. Then it stops the cache sync, unbinds both services and
     * unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio587780_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind is pending, since bindService was already called for this
        // connection.
        if (serviceBound == true || serviceBinding == true) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing the views makes the next refreshPlaybackUi look them up again. With seekBar
        // null, progressUpdater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlink();
    }

    /**
     * Cancels a running track info fetch so its callback does not act on this dead activity, then
     * drops the references to the pending item and the service.
     */
    @Override
    protected void onDestroy() {
        // Release these resources to avoid leaks
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Only recreation for a configuration change calls this, so the flag marks that case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set a flag so we can detect a configuration change
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info dialog state, the spinner and refresh flags, expandability and the bar
     * text, under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Only calls the superclass. All restoring happens in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the list from the resource arrays and save it as
     * Audio587780_playlist.json, and starts the refresh spinner. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void startPlaylistExpand() {
        // Update the playlist
        Intent expandIntent = new Intent("com.beltevan.apps.Audio587780.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio587780_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio587780/playlist_1026794_591227_587780";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // Hand an empty playlist to the manager, to be filled by the expansion
        Playlist emptyPlaylist = builder.build();
        // The manager gets the playlist through this static setter rather than through the intent.
        // The empty list carries the name and modes that the expansion fills in.
        Audio587780_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        expandIntent.putExtra("com.beltevan.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587780_track_files);
        expandIntent.putExtra("com.beltevan.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587780_track_titles);
        expandIntent.putExtra("com.beltevan.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587780_track_descriptions);
        expandIntent.putExtra("com.beltevan.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587780_track_types);

        expandIntent.putExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME", "Audio587780_playlist.json");
        expandIntent.putExtra("com.beltevan.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the RecyclerView, scrolls back to the saved row and starts pending
     * playback when the service is ready. It does nothing when there is no view.
     */
    private void refreshAdapter() {
        // Verify that we have UI
        if (recyclerView == null) {
            return;
        }

        // Set or update adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created only once. Later calls only swap its playlist, which keeps
            // the listener wiring.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587780);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore last position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

        // Start any pending playback once both playlist and service are available
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = (playlist.isSamePlaylist(servicePlaylist));
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist. A service that is playing anything, or is paused
                // on this playlist, is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The auto play request is used up even when the check above declined to play.
                autoPlayTrack = -1;
            } else if (startPlaybackPending == false) {
                return;
            } else {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = (playlist.isSamePlaylist(servicePlaylist));
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Callback from PlaylistAdapter when an item is selected
     */
    @Override
    public final void onItemSelected(int position) {
        // Negative positions from the adapter are ignored. Any other position replaces whatever
        // the service is playing.
        if (position >= 0) {
            playTrack(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays a track via the player service
     *
     * @param index Track number (zero-based) to play
     */
    private void playTrack(int index) {
        // The cursor moves before the checks below, so the list's current row changes even when
        // the service is missing and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the item to be played
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is fetched through the adapter, not the playlist, so the index follows the
        // adapter's view of the rows.
        AudioItem playItem = (adapter != null) ? adapter.getItem(index) : null;

        if (playItem == null || audioService == null) {
            return;
        }

        // The service receives this playlist and starts at offset 0 with resume disabled, and the
        // TRACK_INDEX extra in the start intent chooses the track.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeEnabled(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.beltevan.apps.extra.TRACK_INDEX", index);
        startService(serviceIntent);

        // A null title view makes refreshPlaybackUi take the service's now-playing text instead of
        // keeping the old title.
        trackTitleView = null;

        // If the player is not bound yet, the play intent is also used to bind, and the connection
        // callback redraws the bar later.
        if (serviceBound == false) {
            serviceBinding = true;
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * A named preference file that holds REPEAT_MODE and PLAYLIST_MODE, kept apart from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beltevan.apps.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist, the icon and the stored
     * preference, in that order, and shows the toast when the text is non-empty. commit writes
     * synchronously, so getRepeatMode reads the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Choosing SHUFFLE reorders the local list and redraws it. Choosing SEQUENTIAL only changes
     * the mode and does not restore the old order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        // Set the mode on the playlist so it knows what we want to play
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Set the mode on the service's playlist as well
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local one, for
                // example when it is not the same instance that was just shuffled above.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon and the PLAYLIST_MODE preference are updated even when neither list exists, so
        // the choice applies to lists built later.
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default name. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name. The playlist, service and OFF are consulted in
     * turn only when no mode came from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            // Fall back on the playlist, then the service, then off
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // Fall back on the playlist, then the service, then sequential
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves current position of playlist
     */
    private void saveListPosition() {
        // The first fully visible row is stored as listIndex. The playlist's state name and
        // current index are stored as well when a list exists.
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // With no row fully visible, for example in an empty list, position 0 is stored.
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
            firstVisibleItemPosition = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisibleItemPosition);
                if (playlist != null) {
                    edit.putString("playerState", playlist.state.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /*
     * ================
     * BEGIN OPTIONS MENU
     * ============================
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar when enabled. The refresh item stays only for
        // expandable lists, and a spinner requested earlier starts once that item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored modes. Any shuffle mode other than SEQUENTIAL
     * checks "on", and any repeat mode that is neither ONE_TRACK nor ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Manage checks
        MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null) {
            SubMenu playlistModeMenu = playlistModeItem.getSubMenu();
            if (playlistModeMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int shuffleResId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = playlistModeMenu.findItem(shuffleResId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode loop = getRepeatMode();
                int loopResId = R.id.repeat_mode_off;
                switch (loop) {
                    case ONE_TRACK:
                        loopResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        loopResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem loopMenuItem = repeatModeMenu.findItem(loopResId);
                if (loopMenuItem != null) {
                    loopMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When an entry leaves this false, the final return hands the item to the superclass, and
        // the method returns the superclass's result.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.refresh: {
                // The scroll position is saved first, so the rebuilt list can reopen at the same
                // row.
                saveListPosition();

                // Load a new version of the playlist
                startPlaylistExpand();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries change the mode but leave the result to the superclass.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // With no playlist, the repeat entries defer to the superclass and do not change
                // the stored mode.
                if (playlist == null) {
                    return handled || super.onOptionsItemSelected(item);
                }

                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist == null) {
                    return handled || super.onOptionsItemSelected(item);
                }

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist == null) {
                    return handled || super.onOptionsItemSelected(item);
                }

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop is sent only when a service is bound; otherwise the entry does nothing but
                // is still reported as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Always shows the no-current-track message and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                // The text is built in three tiers: the service's now-playing text plus the web
                // URI of its current item, else a description of the playlist's current row, else
                // the theme's display name. For example, now-playing "Song A" with a web URI U
                // gives listening_to("Song A") followed by " U".
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The placeholder no-track text is never shared as if it were a song.
                    if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeSettings.getDisplayName(this, colorTheme));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /*
     * ================
     * END OPTIONS MENU
     * ============================
     */

    /*
     * ================
     * BEGIN CONTEXT MENU
     * ============================
     */

    private static final int GROUP_INFO_ID = 6;
    /**
     * Group ids tell context menu actions apart, while the item id carries the row position. The
     * ringtone, notification and alarm ids also serve as permission request codes in
     * onRequestPermissionsResult. onCreateItemContextMenu adds only the info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int GROUP_RINGTONE_ID = 1;
    private static final int GROUP_NOTIFICATION_ID = 2;
    private static final int GROUP_ALARM_ID = 3;
    private static final int GROUP_SHARE_ID = 4;
    private static final int GROUP_CACHE_SAVE_ID = 11;
    private static final int GROUP_CACHE_DOWNLOAD_ID = 12;
    private static final int GROUP_CACHE_CANCEL_ID = 13;
    private static final int GROUP_PLAY_ID = 14;
    private static final int GROUP_REPLAY_ID = 15;
    private static final int GROUP_PAUSE_ID = 16;
    private static final int GROUP_STOP_ID = 17;
    private static final int GROUP_RESET_ID = 18;
    private static final int GROUP_CACHE_DELETE_ID = 19;

    /**
     * Called by the playlist adapter to build an item's context menu
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu at all. A row with no item gets a generic header
        // and no info entry, but still gets the sound and share entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, so it is hidden on devices that report no phone
            // type.
            if (ringtoneEnabled == true && hasTelephony()) {
                menu.add(GROUP_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true) {
                menu.add(GROUP_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true) {
                menu.add(GROUP_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true) {
                menu.add(GROUP_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareItemIntent = null;

        // The row index travels as the menu item id, so -1 marks an entry that did not come from a
        // playlist row.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case GROUP_INFO_ID: {
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(position);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        // Only the pending item is stored here. Preparing the progress dialog in
                        // onPrepareDialog starts the actual metadata fetch.
                        this.pendingItem = infoItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }

            case GROUP_PLAY_ID: {
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case GROUP_REPLAY_ID: {
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case GROUP_PAUSE_ID: {
                // Pause and stop act only when the service holds this same playlist and the row is
                // its current track; otherwise they silently do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case GROUP_STOP_ID: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case GROUP_RESET_ID: {
                // For the current track, playback seeks to 0 and the stored progress is cleared.
                // For any other row, only the stored progress is cleared, which needs the cache
                // service. The list redraws only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_CACHE_SAVE_ID: {
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent below gets a fresh request code from NotificationIds,
                        // so pending intents built for different rows are not merged into one.
                        int notificationId = NotificationIds.next();

                        String title = cacheItem.title;

                        // Intent that plays the track once the download is done
                        Intent playIntent = new Intent("com.beltevan.apps.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.beltevan.apps.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.beltevan.apps.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.beltevan.apps.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.beltevan.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio587780_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            playIntent.putExtra("com.beltevan.apps.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio587780_PlaylistManager.createLoadIntent(this, "Audio587780_playlist.json");
                        playIntent.putExtra("com.beltevan.apps.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent resultPendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (resultPendingIntent != null) {
                            // A bound cache service is called directly. Without one, a DOWNLOAD
                            // intent with the autoplay extras starts the service instead.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri, false, true, resultPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.beltevan.apps.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.beltevan.apps.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.beltevan.apps.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.beltevan.apps.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_CACHE_DOWNLOAD_ID: {
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped without any
                    // message.
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.beltevan.apps.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.beltevan.apps.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.beltevan.apps.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case GROUP_CACHE_CANCEL_ID: {
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = this.playlist.getItem(position);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }

            case GROUP_CACHE_DELETE_ID: {
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(position);
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(cacheItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.beltevan.apps.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beltevan.apps.extra.FROM_URI", cacheItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            case GROUP_RINGTONE_ID: {
                if (ringtoneEnabled) {
                    // Setting a sound takes two grants: the system write-settings permission
                    // first, and then external storage, which requestStoragePermissionThenSet
                    // handles.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(GROUP_RINGTONE_ID, position);
                    } else {
                        requestWriteSettingsThenSet(GROUP_RINGTONE_ID, position);
                    }
                }
                break;
            }

            case GROUP_NOTIFICATION_ID: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(GROUP_NOTIFICATION_ID, position);
                    } else {
                        requestWriteSettingsThenSet(GROUP_NOTIFICATION_ID, position);
                    }
                }
                break;
            }

            case GROUP_ALARM_ID: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(GROUP_ALARM_ID, position);
                    } else {
                        requestWriteSettingsThenSet(GROUP_ALARM_ID, position);
                    }
                }
                break;
            }

            case GROUP_SHARE_ID: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String shareText = describeItem(shareItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeSettings.getDisplayName(this, colorTheme));
                            }

                            // The intent is built only when an item exists, and each failure shows
                            // its own toast instead.
                            shareItemIntent = new Intent(Intent.ACTION_SEND);
                            shareItemIntent.setType("text/plain");
                            shareItemIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareItemIntent != null) {
                        startActivity(shareItemIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the event as consumed, even when its guards made it do
        // nothing.
        return true;
    }

    /**
     * Records the request, then either asks for storage permission, with a rationale dialog when
     * the system suggests one, or sets the sound at once when permission is already held. A denied
     * or dismissed rationale clears the pending state. A grant arrives in
     * onRequestPermissionsResult with the group id as request code.
     */
    private void requestStoragePermissionThenSet(int requestCode, int itemIndex) {
        this.pendingRequestType = requestCode;
        this.pendingItemIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(

                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio587780.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // A request code other than these three sets nothing, but the pending state is
                // still cleared below.
                case GROUP_RINGTONE_ID:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION_ID:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM_ID:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending request since we respond immediately
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument.
     * Cancel by back or outside touch goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The row comes from pendingItemIndex, because the permission callback carries only the
        // request code. The pending state is cleared afterwards for every code, including codes
        // passed to the superclass.
        switch (requestCode) {
            case GROUP_RINGTONE_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUP_NOTIFICATION_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_ALARM_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;

    }

    /**
     * Kept apart from the group ids, which run from 1 to 19, so onActivityResult can recognise the
     * return from the settings screen.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * The OK button opens the system write-settings screen for this package, and the pending
     * request is kept until onActivityResult checks the grant. Cancel, any other button and
     * dismissal all clear it.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
        this.pendingRequestType = requestCode;
        this.pendingItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent gotoSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                gotoSettings.setData(Uri.parse("package:com.beltevan.apps"));
                                startActivityForResult(gotoSettings, SETTINGS_REQUEST_CODE);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no separate write-settings grant, so it counts as
        // granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        // The task and pending item are cleared right away. The dialog work is posted to the
        // handler, so it runs on the main thread even when a fetch callback calls this from
        // elsewhere.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // ShoutcastInfo.empty() is compared by reference and means no server info,
                    // which gives the plain-title form with an empty server section.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (shoutcast.getSongTitle().length() > 0) {
                            // A song title from the server goes below the item title after a blank
                            // line: item "Radio X" with song "Tune" gives "Radio X", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + newLine + newLine + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status counts as online. Listener counts and bitrate follow,
                        // one per line, using the format strings.
                        trackInfoShoutcast = getString(
                                (shoutcast.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for this info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    hasMetadataChanged(item.uri);
                }
            });
        }
    }

    // Last stream page content restored from saved state
    volatile String lastHtml;

    private boolean hasMetadataChanged(String html) {
        // Returns true only for a non-null value that differs from lastHtml. Null gives false, and
        // while lastHtml is null any non-null value gives true.
        if (html != null && !html.equals(lastHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Builds and returns a dialog based on its ID
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs. Each id is built once and reused until removeDialog, and
        // onPrepareDialog refills it on every show.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field, so onPrepareDialog and onSaveInstanceState
                // can reach its text views and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stop a running track info request
                        if (metadataTask != null) {
                            // Canceling the progress dialog stops the fetch and drops the pending
                            // item, which keeps a late result from opening the info dialog.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a dialog with data that might have changed since last time it was shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section is shown only when its text is non-empty and hidden
        // with its heading and divider otherwise. For the progress dialog, it starts the metadata
        // fetch for pendingItem, picking a server, asset or remote lookup by item type.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows the track-has-no-title text rather than a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the dialog is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = pendingItem;
                // With no pending item, for example after recreation without one, the dialog
                // removal is posted, so it runs after the current show finishes.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                    break;
                }

                // Live streams get their info from the stream server. The fetch runs only when
                // hasMetadataChanged reports the URI as new; otherwise the dialog opens at once
                // with empty server info.
                if (item.type.isLiveStream()) {
                    // Live streams get their info from the stream server
                    if (hasMetadataChanged(item.uri)) {
                        pendingItem = item;
                        ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(new Audio587780_ShoutcastCallback(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        break;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    break;
                }

                pendingItem = item;
                TrackInfoCallback trackInfoCallback = new Audio587780_TrackInfoCallback(this, item);

                // Bundled files are read from the assets, everything else from its URI
                if (item.isAsset()) {
                    LocalFileInfoTask localFileInfoTask = new LocalFileInfoTask(trackInfoCallback);
                    metadataTask = localFileInfoTask;
                    try {
                        String root = playlist.folder;
                        String filename = item.uri;
                        if (root != null && !"".equals(root)) {
                            filename = root + "/" + filename;
                        }
                        localFileInfoTask.execute(getAssets().openFd(filename));
                        break;
                    } catch (IOException e) {
                        // A missing asset still closes the progress dialog and shows the item's
                        // own text.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio587780_ShowItemInfo(this, item));
                        }
                        break;
                    }
                }

                // Every item that is neither a live stream nor an asset is looked up from its URI.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                metadataTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
                break;
            }
        }
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    private View trackInfoView;
    /**
     * The trackInfo fields are what the info dialog displays. They are filled by showTrackInfo or
     * the restored bundle, and read by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only while a request is pending, and it
     * is saved so a fetch resumes after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, so the progress dialog, onDestroy and the callbacks can cancel it or
     * clear it.
     */
    TrackInfoTask metadataTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen: if writing is now allowed, the flow moves on to
        // the storage step with the stored row; otherwise the request is dropped.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // hides the ringtone features.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int index, int soundType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and for a ringtone, telephony. The first failing check shows its toast.
        // SetRingtoneService does the actual work and reports through SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.beltevan.apps.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.beltevan.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.beltevan.apps.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        // Alarm, ringtone and notification map to their names. Any other type throws
        // IllegalArgumentException.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty: title "T" with
        // artist "A" and year "Y" gives "T (A, Y)". A web URL adds a space and the URI, and an
        // item without a title falls back to its URI. The text always ends up inside the
        // listening_to string, even when empty.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                description = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and starts the current row, or row 0 with no
        // playlist. Pause and stop just send their service actions.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.beltevan.apps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.beltevan.apps.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, prev and next go to the service. Otherwise
            // only the local cursor moves and the rows redraw, and nothing plays.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
            // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a CacheSyncTask: when the cache service connects, when its map has loaded and when a
     * playlist arrives.
     */
    private void startCacheSync() {
        // The activity reference must be set before execute, since doInBackground reads everything
        // through it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Matches each playlist row's cache record with the files on disk and the service's playback
     * state, off the main thread. It returns whether any record changed, so the list redraws only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio587780 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never touches the list, even when it changed records before being
            // cancelled.
            Boolean changed = (Boolean) result;
            if (isCancelled() == false) {
                // Redraw the list with the new states if necessary
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean stateChanged = false;
            // Without a playlist or a cache service it reports no change, which is why the cache
            // connection and the receivers start it again later.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(stateChanged);
            }

            final boolean podcastMode = CachePrefs.isPodcastMode();
            final boolean syncMode = CachePrefs.isSyncMode();
            if (activity.audioService != null) {
                final boolean isServiceCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // AudioItem.empty() is used when the service plays another list, so no row of this
                // list counts as the playing item.
                final AudioItem servicePlayingItem = isServiceCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        boolean isServicePlayingItem = item.isSameAs(servicePlayingItem);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A record marked cached keeps its flag only in podcast mode with the
                            // file present. A DOWNLOADED record gets flagged as cached in that
                            // case, and otherwise becomes READY.
                            if (cacheItem.cached) {
                                if (!(podcastMode && activity.isCached(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    stateChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (podcastMode && activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.READY);
                                }
                                stateChanged = true;
                            }

                            CacheItem.Status state = cacheItem.status;
                            // In sync mode, queued downloadable items that are not live streams
                            // are downloaded. PLAYING and STREAMING records of rows that are not
                            // playing now are reset to STOPPED.
                            if (syncMode && state == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                    && (!isServiceCurrentPlaylist || !isServicePlayingItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                stateChanged = true;
                            }
                        }

                        // The playing row is marked STREAMING or PLAYING, or PAUSED when paused,
                        // whether or not the cache tracks it.
                        if (isServiceCurrentPlaylist && isServicePlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                stateChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                stateChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player service, only cache flags and statuses are reconciled. The
                // continue statements skip rows with nothing to change, so they do not count as
                // changes.
                int count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (podcastMode && activity.isCached(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (podcastMode && activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.READY);
                                }
                            }
                            stateChanged = true;
                        }
                    }
                }
            }

            return new Boolean(stateChanged);
        }

        /**
         * Empty on purpose, so a cancelled task ends without touching the list.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the shown one, keeps the
     * stored modes, is reconciled with the service and redrawn, and then starts a cache sync. A
     * load that fails starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {

            String action = broadcastIntent.getAction();
            if ("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced, so it compares the service
                // with the old list. A service with no list counts as matching.
                boolean isServicePlaylistSameAsCurrent = false;
                if (audioService != null) {
                    isServicePlaylistSameAsCurrent = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // The modes are read before the swap, so the preferences carry over to the new
                // list regardless of what the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio587780_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    // A loaded list is saved again once the current modes are applied to it.
                    savePlaylist();

                    // True only when audioService was non-null above, so the service is safe to
                    // use here.
                    if (isServicePlaylistSameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlink();
                        }
                    }
                    startCacheSync();
                }
            } else if ("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand if the saved playlist could not be loaded
                startPlaylistExpand();
            } else if ("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load path, but with no save, since the expansion was started with
                // SAVE_AFTER_EXPANDING. The spinner stops whether or not a list came back.
                boolean isServicePlaylistSameAsCurrent = false;
                if (audioService != null) {
                    isServicePlaylistSameAsCurrent = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio587780_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    if (isServicePlaylistSameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    startCacheSync();
                }

                stopRefreshAnimation();
            } else if ("com.beltevan.apps.Audio587780.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs a UI change, which is stopping the spinner.
                // valueOf throws if the status name is not a PlaylistStatus constant.
                String statusName = broadcastIntent.getStringExtra("com.beltevan.apps.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Syncs the rows' cache marks once the cache service has loaded its map. Registered only
     * between onStart and onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each LOADED broadcast starts a fresh sync, and the new task replaces the cacheTask
            // reference.
            startCacheSync();
        }
    }

    /*
     * ================
     * BEGIN AUDIO SERVICE
     * ============================
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors the service's playback events onto the bar and redraws the rows, but only while
         * the service holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to events for the playlist shown here
            boolean isCurrentPlaylist = isPlayingThisPlaylist();
            if (isCurrentPlaylist == false) {
                return;
            }

            if ("com.beltevan.apps.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.beltevan.apps.extra.STATE");

                intent.getIntExtra("com.beltevan.apps.extra.PLAYER_TYPE", 0);

                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and resets progress, so the bar looks
                    // active before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Stopping clears the title unless it already shows the no-track text.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts progressUpdater, since the updater stops
                        // rescheduling itself while not playing.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so row state marks follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beltevan.apps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.beltevan.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.beltevan.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.beltevan.apps.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. While stopped, real text is blanked unless
                // the bar already shows the no-track text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.beltevan.apps.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.beltevan.apps.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.beltevan.apps.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /*
     * ==================
     * END AUDIO SERVICE
     * ==============================
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without a type is reported as a ringtone.
            int soundType = intent.getIntExtra("com.beltevan.apps.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);

            if ("com.beltevan.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio587780.this, getString(R.string.sound_set, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
            } else if ("com.beltevan.apps.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio587780.this, getString(R.string.unable_to_set_sound, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirror of the text last given to setTrackTitle. It is saved in the bundle and compared
     * against the no-track text in several places.
     */
    private String statusText;

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the spinner. Without the item, the
        // request is kept in progressStartPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            // Start once the refresh menu item exists
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending request is cleared even when no menu item exists, so a later menu creation
        // does not start the spinner again.
        progressStartPending = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again every time because onStop clears it. Without one,
        // nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service is unbound or holds another list, the bar is disabled and reset to 0:00
        // with the no-track title.
        if ((audioService == null) || (isPlayingThisPlaylist() == false)) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        } else {
            seekBar.setEnabled(true);
        }

        if (audioService.hasCurrentTrack()) {
            int max = audioService.getDuration();
            seekBar.setMax(max);

            // The title is replaced only when the view was just cleared, when there is no status
            // text, or when it shows the no-track text, so an error message already shown is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormat.format(duration));
            } else {
                setTotalTime("0:00");
            }

            // progressUpdater is posted only while playing, and it keeps itself going from there.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A fresh listener is set on every refresh. Only user drags seek, and only when the
        // service holds this playlist, though the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist, in any playback state, not only while
        // it plays.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Request a load from the playlist manager
        Intent loadIntent = new Intent("com.beltevan.apps.Audio587780.PlaylistManager.action.LOAD", null, this,
                Audio587780_PlaylistManager.class);
        loadIntent.putExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME", "Audio587780_playlist.json");
        loadIntent.putExtra("com.beltevan.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // Request a save from the playlist manager
        Intent saveIntent = new Intent("com.beltevan.apps.Audio587780.PlaylistManager.action.SAVE", null, this,
                Audio587780_PlaylistManager.class);
        saveIntent.putExtra("com.beltevan.apps.PlaylistManager.extra.FILENAME", "Audio587780_playlist.json");

        // The playlist is set on the manager before the service starts, because the save intent
        // carries only the file name.
        Audio587780_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist, and exactly one of the play and pause buttons
        // stays visible.
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current image and takes the accent color. Every other mode restores
        // the shuffle image in the inactive tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one image. ONE_TRACK and ALL_TRACKS take the accent color,
        // and OFF and other modes take the inactive tint.
        ImageView loopButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (loopButton != null) {
            switch (mode) {
                case OFF:
                    loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    loopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    loopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String total) {
        // The total and current time views are looked up lazily and cached. A layout without them
        // makes these calls do nothing.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(total);
        }
    }

    private void setCurrentTime(String current) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(current);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when there is no title view, so later checks see the intended
        // text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlink() {
        // Stops the blinker only when a time view exists, and leaves that view visible so a stop
        // never strands it hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        // Starting does not need the time view. The blink task checks for it on each tick.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // Looks up the seek bar when onStop has cleared it, then zeroes the bar and its time
        // label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        // Both icons are taken from the stored preferences, not from the playlist or the service.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Carries the service's current track and state over to a newly loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciles the service's list with a newly loaded one and then gives the new list to the
        // service. If the service list does not match the shown list and is not the same playlist
        // as the new one, the method returns and the service keeps its list. Both callers assign
        // the new list to the playlist field first, so the matches check sees the new list too.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first by item and then
                    // by URI. For example, a track at row 4 before the reload and at row 2 after
                    // it gives index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows and saved state show it
                // as playing or paused.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCached(String key) {
        // Counts as cached only when the cache service is bound, the key is non-empty and the file
        // at the service's path exists.
        return (audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getCachedFilePath(key)).exists());
    }

    /**
     * Display rotation stored in onCreate. It stays -1 when no display was returned.
     */
    private int lastRotation = -1;

    /** A Shoutcast result: null is a failed fetch, which ends the request with a toast. */
    void onShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        // A null result clears the task and pending item and posts the error display. Any other
        // result opens the info dialog through showTrackInfo.
        if (info != null) {
            showTrackInfo(item, info);
        } else {
            metadataTask = null;
            pendingItem = null;
            handler.post(new Audio587780_ShowTrackInfoError(this));
        }
    }
}
