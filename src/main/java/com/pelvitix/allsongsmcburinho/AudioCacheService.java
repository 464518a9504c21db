/*
 * Keeps an in-memory AudioCacheMap for the current cache file, queues audio downloads through
 * FileDownloader, and hands saving, loading and updating of cache files to the AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Their results come back as local broadcasts,
 * which four inner receivers turn into map status changes, foreground-notification bookkeeping and
 * this service's own AudioCache broadcasts. currentFileName, savingFileName, loadingFileName and
 * pendingFileName decide which broadcasts are acted on and keep duplicate saves and loads out. A
 * static registry holds maps by file name, and startSaver fills it before each save.
 * foregroundCount and pendingDownloads track the downloads holding the foreground notification;
 * when the last one ends, unsaved changes are saved and the notification is removed.
 */
package com.pelvitix.allsongsmcburinho;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods further down delegate to cacheMap and return defaults (empty string,
 * false, an empty CacheItem) once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate, before any receiver is registered; all four receivers are registered on it,
     * and each broadcast helper and statusListener sends through it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built on first use and kept, so progress updates and new downloads change one notification
     * instead of building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    // number of downloads that asked for the foreground notification
    private int foregroundCount;

    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentCache picks one.
     * queueDownload stamps it on each download, and FileDownloaderReceiver compares it with the
     * stamp to decide whether a broadcast belongs to cacheMap.
     */
    private String currentFileName = "";
    /**
     * Uris queued or downloading that still hold the foreground notification. The set is kept null
     * rather than empty, which is why every removal checks isEmpty and nulls it.
     */
    private Set<String> pendingDownloads;
    /**
     * Name whose load waits for the running save. Each of the saver receiver's outcomes starts
     * that load, and loadCache clears the name once a load for it starts.
     */
    private String pendingFileName = "";

    /**
     * Set only from savingStartTime on a matching SAVED broadcast; compared with lastChangeTime in
     * hasUnsavedChanges.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    // when the save of savingFileName started
    private long savingStartTime;

    /**
     * Created and registered in onCreate, unregistered and nulled in onDestroy; the null checks
     * there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * File name of the save now running, empty when none. startSaver skips a second save of the
     * same name, and saver broadcasts naming any other file are ignored.
     */
    private String savingFileName;
    /**
     * File name of the plain load now running, empty when none. loadCache skips a repeat of it,
     * and loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts only count when they name it.
     */
    private String loadingFileName;
    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. It is passed to every map
     * this service creates and set on every registered map it adopts, so whichever map is current
     * reports through it.
     */
    private AudioCacheMap.DeleteResultListener deleteListener
            = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                String message = AudioCacheService.this.getString(
                        R.string.unable_to_delete_file, path);
                broadcastErrorMessage(uri, message);
            }
        }
    };
    /**
     * Replaced by selectCache and by a merge-load, recreated in onCreate if null or the EMPTY map,
     * and set to null in onDestroy.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Static, so the registry outlives a single service instance. It is created on first
     * registration; ConcurrentHashMap accepts no null values, which is why a null map removes the
     * entry instead of being stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * When set, statusListener passes each status change on to it after broadcasting.
     */
    private StatusListener listener;
    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which makes
     * hasUnsavedChanges true, and then broadcasts STATUS_CHANGE with the status enum's name and
     * the uri.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelvitix.allsongsmcburinho.extra.STATUS", status.name());
            intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Size argument passed to every AudioCacheMap this service constructs.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Each call adds one to foregroundCount; repeated startForeground calls with the same id
     * replace the one notification. The DOWNLOADED, CANCELLED and ERROR handlers take the count
     * back down.
     */
    private void showForegroundNotification(Notification n) {
        foregroundCount ++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * An empty or null name is ignored, a non-null map is stored under the name, replacing any
     * earlier one, and a null map removes the entry.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <=0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null)
        {
            return;
        }
        if (map != null) {
            cacheMaps.put(filename, map);
            return;
        }
        cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty or null name, before the first registration, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename == null || filename.length() <=0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Writes the key "notfound_" plus the file name, for example "notfound_a.cache" for "a.cache",
     * as true into the private preferences "AudioCacheService". loadCacheItem reads that key and
     * skips marked files; apply writes in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <=0) {
            return;
        }
        final SharedPreferences sp = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putBoolean("notfound_" + filename, true);
                e.apply();
            }
        }
    }

    /**
     * Needs a non-empty name and a map. A request for the file already being saved is dropped, not
     * queued, so changes made meanwhile wait for the next save. A request for another file
     * replaces savingFileName, so only the newer save's broadcasts are acted on.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0
                && map != null) {
            if (filename.equals(savingFileName)) {
                return;
            }
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is put in the static registry under the file name before the saver service
            // is started.
            registerCacheMap(filename, map);
            intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME", filename);
            savingFileName = filename;
            // Taken before the saver starts; a matching SAVED moves lastSaveTime to this value.
            savingStartTime = System.currentTimeMillis();
            // startForegroundService is used so the saver can be started as a foreground service
            // on newer platform versions.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * With no registered map for filename, a new one is registered, holding the previous in-memory
     * entries with mergeDelete, and a load is started. Its LOADED broadcast later swaps in the
     * loaded map. A registered map is reused, with its
     * listeners rebound to this service instance. With mergeDelete, the previous in-memory entries
     * are merged into it.
     */
    private void selectCache(final String filename, final boolean mergeDelete) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            // With no registered map, the current entries move into a fresh map only when
            // mergeDelete is set; otherwise they stay with the previous map, which setCurrentCache
            // has already registered and saved under the old name.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (mergeDelete && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            // The fresh map gets deleteListener through its constructor, and statusListener here,
            // so its changes stamp lastChangeTime.
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from merging into itself, as when the LOADED handler
            // reselects the map that is already current.
            if (mergeDelete && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Saves cacheMap under currentFileName when hasUnsavedChanges is true. It runs when the last
     * foreground download ends and in onDestroy; with no current file name startSaver does
     * nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent by queueDownload when the uri is cached and its file still exists, in place of a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // true when the cache changed after the last save
    private boolean hasUnsavedChanges() {
        // Timestamps set in milliseconds. lastChangeTime moves on every status change and after a
        // load or merge. lastSaveTime moves only when a SAVED broadcast matches savingFileName, to
        // the time that save started, so changes made while it ran still count as unsaved. A
        // change made in the same millisecond as the save's start still counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Acts only on broadcasts for savingFileName, so a late result from an older save cannot clear
     * the current one. SAVED, CANCELLED and ERROR all clear savingFileName and start a waiting
     * load, but only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.pelvitix.allsongsmcburinho.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    // loadCache skips a name that is already loading and then leaves
                    // pendingFileName set, so the next line clears it in either case.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // lastSaveTime stays where it was, so the changes still count as unsaved and the next
            // saveIfChanged tries again.
            if ("com.pelvitix.allsongsmcburinho.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // As with CANCELLED, lastSaveTime does not move; the error goes out through
            // broadcastError, with an empty FILE extra.
            if ("com.pelvitix.allsongsmcburinho.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE answers loadCacheItem; the plain outcomes answer loadCache.
     * Only the plain outcomes look at loadingFileName, because loadCacheItem never sets it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvitix.allsongsmcburinho.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.pelvitix.allsongsmcburinho.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    // The map registered under filename, looked up below, is adopted as the
                    // current map, with the in-memory entries merged into it and the map
                    // registered under currentFileName. The old file is then deleted, marked not
                    // found and dropped from the registry, so its entries are saved only under the
                    // current name. When no map is registered under filename, nothing changes and
                    // no LOADED is sent.
                    if (mergeDelete) {
                        // merge the loaded cache into the current one and delete its file
                        boolean found = false;
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs in a FileDeleteTask and its
                                // result is not used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                }
                                            });
                                    fileDeleteTask.execute(path);
                                }
                                // The mark is written whether or not the file existed, so
                                // loadCacheItem does not request this name again.
                                markNotFound(AudioCacheService.this, filename);
                                // Once this entry is removed, the adopted map is reachable in the
                                // registry only under currentFileName.
                                if (filename == null || filename.length() <=0) {
                                } else if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                found = true;
                            }
                        }
                        if (found) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A plain LOADED for any other name, such as a load that ends after a switch
                    // to another file, is ignored, and loadingFileName keeps its value.
                    if (filename.equals(currentFileName)) {
                        // selectCache picks up the map now registered under filename and, with
                        // true, merges the in-memory entries into it, for example downloads
                        // recorded while the load was running, unless it is already the current
                        // map.
                        selectCache(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Set after the merge so the loaded-and-merged map counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Only the load in progress is reported as cancelled; the map selected before it
            // started stays current.
            if ("com.pelvitix.allsongsmcburinho.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            // For a merge-load, the missing file is marked not found and nothing is broadcast. For
            // a plain load, an error is broadcast and the current map stays as it was.
            if ("com.pelvitix.allsongsmcburinho.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.pelvitix.allsongsmcburinho.extra.MERGE_AND_DELETE", false);
                if (mergeDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            // A failed merge-load is dropped without a broadcast and is not marked not found, so a
            // later loadCacheItem can request the file again.
            if ("com.pelvitix.allsongsmcburinho.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.pelvitix.allsongsmcburinho.extra.MERGE_AND_DELETE", false);
                if (mergeDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * The channel id "audio_cache" matches the channel made in onCreate. setOnlyAlertOnce keeps
     * repeated progress updates from alerting again, and setOngoing keeps the notification from
     * being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/' or, only when there is no '/', after the last '\\'. For
     * example "/data/cache/song.mp3" gives "song.mp3", "dir\\x.mp3" gives "x.mp3", "x.mp3" comes
     * back unchanged, a trailing "/" gives "", and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            pos ++;
            return path.substring(pos);
        } else {
            return path;
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.AUDIO_CACHE_FILENAME");
            // The download belongs to the current cache file only if the file name it was queued
            // under still matches. Otherwise a broadcast changes the current map only when the uri
            // is also in it.
            boolean isCurrent = (filename != null && filename.equals(currentFileName));
            // DOWNLOADING changes no count, because queueDownload already counted the download.
            // Adding the uri to pendingDownloads again leaves the set as it was.
            if ("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isCurrent || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH");
                        // The flag is set before the status change, which is what fires
                        // statusListener and its broadcast.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when the broadcast asks for it;
                        // a cancelled PendingIntent is ignored.
                        boolean autoPlay = intent.getBooleanExtra("com.pelvitix.allsongsmcburinho.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    "com.pelvitix.allsongsmcburinho.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before the uri is removed from pendingDownloads, because isPending
                        // would be false afterwards.
                        boolean foreground = (isCurrent || isPending(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // The count is clamped at zero. When the last foreground download ends,
                        // unsaved changes are saved before stopForeground(true) removes the
                        // notification.
                        if (foreground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file is handed to AudioCacheUpdater
                    // with all of the original extras. If its uri is also in the current map, both
                    // this branch and the one above run. If not, the uri stays pending until
                    // AudioCacheUpdaterReceiver hears the result.
                    if (!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.pelvitix.allsongsmcburinho.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.pelvitix.allsongsmcburinho.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.pelvitix.allsongsmcburinho.extra.KEY", uri);
                            updaterIntent.putExtra("com.pelvitix.allsongsmcburinho.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Missing byte counts default to 0. The bar uses the totals as sent, and notifying
            // with the foreground id updates the foreground notification in place, titled with the
            // file name from fileNameOf.
            if ("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isCurrent || cacheMap.contains(uri))) {
                    long progressBytes = intent.getLongExtra("com.pelvitix.allsongsmcburinho.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.pelvitix.allsongsmcburinho.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH");
                    String title = "";
                    if (path != null) {
                        title = fileNameOf(path);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // A download queued under a cache file switched away from has no entry here,
                    // but its pending mark and foreground count are released all the same.
                    if (isCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    }
                    // A download of the current file or one still pending has its mark removed and
                    // gives back its count. Other downloads leave foregroundCount as it is.
                    boolean foreground = isCurrent || isPending(uri);
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // The downloader's message goes out in the FILE extra of the ERROR broadcast; without
            // a message, broadcastError sends an empty FILE.
            if ("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.pelvitix.allsongsmcburinho.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // Foreground is released here just as for CANCELLED, even when the uri is in
                    // neither the current file nor the current map.
                    boolean foreground = isCurrent || isPending(uri);
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests sent for downloads stamped with another cache
     * file. Since those never match currentFileName, only isPending decides whether one gives back
     * its foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri;
            PendingIntent autoPlayIntent;
            String action = intent.getAction();
            // SAVED broadcasts DOWNLOADED on both paths. The foreground path also removes the
            // pending mark and lowers the count, saving and dropping the notification at zero, and
            // autoplay fires when the broadcast carries the AUTOPLAY extras.
            if ("com.pelvitix.allsongsmcburinho.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                uri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.pelvitix.allsongsmcburinho.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        autoPlayIntent = intent.getParcelableExtra(
                                "com.pelvitix.allsongsmcburinho.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    boolean foreground = isPending(uri);
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
                return;
            }
            // CANCELLED and ERROR only release the foreground hold of a pending uri; no AudioCache
            // broadcast is sent for them.
            if ("com.pelvitix.allsongsmcburinho.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean foreground = isPending(uri);
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.pelvitix.allsongsmcburinho.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean foreground = isPending(uri);
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;

                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * loadingFileName is set before startService, so a second request for the same name made
     * before the result arrives is skipped. A load for another name replaces it, and the older
     * load's CANCELLED and error results are then ignored.
     */
    void loadCache(final String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Always saves the current map, whatever name is given; an empty name makes startSaver do
     * nothing.
     */
    private void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left as the EMPTY map is replaced by a fresh one, and statusListener is attached
        // whichever map remains.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.pelvitix.allsongsmcburinho.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelvitix.allsongsmcburinho.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.allsongsmcburinho.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the receiver clears savingFileName, and the loader's registration
                // below clears loadingFileName, so no save or load is thought to be running.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.allsongsmcburinho.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelvitix.allsongsmcburinho.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelvitix.allsongsmcburinho.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.allsongsmcburinho.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.pelvitix.allsongsmcburinho.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelvitix.allsongsmcburinho.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.allsongsmcburinho.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * The receivers are unregistered first, so no broadcast reaches a half-destroyed service.
     * Clearing savingFileName beforehand means a save already running cannot block the final
     * saveIfChanged. The listeners are detached after that save, and the map stays in the static
     * registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY is returned on every path, so the system does not restart the service
        // for these commands after killing it.
        String action = intent.getAction();
        if (action.equals("com.pelvitix.allsongsmcburinho.AudioCache.action.START")) {
            /* nothing */
        } else if ("com.pelvitix.allsongsmcburinho.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.pelvitix.allsongsmcburinho.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged && !hasUnsavedChanges()) {
                return START_NOT_STICKY;
            }
            saveCache(filename);
        } else if ("com.pelvitix.allsongsmcburinho.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if ("com.pelvitix.allsongsmcburinho.AudioCache.action.DOWNLOAD".equals(action)) {
            String uri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelvitix.allsongsmcburinho.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelvitix.allsongsmcburinho.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.pelvitix.allsongsmcburinho.extra.AUTOPLAY_INTENT");
            queueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if ("com.pelvitix.allsongsmcburinho.AudioCache.action.DELETE".equals(action)) {
            String uri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * This and the three setters below change the current map and so fire its status listener;
     * they do nothing once onDestroy has cleared cacheMap.
     */
    @Override
    public void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * The name must not be null. Choosing the current file again does nothing, and the first
     * choice merges the in-memory entries into the new file's map. Switching, say from "a" to "b",
     * registers and saves the map under "a" and then selects "b" without a merge.
     */
    @Override
    public void setCurrentCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                selectCache(filename, true);
                return;
            }
            registerCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        selectCache(filename, false);
    }

    @Override
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Creates the ArraySet on first use; adding a uri already in it changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * False for a null uri and while the set is null, which is how an empty set is kept.
     */
    boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public boolean downloadItem(String uri) {
        return queueDownload(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file present (set
     * READY and ALREADY_IN_CACHE sent), or newly queued. Returns false with no map, an empty uri
     * or no network connection. A cached entry whose file is gone is downloaded again.
     */
    public boolean queueDownload(String uri, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        String oldPath;
        if (!overwrite && cacheMap.isCached(uri)) {
            oldPath = cacheMap.getPath(uri);
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(uri, oldPath);
                return true;
            }
        }
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Only a download that is queued raises foregroundCount, so that its end (DOWNLOADED,
        // CANCELLED or ERROR) can bring the count back to zero.
        showForegroundNotification(notification);
        cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        // The cache directory is created first if needed; the result of mkdirs is not checked.
        File d = new File(cacheMap.getDirectory());
        d.mkdirs();
        // The temp path becomes the entry's path, and that is the TO_PATH the downloader gets.
        oldPath = cacheMap.createTempPath(uri);
        cacheMap.setPath(uri, oldPath);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", uri);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH", cacheMap.getPath(uri));
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.AUTOPLAY", autoplay);
        // The current file name stamped here is what FileDownloaderReceiver compares with
        // currentFileName to set isCurrent.
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.pelvitix.allsongsmcburinho.extra.AUTOPLAY_INTENT",
                    autoplayIntent);
        }
        // The downloader always gets OVERWRITE false. The overwrite argument only decides whether
        // the cached-file check above is skipped.
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.OVERWRITE", false);
        ArrayList<String> badMimes = new ArrayList<>();
        badMimes.add("text/html");
        intent.putStringArrayListExtra(
                "com.pelvitix.allsongsmcburinho.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
        startService(intent);
        // The uri is marked pending only after the downloader is started, and the isPending check
        // at the top then keeps repeat requests from starting a second download.
        addPendingDownload(uri);
        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The downloader's CANCELLED broadcast then
     * sets the status and releases the foreground count in FileDownloaderReceiver.
     */
    public void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheStatus status = cacheMap.getStatus(uri);
        if (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING) {
            return;
        }
        Context context = getApplicationContext();
        Intent intent = new Intent("com.pelvitix.allsongsmcburinho.FileDownloader.action.CANCEL",
                null, context, FileDownloader.class);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", uri);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Returns false with no map, an empty uri, no network connection or an uncached uri. Otherwise
     * returns true at once; the delete's outcome arrives later as a DELETED or ERROR broadcast. A
     * file already gone is reset to READY with no broadcast, and an empty path changes nothing.
     */
    public boolean deleteItem(final String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        if (!cacheMap.isCached(uri)) {
            return false;
        }
        final String path = cacheMap.getPath(uri);
        if (path != null && path.length() > 0) {
            File oldFile = new File(path);
            if (oldFile.exists()) {
                FileDeleteTask fileDeleteTask = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    String message = AudioCacheService.this.getString(
                                            R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(uri, message);
                                }
                            }
                        });
                fileDeleteTask.execute(path);
            } else {
                cacheMap.setFlag(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * The name must not be null. Names marked not found, and the current file's own name, are
     * skipped; any other name goes to the loader with MERGE_AND_DELETE, handled by the merge
     * branch of AudioCacheLoaderReceiver.
     */
    public void loadCacheItem(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notfound = false;
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                notfound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        if (notfound) {
            return;
        }
        if (filename.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME", filename);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    @Override
    public CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.createEmpty();
    }

    @Override
    public boolean containsItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    @Override
    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    @Override
    public String getItemPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    @Override
    public String getItemTempPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(uri);
        }
        return "";
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra, which is how it differs from
     * broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this service pass a uri as the first argument, which goes out in the FILE extra.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled save and a cancelled load; the FILENAME extra names the cache
     * file.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a SAVED broadcast that matched savingFileName.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both LOADED branches, after the merge or selection has already changed cacheMap.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the downloader's DOWNLOADED handler and from the updater's SAVED handler.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", uri);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", uri);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteListener and by deleteItem's callback, each after a successful delete.
     */
    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", uri);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
}
