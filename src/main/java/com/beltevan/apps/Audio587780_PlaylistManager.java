/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. A load reads a file, rejects it as stale when it is older than
 * a max age, and stores the result in a static current playlist. An expand rebuilds that current
 * playlist with tracks from four string-array resources and can then save it; a save writes the
 * current playlist to a named file. Each step records a status both in a volatile field and in
 * shared preferences, so the static helpers can tell from any context whether work is in progress.
 * A cancel request is handled on the main thread as soon as it arrives, flagging the active loader
 * or builder so the worker can report a cancelled outcome.
 */
package com.beltevan.apps;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio587780_PlaylistManager extends IntentService {
	/**
	 * Action strings start with the prefix returned by getActionPrefix; onHandleIntent dispatches
	 * on them, while ACTION_CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.beltevan.apps.Audio587780.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.beltevan.apps.Audio587780.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.beltevan.apps.Audio587780.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.beltevan.apps.Audio587780.PlaylistManager.action.CANCEL";
	
	/**
	 * Replies go only through the local broadcast manager, so they reach receivers in this app's
	 * process; each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.beltevan.apps.Audio587780.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.beltevan.apps.Audio587780.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
	 * getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.beltevan.apps.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.beltevan.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.beltevan.apps.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.beltevan.apps.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.beltevan.apps.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.beltevan.apps.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.beltevan.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.beltevan.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.beltevan.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file and key holding the last status name, which getStoredStatus reads back.
	 */
	private static final String SHARED_PREFS_FILE = "com.beltevan.apps.Audio587780.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist loaded or expanded by one service instance stays available to later
	 * instances and to the rest of the app through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel request; the load branch checks it after its work and the expand branch
     * before its build, to choose a cancelled outcome.
     */
    private volatile boolean cancelled;
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    public Audio587780_PlaylistManager() {
        super("Audio587780_PlaylistManager");
    }

    @Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
	    // A loader that is saving is left alone, so destroying the service does not flag a write
	    // in progress; a pending or running load is flagged cancelled, and so is an active builder
	    // below.
	    if (status != PlaylistStatus.SAVING && playlistFile != null &&
	    		(playlistFile.isPending() || playlistFile.isRunning())) {
	    	playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
	    }
	    
	    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
	    	playlistExpander.cancel();
	    }
	    
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	// This runs on the main thread before super queues the intent for the worker, so a
        	// cancel reaches the loader and builder while an earlier request is still being
        	// handled; the cancel intent is still queued and then ignored by onHandleIntent.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		
        		if (playlistFile != null) {
        			playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        		}
        		
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		
        		stopSelf();
        	}
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of zero or less turns off the staleness check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);	// Default 1 day
                
                // A missing or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	final Playlist playlist = loadPlaylist(filename, maxAge);
                	// Cancellation is checked before the result, so a cancelled load reports
                	// CANCELLED_LOADING through the error broadcast even if a playlist was read.
                	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                			(playlistExpander != null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                		return;
                	} else if (playlist == null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(outIntent);
                	} else if (playlist != null) {
	                	Intent outIntent = new Intent();
	                    outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The static playlist is replaced only on success, so a failed or stale
	                    // load keeps the previous one.
	                    currentPlaylist = playlist;
	                    outIntent.putExtra(EXTRA_FILENAME, filename);
	                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(outIntent);
                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// This local copy shadows the static field, so the build below works on one
            	// playlist even if the field changes meanwhile; playlistId is kept for the
            	// broadcasts after the build.
            	final Playlist currentPlaylist = Audio587780_PlaylistManager.currentPlaylist;
            	if (currentPlaylist != null) {
            		final String playlistId = currentPlaylist.id;
            		
	            	Playlist playlist = null;
	            	
	                // Each extra is used as a string-array resource id; the four arrays are read
	                // together and handed to addTracks in this order.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename still yields true here; savePlaylist then rejects it and
	                // reports ERROR_SAVING.
	                final boolean saveAfter = !"".equals(filename) &&
	                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	            	if (cancelled) {
	            		playlist = null;
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, currentPlaylist.id);
	                	return;
                	} else if (currentPlaylist != null) {
		                final Resources res = getResources();
		                if (res != null) {
		                	// The builder is stored in the field before use so a cancel request
		                	// can reach it while addTracks and build run; title, source, path and
		                	// url are copied from the current playlist.
		                	playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
		                	if (playlistExpander != null) {
			                	final String[] files = res.getStringArray(filesResId);
			                	final String[] titles = res.getStringArray(titlesResId);
			                	final String[] descriptions = res.getStringArray(descrResId);
			                	final String[] trackTypes = res.getStringArray(trackTypesResId);
			                	final Playlist.PlaylistBuilder builder = playlistExpander;
			                	builder.title = currentPlaylist.title;
			                	builder.source = currentPlaylist.source;
			                	builder.path = currentPlaylist.path;
			                	builder.url = currentPlaylist.url;
			                	playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
		                	}
		                }
	                }
	                
            		// A builder cancelled during the build takes precedence over any result it
            		// produced, and the static playlist is left unchanged.
            		if (playlistExpander != null && playlistExpander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
                	} else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// Called before the static field is replaced, with the playlist captured
                		// at the start of this branch.
                		AudioService.onPlaylistExpanded(currentPlaylist);

                		if (playlist != null) {
	    		            Intent outIntent = new Intent();
	    		            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    		            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            Audio587780_PlaylistManager.currentPlaylist = playlist;
	    		            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		            broadcastManager.sendBroadcast(outIntent);
                        }
	                
	                    // The save runs on this same worker thread after the expanded broadcast,
	                    // so the saved broadcast follows it.
	                    if (saveAfter) {
		                    savePlaylist(playlist, filename);
		                }
                	} else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent reaches the worker, which
                // may come from an earlier queued load or expand.
                savePlaylist(Audio587780_PlaylistManager.currentPlaylist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loaded without being cancelled or failing and passed
     * the age check; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
		    try {
		        // The time is read before loading, so a slow read does not add to the file's age.
		        final long currentTime = System.currentTimeMillis();
		        
		        playlistFile.load(this, filename);
		        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
			        final long fileAge = currentTime - playlistFile.lastModified;
			        
			        // Example with the default max age of 86,400,000 ms: a file last modified
			        // 172,800,000 ms before currentTime gives that fileAge, which exceeds maxAge,
			        // so status becomes STALE and null is returned. A negative age, meaning a
			        // modification time after currentTime, is also treated as stale.
			        if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
			        	setStatus(PlaylistStatus.STALE);
			        } else {
			        	playlist = playlistFile.toPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(playlist);
			        }
		        }
		    } catch (FileNotFoundException e) {
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
        }

	    return playlist;
    }
    
    /**
     * Every path that misses the success return, whether a null playlist, a missing or empty name
     * or an IOException, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
        	// Replacing playlistFile with the saving loader while status is SAVING keeps onDestroy
        	// from flagging it as cancelled.
        	playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
            	return;
            }
            
            try {
		    	playlistFile.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
                
                Intent outIntent = new Intent();
                outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(outIntent);
                return;
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
	    }
	    
	    setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    @SuppressLint("CommitPrefEdits")
    private void setStatus(PlaylistStatus status) {
    	// The field is set first because broadcastError reads it.
    	this.status = status;
    	
    	// Also store in shared preferences so the static status checks can read it
    	final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so the stored status is in place before the
				// caller's next broadcast and the static checks see the new value.
				editor.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS,
    				PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStoredStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStoredStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Builds an explicit intent for this service; with max age zero the staleness check is
     * skipped, so the file is used no matter when it was modified.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio587780_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);	// Force a load from the file
        return intent;
    }
    
    /**
     * Carries the current status name so receivers can tell cancelled outcomes from failed ones;
     * the filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(outIntent);
    }
    
	/**
	 * Returns the prefix shared by every action and broadcast string above, so callers can match
	 * them without access to the private constants.
	 */
	public static String getActionPrefix() {
		return "com.beltevan.apps.Audio587780.PlaylistManager.";
	}
}
