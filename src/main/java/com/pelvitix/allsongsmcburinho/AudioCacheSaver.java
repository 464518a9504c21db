/*
 * Runs as a foreground IntentService. Each request names a cache file, and the map
 * AudioCacheService holds under that name is written back to app storage on the worker thread.
 * Local receivers then learn the outcome from the broadcast action's suffix and the FILENAME
 * extra.
 */
package com.pelvitix.allsongsmcburinho;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and answers SAVED,
 * or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses this id plus one, so the two services' notifications stay apart.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, like AudioCacheUpdater, on the service's channel.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before any request is handled, since a service started with
        // startForegroundService must enter the foreground soon after it starts.
        startForeground(NOTIFICATION_ID, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no registered map there is nothing to write, so the result stays ERROR and the file
        // is not touched.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.pelvitix.allsongsmcburinho.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
