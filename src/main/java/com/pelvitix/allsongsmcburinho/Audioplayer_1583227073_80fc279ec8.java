/*
 * Binds AudioPlayerActivity to one playlist file, its four resource arrays and its own playlist
 * manager. It also supplies the listeners that write a track's details into its fields, which
 * getTrackInfo reads back for dialog 2.
 */
package com.pelvitix.allsongsmcburinho;

import android.content.Intent;

/**
 * A player, started by the launcher; its playlist comes from its own playlist manager.
 */
public class Audioplayer_1583227073_80fc279ec8 extends AudioPlayerActivity {
    // the source of the last track that failed to load
    String failedFilename;
    /**
     * Written by the info callbacks on the main thread and read back by getTrackInfo.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    /**
     * Stays false until the first info result, so dialog 2 cannot be built before then.
     */
    boolean trackInfoLoaded;

    public Audioplayer_1583227073_80fc279ec8() {
        // The arrays go in the order files, titles, descriptions, track types, which is how the
        // base class indexes them.
        super("audioplayer_1583227073_80fc279ec8.playlist",
                R.array.audioplayer_1583227073_80fc279ec8_files,
                R.array.audioplayer_1583227073_80fc279ec8_titles,
                R.array.audioplayer_1583227073_80fc279ec8_descriptions,
                R.array.audioplayer_1583227073_80fc279ec8_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // Each manager hook delegates to this player's own manager class.
        return Audioplayer_1583227073_80fc279ec8_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1583227073_80fc279ec8_PlaylistManager.getActionPrefix();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583227073_80fc279ec8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1583227073_80fc279ec8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackLoader.TrackLoadListener createLoadListener(AudioItem item) {
        return new Audioplayer_1583227073_80fc279ec8_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1583227073_80fc279ec8_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfo(AudioItem item) {
        return new Audioplayer_1583227073_80fc279ec8_NoTrackInfo(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1583227073_80fc279ec8_TrackInfoFailure(this);
    }

    @Override
    String[] getTrackInfo() {
        // Order matches onCreateDialog: the title becomes the dialog title and the other five
        // become message lines.
        return trackInfoLoaded ? new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl} : null;
    }
}
