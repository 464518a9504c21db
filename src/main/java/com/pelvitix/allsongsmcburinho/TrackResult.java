/*
 * Carries the player from TrackLoader to its listener; after a successful load TrackLoader no
 * longer releases it.
 */
package com.pelvitix.allsongsmcburinho;

import android.media.MediaPlayer;

/**
 * A track that TrackLoader loaded: its player, prepared and ready to start.
 */
public class TrackResult {
    public final MediaPlayer player;

    public TrackResult(MediaPlayer player) {
        this.player = player;
    }
}
