package com.pelvitix.allsongsmcburinho;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1583227431_f5f7c93764_PlaylistManager extends IntentService {

    /**
     * The base action to load a playlist.
     */
    private static final String ACTION_LOAD = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager.action.LOAD";

    /**
     * The base action to expand a loaded playlist with media info.
     */
    private static final String ACTION_EXPAND = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager.action.EXPAND";

    /**
     * The base action to save an expanded playlist.
     */
    private static final String ACTION_SAVE = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager.action.SAVE";

    /**
     * The base action to cancel the current operation - load/expansion/save.
     */
    private static final String ACTION_CANCEL = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager.action.CANCEL";

    /**
     * The default maximum age of a saved playlist in milliseconds (24 hours).
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MS = 1000 * 60 * 60 * 24;

    /**
     * Max age extra.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The extra indicating whether to save the current playlist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The broadcast action for playlist saved events.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The broadcast action for playlist not loaded events.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The broadcast action for playlist loaded events.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The broadcast action for playlist expanded events.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The relative filename extra for loading and saving the playlist (required).
     */
    private static final String EXTRA_FILENAME = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.FILENAME";

    /**
     * The playlist ID extra.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The playlist status extra.
     */
    private static final String EXTRA_STATUS = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.STATUS";

    /**
     * The action for playlist error events.
     */
    static final String BROADCAST_ERROR = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager.broadcast.ERROR";

    /**
     * The extra pertaining to the resource ID of the files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The extra pertaining to the resource ID of the titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The extra pertaining to the resource ID of the descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The extra pertaining to the resource ID of the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The last status a loading, expansion, or save operation ended in.
     */
    private static final String SAVED_STATE_STATUS = "STATUS";

    /**
     * Shared preferences for saving the last status.
     */
    private static final String SHARED_PREFERENCES = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager";

    /**
     * The current loader object.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The current expander object.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The current playlist load status.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing here clears it, so once set, every later intent this
     * instance handles takes its cancelled branch.
     */
    private volatile boolean cancelled;

    public Audioplayer_1583227431_f5f7c93764_PlaylistManager() {
        super("Audioplayer_1583227431_f5f7c93764_PlaylistManager");
    }

    /**
     * An intent to load a playlist from local storage.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583227431_f5f7c93764_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. The 24-hour default
        // applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the given playlist from storage.
     *
     * @param filename   the name of the playlist file
     * @param maxAgeMiliseconds the maximum age of the playlist file in milliseconds
     * @return the instantiated playlist or {@code null} if the playlist could not be loaded
     * or the operation was canceled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMiliseconds) {
        Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) {
    		return null;
    	}
        try {
        	final long now = System.currentTimeMillis();
        	loader.readHeader(this, filename);
            // if a loading or expansion operation was canceled, don't restore this playlist
            // if the saved playlist is too old, report it as stale
            if (loader.isCancelled()) {
                // do nothing
            } else if (loader.hasError()) {
                setStatus(LoadStatus.ERROR_LOADING);
            } else {
                if (maxAgeMiliseconds > 0) {
                	// A negative age means the saved timestamp lies ahead of the current clock. It
                	// is treated as stale like an over-age file.
                	final long age = now - loader.timestamp;
                	if (age < 0 || age > maxAgeMiliseconds) {
                	    setStatus(LoadStatus.STALE);
	                    return null;
                	}
                }
                // Returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled read
                // also returns null and leaves the status unchanged.
                result = loader.readPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it as current
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Retrieves the last known status of the load, expansion, or save operation.
     * The status could be stale so be sure to check that there is no current operation.
     */
    static LoadStatus readStatus(final ContextWrapper contextWrapper) {
    	// UNKNOWN is returned when there are no preferences or no status has ever been saved.
    	final LoadStatus status = LoadStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences == null ||
            !preferences.contains(SAVED_STATE_STATUS)) {
            return status;
        }
        final String savedStatus = preferences.getString(SAVED_STATE_STATUS, LoadStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // LoadStatus constant.
        return LoadStatus.valueOf(savedStatus);
    }

    /**
     * Shared prefix of the ACTION_ and BROADCAST_ constants. The EXTRA_ keys use a shorter prefix
     * and do not match it.
     */
    public static String getActionPrefix() {
        return "com.pelvitix.allsongsmcburinho.Audioplayer_1583227431_f5f7c93764.PlaylistManager.";
    }

    /**
     * Static, so a playlist stored while one intent is handled is still visible to later EXPAND
     * and SAVE intents, even in a new service instance.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(final Playlist savePlaylist, final String filename) {
        if (savePlaylist == null) {
            // cannot save playlist since there is none retrieved
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        if (filename == null ||
            "".equals(filename)) {
            // cannot save playlist since there is no filename specified
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Reuses the loader field. While status is SAVING, onDestroy leaves this loader alone so
        // the write is not marked cancelled.
        loader = new Playlist.PlaylistLoader(savePlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the load/expand/save operation.
     * It saves the name of the {@link LoadStatus} in the preferences
     * using the {@link #SAVED_STATE_STATUS} key.
     */
    private void setStatus(final LoadStatus status) {
    	// The field must be set before broadcastError, which copies status.name() into the error
    	// broadcast. Callers therefore always call setStatus first.
    	this.status = status;
    	saveStatus(SAVED_STATE_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, final LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit() writes synchronously, so readStatus called from another component sees the new
        // value once setStatus returns.
        editor.commit();
    }

    private void broadcastError(final String filename, final String playlistId) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return LoadStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
	    final LoadStatus status = readStatus(contextWrapper);
	    return status == LoadStatus.LOADING ||
	    	status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
	    final LoadStatus status = readStatus(contextWrapper);
	    return status == LoadStatus.SAVING ||
	    	status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. A running load or media extraction is marked
        // cancelled, and the expander is cancelled regardless of status.
        if (status != LoadStatus.SAVING) {
            if (loader != null &&
                (loader.isPending() ||
                 loader.isRunning())) {
                // Same state onStartCommand sets when it handles ACTION_CANCEL.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null &&
            (expander.isPending() ||
             expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand, and save actions specified in the leading intent.
     * @param intent the task to handle asynchronously
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // max age parameter defaults to 1 day old [in milliseconds]
            final long maxAgeMiliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MS);
            if (filename == null ||
                "".equals(filename)) {
                // do nothing since filename is mandatory
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMiliseconds);
            // Checked after loading because a cancel can arrive from onStartCommand while
            // loadPlaylist runs on the worker thread.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // do nothing since the loading and expansion operation was canceled
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist == null) {
            	/* Since the playlist wasn't loaded, there's nothing to expand
            	 * and nothing to save! */
                Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, e.g. NOT_FOUND or STALE.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// Stored before the broadcast is sent, so receivers calling getCurrentPlaylist see
    			// the new playlist.
    			setCurrentPlaylist(loadedPlaylist);
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
    			broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
        	final Playlist playlist = getCurrentPlaylist();
        	if (playlist == null) {
        	    setStatus(LoadStatus.ERROR_EXPANDING);
        	    broadcastError(null, null);
        	    return;
        	}
        	String playlistId = playlist.id;
        	// All four array extras are required. A missing one yields 0, which is not a valid
        	// resource ID, and getStringArray then throws Resources.NotFoundException.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean save = false;
        	// A null filename passes this check. savePlaylist then rejects it with ERROR_SAVING.
        	if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
        		save = true;
        	}
        	Playlist expandedPlaylist = null;
        	// A cancel received before this intent skips building the expander.
        	if (cancelled) {
        	    setStatus(LoadStatus.CANCELLED_EXPANDING);
        	    broadcastError(null, playlist.id);
        	    return;
        	} else {
        		    Resources resources = getResources();
        		    if (resources != null) {
        		        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        		        if (expander != null) {
        		            final String[] files = resources.getStringArray(filesResId);
        		            final String[] titles = resources.getStringArray(titlesResId);
        		            final String[] descriptions = resources.getStringArray(descriptionsResId);
        		            final String[] trackTypes = resources.getStringArray(trackTypesResId);
        			        // copy the playlist's properties to the expander
        		            expander.tracks = playlist.tracks;
        		            expander.trackOrder = playlist.trackOrder;
        		            expander.description = playlist.description;
        		            expander.metadata = playlist.metadata;
        			        expandedPlaylist = expander
        				        .addTracks(files, titles, descriptions, trackTypes)
        			            .build();
        		        }
        		    }
        	}
        	// Checked before the null check, so a cancelled expansion is reported as
        	// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        	if (expander != null && expander.isCancelled()) {
        	    setStatus(LoadStatus.CANCELLED_EXPANDING);
        	    broadcastError(null, playlistId);
        	    return;
        	}
        	if (expandedPlaylist == null) {
        	    setStatus(LoadStatus.ERROR_EXPANDING);
        	    broadcastError(null, playlistId);
        	    return;
        	}
        	setStatus(LoadStatus.EXPANDED);
        	AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			setCurrentPlaylist(expandedPlaylist);
    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    			broadcastManager.sendBroadcast(broadcastIntent);
            }
        	// Saving happens only after EXPANDED is set and broadcast. A failed save then
        	// overwrites the status with ERROR_SAVING.
        	if (save) {
        		savePlaylist(expandedPlaylist, filename);
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	// Since the playlist from EXPAND is stored statically, load it back up on saving
            setStatus(LoadStatus.SAVING);
            final Playlist currentPlaylist = getCurrentPlaylist();
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancellation is handled in onStartCommand
        }
    }

    /**
     * Handles cancel requests right away, then passes the intent on to the queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel must act at once. Intents reaching onHandleIntent run one at a time on the
        // worker thread, so a queued cancel would only run after the current job.
        if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) {
	        	    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        	}
	        	if (expander != null) {
		        	expander.cancel();
	        	}
                // Without a start ID, stopSelf stops the service even if intents are still queued.
                // onDestroy then cancels whatever is running.
                stopSelf();
	        }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
