/*
 * Runs once per process before any activity or service, giving NetworkUtils the application and
 * pointing every AudioCacheMap at one audio folder under the app cache directory.
 */
package com.pelvitix.allsongsmcburinho;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context and the audio cache directory to the helpers that have no Context.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();
    }
}
