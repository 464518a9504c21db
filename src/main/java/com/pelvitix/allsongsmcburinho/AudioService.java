/*
 * Holds static state shared by the playlist managers and the players; playlist is volatile so a
 * write from one thread is seen by readers on others.
 */
package com.pelvitix.allsongsmcburinho;

import android.media.MediaPlayer;

/**
 * The app's audio service: the playlist managers tell it of each playlist they load or expand,
 * and it keeps the latest; the players hand it each loaded track to play, one at a time.
 */
public class AudioService {
    static volatile Playlist playlist;
    static MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static void play(TrackResult track) {
        if (player != null) {
            // The previous player is released before the next one starts, so only one plays.
            player.release();
        }
        player = track.player;
        player.start();
    }
}
