/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named cache file
 * into a new map, registers that map with AudioCacheService, then reports the outcome to local
 * receivers as the broadcast action's suffix.
 */
package com.pelvitix.allsongsmcburinho;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from app storage, registers its map with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND or ERROR, handing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME");
        String result = "LOADED";
        try {
            // Registration happens only when load returns, so a missing or unreadable file
            // registers nothing.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pelvitix.allsongsmcburinho.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvitix.allsongsmcburinho.extra.FILENAME", filename);
        // Echoed from the request, and false when absent, so the receiver can decide whether to
        // merge the loaded map without keeping its own state.
        broadcast.putExtra("com.pelvitix.allsongsmcburinho.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
                "com.pelvitix.allsongsmcburinho.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
