/*
 * Runs as a foreground IntentService that records a finished download. It finds the cache map,
 * sets the entry's path, flag and status, writes the whole map back to the file and broadcasts the
 * outcome. Requests are handled one at a time on the worker thread.
 */
package com.pelvitix.allsongsmcburinho;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file, else a new map), saves the file and answers SAVED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.pelvitix.allsongsmcburinho.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.KEY");
        String result = "SAVED";
        try {
            // Prefers the map the service holds, so its in-memory copy and the file agree. A
            // missing file starts an empty map, while any other read failure ends in ERROR.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.PATH"));
            map.setFlag(key, true);
            // Status is set last, so a statusListener sees the path and flag already in place.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pelvitix.allsongsmcburinho.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get KEY, PATH and the file name back.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
