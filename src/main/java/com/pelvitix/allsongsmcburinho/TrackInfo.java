/*
 * Immutable; the constructor turns each null into an empty string, so TrackInfoCallback copies the
 * fields without null checks.
 */
package com.pelvitix.allsongsmcburinho;

/**
 * What a track's source says of it; a value it does not give is blank.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }
}
