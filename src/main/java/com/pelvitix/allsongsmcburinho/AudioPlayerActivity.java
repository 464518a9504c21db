/*
 * Runs the track list of a player screen. onCreate asks the player's playlist manager to load the
 * playlist file; the receiver then requests an expansion from resources, or binds the list once a
 * playlist is loaded or expanded. Taps start track loading. Long presses start a metadata read on
 * a background thread whose outcome returns through handler, with infoTimeout and retriever shared
 * by that thread, the handler and the subclass callbacks.
 */
package com.pelvitix.allsongsmcburinho;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

/**
 * What the two player activities share. On start a player gets its playlist through its own
 * playlist manager (LOAD; when that finds none, EXPAND from the player's four arrays and save) and
 * lists its tracks. A tap loads the track with TrackLoader and plays it; a long press reads the
 * track's info off its source while progress dialog 3 shows, then shows it in dialog 2. Each
 * subclass hands in its manager's helpers, its arrays and its track and track info listeners.
 */
abstract class AudioPlayerActivity extends Activity {
    /**
     * Prefix of the extra keys the playlist managers read; the actions themselves come from
     * getActionPrefix.
     */
    private static final String EXTRA = "com.pelvitix.allsongsmcburinho.PlaylistManager.extra.";
    /**
     * 15 s: if no result arrives by then, the failure runnable runs.
     */
    private static final long INFO_TIMEOUT_MILLIS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Order is files, titles, descriptions, track types; the EXPAND request reads them by index 0
     * to 3.
     */
    private final int[] arrays;
    private final String playlistFile;
    /**
     * The failure runnable of the last request, kept so cancelInfoTimeout can remove it.
     */
    private Runnable infoTimeout;
    private MediaMetadataRetriever retriever;
    private Playlist playlist;
    private DetachingRecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the full action carries the manager's prefix. The filter
            // admits only PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // An empty playlist, named after the file and titled with the activity's title, is
                // made current before EXPAND is requested.
                setCurrentPlaylist(new Playlist(playlistFile, getTitle().toString()));
                startService(createLoadIntent(playlistFile).setAction(getActionPrefix() + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                        .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both land here; the adapter reads
                // whichever playlist the manager holds as current at this moment.
                playlist = getCurrentPlaylist();
                trackList.setAdapter(new TrackAdapter());
            }
        }
    };

    /**
     * arrays: the ids of the player's files, titles, descriptions and track types.
     */
    AudioPlayerActivity(String playlistFile, int... arrays) {
        this.playlistFile = playlistFile;
        this.arrays = arrays;
    }

    // the player's own playlist manager
    abstract Intent createLoadIntent(String filename);

    abstract String getActionPrefix();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Playlist getCurrentPlaylist();

    // the player's track and track info listeners
    abstract TrackLoader.TrackLoadListener createLoadListener(AudioItem item);

    abstract TrackInfoCallback createInfoCallback(AudioItem item);

    abstract Runnable createNoInfo(AudioItem item);

    abstract Runnable createInfoFailure();

    /**
     * Title, artist, album, year, comment and url or path for dialog 2, or null before they are
     * loaded.
     */
    abstract String[] getTrackInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started only after the receiver is registered, so even a fast reply is received.
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops late playlist broadcasts from reaching a destroyed activity;
        // then the pending timeout is removed and the retriever released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelInfoTimeout();
        endInfoRequest();
        super.onDestroy();
    }

    // plays the track loaded for the item
    void playTrack(AudioItem item, TrackResult trackResult) {
        AudioService.play(trackResult);
    }

    // cancels the pending time-out of the info request
    void cancelInfoTimeout() {
        // Removes every pending post of the last failure runnable, both the delayed timeout and
        // any immediate post the info thread made.
        handler.removeCallbacks(infoTimeout);
    }

    /**
     * Releases the retriever of the last info request.
     */
    void endInfoRequest() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            retriever = null;
        }
    }

    private void requestTrackInfo(final AudioItem item) {
        // A running request's retriever is released first, so only one retriever is held at a
        // time.
        endInfoRequest();
        showDialog(3);
        // All three callbacks are created on the main thread before the worker starts, and each
        // request gets fresh ones bound to its item.
        final Runnable failure = createInfoFailure();
        final TrackInfoCallback callback = createInfoCallback(item);
        final Runnable noInfo = createNoInfo(item);
        infoTimeout = failure;
        handler.postDelayed(failure, INFO_TIMEOUT_MILLIS);
        final MediaMetadataRetriever source = new MediaMetadataRetriever();
        retriever = source;
        // setDataSource and extractMetadata may block on I/O, so they run on a new thread per
        // request; only their result crosses back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setDataSource(AudioPlayerActivity.this, TrackLoader.getSource(AudioPlayerActivity.this, item));
                    final TrackInfo info = new TrackInfo(
                            source.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            source.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            source.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                    // noInfo is posted when artist, album and year join to an empty string;
                    // otherwise the callback gets all three.
                    if ((info.artist + info.album + info.year).isEmpty()) {
                        handler.post(noInfo);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onTrackInfo(info);
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    // Removing the delayed timeout before posting failure makes it run once now,
                    // instead of again after 15 s.
                    handler.removeCallbacks(failure);
                    handler.post(failure);
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        String[] info = getTrackInfo();
        // Any id other than 2 or 3, or id 2 before info is loaded, gets no dialog.
        if (id != 2 || info == null) {
            return null;
        }
        // The title is info[0] and the message joins the rest with newlines, so {t, a, b, y, c, u}
        // shows a, b, y, c and u on five lines.
        return new AlertDialog.Builder(this)
                .setTitle(info[0])
                .setMessage(TextUtils.join("\n", Arrays.copyOfRange(info, 1, info.length)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the row
            // view is itself the TextView.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // position indexes trackOrder, whose value indexes tracks: with trackOrder [2, 0, 1],
            // row 0 shows tracks.get(2).
            final AudioItem item = playlist.tracks.get(playlist.trackOrder.get(position));
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new TrackLoader on each tap, with a listener the subclass makes for this
                    // item.
                    new TrackLoader(AudioPlayerActivity.this).load(item, createLoadListener(item));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    requestTrackInfo(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return playlist.trackOrder.size();
        }
    }
}
