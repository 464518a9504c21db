/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It handles one
 * queued intent at a time and picks the work from the intent action in onHandleIntent. Each step
 * records a LoadStatus in a volatile field and also in private SharedPreferences, so other
 * components can poll progress through the static helpers without binding. Results go out as local
 * broadcasts whose actions share one prefix, and the loaded or expanded playlist is kept in a
 * static field that expand and save then read as their source. A cancel intent is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after each step.
 */
package com.pelvitix.allsongsmcburinho;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583218079_92cb458fc8_PlaylistManager extends IntentService
{
	/**
	 * Last status set; the error and not-loaded broadcasts report its name, so callers set it
	 * before broadcasting.
	 */
	private volatile LoadStatus status;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so any load or expand this instance handles
	 * afterwards reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives the service instance; expand uses it as the source and save writes it.
	 */
	private static Playlist currentPlaylist;
	private static final String PREFS_NAME = "com.pelvitix.allsongsmcburinho.Audioplayer_1583218079_92cb458fc8.PlaylistManager";
	
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.pelvitix.allsongsmcburinho.Audioplayer_1583218079_92cb458fc8.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.pelvitix.allsongsmcburinho.PlaylistManager.";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
	private static final String STATUS = "STATUS";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Without this extra, onHandleIntent falls back to a one-day maximum age, so intents built
	 * here always load regardless of the file's timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583218079_92cb458fc8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public Audioplayer_1583218079_92cb458fc8_PlaylistManager()
	{
		super("Audioplayer_1583218079_92cb458fc8_PlaylistManager");
		status = LoadStatus.UNKNOWN;
	}
	
	/**
	 * Reads only the header first and compares its timestamp with the maximum age before reading
	 * the tracks. For example, with a one-day limit of 86,400,000 ms and a header written
	 * 7,200,000 ms ago, the age fits and the full playlist is read. A timestamp later than now
	 * gives a negative age, which counts as STALE. Returns null when the file is stale, missing or
	 * unreadable, or when the header read was cancelled; in that last case the status stays
	 * LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is sampled before the header is read, so the time spent reading does
				// not add to the computed age.
				long curTime = System.currentTimeMillis();
				
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasError())
				{
					long age = curTime - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = loader.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{						
						setStatus(LoadStatus.STALE);
					}
				}
				else if (loader.hasError())
				{
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();			
				setStatus(LoadStatus.ERROR_LOADING);
			}		
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so any context in the app can query it; returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((settings != null) && (settings.contains(STATUS)))
		{
			// A stored name that matches no LoadStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = LoadStatus.valueOf(settings.getString(STATUS, LoadStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the write goes through a loader built from the playlist. Because the
	 * status is SAVING while it runs, onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					setStatus(LoadStatus.SAVED);
					sendSavedBroadcast(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}			
			}
		}
		else
		{
			setStatus(LoadStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}		
	}
	
	/**
	 * Every transition is written to preferences as well as the field, so the static status
	 * helpers see it from other threads.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void sendSavedBroadcast(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void saveStatus(String key, LoadStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null)
		{
		    SharedPreferences.Editor editor = settings.edit();
		    
		    if (editor != null)
		    {
		    	editor.putString(key, status.name());
		    	// commit writes synchronously on the worker thread, so the value is stored before
		    	// setStatus returns.
		    	editor.commit();
		    }		    
		}
	}

	/**
	 * Carries the current status name as the reason, and adds the filename and playlist ID only
	 * when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		LoadStatus status = readStatus(contextWrapper);
		
		return (status == LoadStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		LoadStatus status = readStatus(contextWrapper);
		
		return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		LoadStatus status = readStatus(contextWrapper);
		
		return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before any intent is handled, since every broadcast goes through this app-local
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is still saving is not cancelled, so a write in progress is allowed to
		// finish.
		if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; zero or less disables the age
				// check inside loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if ((filename != null) && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result: a playlist read successfully is neither
					// stored nor broadcast as loaded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);		
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);						
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}				
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Builds a new playlist that keeps the current playlist's ID, title and metadata,
				// with tracks taken from four string-array resources whose IDs arrive as extras.
				setStatus(LoadStatus.EXPANDING);
				
				boolean success = false;
				final Playlist source = Audioplayer_1583218079_92cb458fc8_PlaylistManager.currentPlaylist;
				String sourcePlaylistId = ((source != null) ? source.id : null);
				if (source != null)
				{
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					Playlist playlist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save; a null filename still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, source.id);
						return;
					}
					else if (source != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null)
							{
								// Each resource ID must name an existing string array, because
								// getStringArray throws Resources.NotFoundException otherwise,
								// including for the default 0.
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.category = source.category;
								expander.author = source.author;
								expander.artwork = source.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the built playlist is used, so a cancel that arrives during
					// the build discards the result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylistId);
					}
					else if (playlist != null)
					{
						success = true;
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
					}
					else
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylistId);
					}
					// The save only follows a successful expansion, and its SAVING, SAVED or
					// ERROR_SAVING status then replaces EXPANDED.
					if (success && saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, sourcePlaylistId);
				}				
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(LoadStatus.SAVING);
				
				// Saves whatever playlist was last loaded or expanded; savePlaylist rejects the
				// call if there is none yet.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which is the only way a cancel can
	 * reach work that is already running on the worker. stopSelf then leads to onDestroy, and the
	 * cancel intent itself is still queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
