/*
 * Plays the same role as the other player class, bound to its own playlist file, resource arrays,
 * manager and listener classes; its info fields are prefixed info rather than track.
 */
package com.pelvitix.allsongsmcburinho;

import android.content.Intent;

/**
 * A player, started by the launcher; its playlist comes from its own playlist manager.
 */
public class Audioplayer_1583227431_f5f7c93764 extends AudioPlayerActivity {
    // the source of the last track that failed to load
    String failedFilename;
    /**
     * Filled by this player's info listeners and read back by getTrackInfo in dialog order.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * false until info is stored; getTrackInfo returns null while it is false, so dialog 2 is not
     * built.
     */
    boolean infoReady;

    public Audioplayer_1583227431_f5f7c93764() {
        // Array order must stay files, titles, descriptions, track types to match the base class's
        // indexes 0 to 3.
        super("audioplayer_1583227431_f5f7c93764.playlist",
                R.array.audioplayer_1583227431_f5f7c93764_files,
                R.array.audioplayer_1583227431_f5f7c93764_titles,
                R.array.audioplayer_1583227431_f5f7c93764_descriptions,
                R.array.audioplayer_1583227431_f5f7c93764_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // The manager hooks delegate to this player's manager class.
        return Audioplayer_1583227431_f5f7c93764_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1583227431_f5f7c93764_PlaylistManager.getActionPrefix();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583227431_f5f7c93764_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1583227431_f5f7c93764_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackLoader.TrackLoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1583227431_f5f7c93764_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583227431_f5f7c93764_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfo(AudioItem item) {
        return new Audioplayer_1583227431_f5f7c93764_NoTrackInfo(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1583227431_f5f7c93764_TrackInfoFailure(this);
    }

    @Override
    String[] getTrackInfo() {
        // infoPath fills the sixth slot, the url or path line of dialog 2.
        return infoReady ? new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath} : null;
    }
}
