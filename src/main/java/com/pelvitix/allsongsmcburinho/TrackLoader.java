/*
 * Each load starts its own thread, which resolves the item's source, builds and prepares a
 * MediaPlayer, and posts the outcome to the main looper through report. A prepared player is
 * handed over in a TrackResult and from then on belongs to the listener; on failure it is released
 * here before reporting. The name reported with a status is the url when set, otherwise the path.
 */
package com.pelvitix.allsongsmcburinho;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Loads an AudioItem's source into a prepared MediaPlayer off the main thread, and reports on the
 * main thread: onTrackLoaded, or onStatus with the source and ERROR_NOT_FOUND or ERROR_LOADING.
 */
public class TrackLoader {
    public interface TrackLoadListener {
        void onTrackLoaded(TrackResult trackResult);

        void onStatus(String filename, int status);
    }

    /**
     * Negative codes tell failures apart from the 0 that report receives with a successful result.
     */
    public static final int ERROR_NOT_FOUND = -1;
    public static final int ERROR_LOADING = -3;

    private final Context context;
    /**
     * Bound to the main looper, so listener calls run on the main thread whatever thread load ran
     * on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TrackLoader(Context context) {
        // Keeps the application context, so a loader outliving an activity does not hold that
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The item's url; else its path, which is a file when absolute and otherwise names one of the
     * app's raw resources. Null when there is no such source.
     */
    static Uri getSource(Context context, AudioItem item) {
        // A url wins over a path and is not checked here; the player finds out when it prepares.
        if (item.url != null) {
            return Uri.parse(item.url);
        }
        if (item.path == null) {
            return null;
        }
        // An absolute path must name an existing file: "/x/a.mp3" gives a file uri when present,
        // null otherwise.
        if (item.path.startsWith("/")) {
            return new File(item.path).exists() ? Uri.fromFile(new File(item.path)) : null;
        }
        String pkg = context.getPackageName();
        // A relative path is a raw resource name without extension; getIdentifier returns 0 when
        // there is none, so "intro" must match a raw resource named intro.
        return (context.getResources().getIdentifier(item.path, "raw", pkg) != 0)
                ? Uri.parse("android.resource://" + pkg + "/raw/" + item.path) : null;
    }

    public void load(final AudioItem item, final TrackLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String name = (item.url != null) ? item.url : item.path;
                Uri source = getSource(context, item);
                if (source == null) {
                    report(listener, name, ERROR_NOT_FOUND, null);
                    return;
                }
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(context, source);
                    // prepare blocks until the source is ready, which is why it runs on this
                    // worker thread.
                    player.prepare();
                    report(listener, name, 0, new TrackResult(player));
                } catch (IOException | RuntimeException e) {
                    player.release();
                    report(listener, name, ERROR_LOADING, null);
                }
            }
        }).start();
    }

    /**
     * error is read only when result is null; a non-null result always goes to onTrackLoaded.
     */
    private void report(final TrackLoadListener listener, final String name, final int error,
                        final TrackResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    listener.onTrackLoaded(result);
                } else {
                    listener.onStatus(name, error);
                }
            }
        });
    }
}
