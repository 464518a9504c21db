/*
 * Runs playlist load, save and expand jobs on the intent service's worker thread. Each job's
 * progress is stored as a status name in private shared preferences, and results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. The static helpers read that stored status,
 * so other components can tell whether work is under way. Save and expand act on the static
 * current playlist, so a successful load, an expand, or setCurrentPlaylist must come first. Cancel
 * requests are handled in onStartCommand, which flags the running loader or expander.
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

public class Audioplayer_1583227073_80fc279ec8_PlaylistManager extends IntentService {
	private static final String PREFS = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227073_80fc279ec8.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";
	
	public static final String ACTION_PREFIX = "com.pelvitix.allsongsmcburinho.Audioplayer_1583227073_80fc279ec8.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
	 * it while onDestroy reads it on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance. It is replaced only by a successful load
	 * broadcast, a successful expand broadcast, or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set from onStartCommand on the main thread and read by the worker. Nothing here resets it to
	 * false, so it affects every later job this instance runs.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and each save, so a cancel or onDestroy reaches whichever of those ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	public Audioplayer_1583227073_80fc279ec8_PlaylistManager() {
		super("Audioplayer_1583227073_80fc279ec8_PlaylistManager");
	}
	
	/**
	 * A max age of 0 switches off the staleness test in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583227073_80fc279ec8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A missing key yields UNKNOWN. Stored values come from val.name() in saveStatus, so valueOf
	 * maps them back to the same constant.
	 */
	static LoadStatus readStatus(ContextWrapper ctx) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
			status = LoadStatus.valueOf(prefs.getString(PREF_NAME_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == LoadStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because IntentService queues intents for onHandleIntent one at a time;
			// waiting there would mean the cancel runs only after the job it should stop. The
			// cancel intent is still queued by the super call and is then ignored.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				// A missing or empty filename fails at once with ERROR_LOADING and is never passed
				// to the loader.
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag wins over a loaded result: a status of FRESH set during the
					// load is overwritten with CANCELLED_LOADING, and an error is broadcast
					// instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						broadcastPlaylistLoaded(p, filename);
					} else {
						// Here loadPlaylist has already left STALE, NOT_FOUND, ERROR_LOADING or
						// LOADING in status, and the broadcast carries that value.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// If no playlist has been loaded or set, savePlaylist receives null and reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String pid = p.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still passes this test.
					// savePlaylist then rejects the null name and ends in ERROR_SAVING after the
					// expand.
					final boolean saveAfterExpanding = (!("".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedP = null;
					// Checked before any resources are read, so a cancel that arrives first skips
					// the build entirely.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						final Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = p.description;
								expander.category = p.category;
								expander.author = p.author;
								expander.language = p.language;
								// The expanded playlist keeps the id, title and metadata of the
								// current one and adds tracks from four parallel resource arrays.
								expandedP = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during the build takes priority over a playlist that was built
					// anyway.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else if (expandedP != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is told before the broadcast. broadcastPlaylistExpanded
						// then makes the expanded playlist current, so later saves use it.
						AudioService.onPlaylistExpanded(expandedP);
						broadcastPlaylistExpanded(expandedP);
						if (saveAfterExpanding) {
							// Saving moves status on to SAVED or ERROR_SAVING, replacing EXPANDED.
							savePlaylist(expandedP, saveFilename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Reads only the header first, so a stale file is rejected before its tracks are read.
	 * Example: with a one-day max of 86,400,000 ms and a timestamp two days old, the age of
	 * 172,800,000 ms exceeds the max, so status becomes STALE and null is returned. A timestamp in
	 * the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			LoadStatus newStatus;
			try {
				final long currMillis = System.currentTimeMillis();
				loader.readHeader(this, filename);
				
				if (!loader.isCancelled() && !loader.hasError()) {
					final long ageMillis = currMillis - loader.timestamp;
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(LoadStatus.STALE);
						return result;
					}
					result = loader.readPlaylist(this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasError()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
				return result;
			} catch (FileNotFoundException fe) {
				newStatus = LoadStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = LoadStatus.ERROR_LOADING;
			} 
			setStatus(newStatus);
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist toSave, String filename) {
		boolean errorOccurred = false;
		String fileThatWasTryingToBeSaved = null;
		
		// A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING, with
		// the filename (possibly null) in the broadcast.
		if (toSave != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// The loader wraps the playlist for writing and replaces the shared field. onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					errorOccurred = true;
					fileThatWasTryingToBeSaved = filename;
				}
			}
		} else {
			errorOccurred = true;
			fileThatWasTryingToBeSaved = filename;
		}
		
		if (errorOccurred) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileThatWasTryingToBeSaved, null);
		}
	}
	
	/**
	 * Updates both the field and shared preferences, so the static readers in other components see
	 * every transition.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_NAME_STATUS, status);
	}
	
	private void saveStatus(String prefName, LoadStatus val) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(prefName, val.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows, and receivers that call readStatus see it.
				prefsEd.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null) {
			Intent brintent = new Intent();
			brintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
			brintent.addCategory(Intent.CATEGORY_DEFAULT);
			// Only a load that reaches this broadcast replaces the current playlist; stale, failed
			// or cancelled loads leave it unchanged.
			currentPlaylist = loadedPlaylist;
			brintent.putExtra(EXTRA_FILENAME, filename);		
			brintent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcaster.sendBroadcast(brintent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent brintent = new Intent();
		brintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		brintent.putExtra(EXTRA_STATUS, status.name());
		brintent.putExtra(EXTRA_FILENAME, filename);		
		broadcaster.sendBroadcast(brintent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent brintent = new Intent();
		brintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		brintent.putExtra(EXTRA_FILENAME, filename);		
		broadcaster.sendBroadcast(brintent);
	}
	
	private void broadcastPlaylistExpanded(Playlist expanded) {
		Intent brintent = new Intent();
		brintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expanded;
		brintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		broadcaster.sendBroadcast(brintent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent brintent = new Intent();
		brintent.setAction(ACTION_PREFIX + "broadcast.ERROR");		
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes status from the field, so every caller sets the status before calling this, as
		// each call site does.
		brintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) brintent.putExtra(EXTRA_FILENAME, filename);		
		if (playlistId != null) brintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(brintent);
	}

	/**
	 * Lets other code supply the playlist that later save and expand jobs act on.
	 */
	static void setCurrentPlaylist(Playlist newCurrent) {
		currentPlaylist = newCurrent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onDestroy() {
		// Cancels a pending or running loader only when no save is in progress. A running expander
		// is cancelled in every case.
		if (status != LoadStatus.SAVING 
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
