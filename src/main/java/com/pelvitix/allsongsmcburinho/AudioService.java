package com.pelvitix.allsongsmcburinho;

/**
 * The app's audio service: the playlist managers tell it of each playlist they load or expand,
 * and it keeps the latest for playback.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
